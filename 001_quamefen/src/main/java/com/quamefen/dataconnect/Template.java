/*
 * Fills a template string by replacing each {name:param,...} placeholder with text produced by a
 * MethodFactory method, which is given the named parameters' values from the ParameterContainer.
 * fill() inlines those values through applyDirectly, while fill(Connection) asks each method for
 * prepared-statement text, records each method with its values, and binds them in placeholder
 * order once the statement is prepared.
 */
package com.quamefen.dataconnect;

import com.quamefen.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class Template {

    /**
     * Shared by all templates to create the method for each placeholder.
     */
    private static MethodFactory s_methodFactory = new MethodFactory();

    private String m_templateString;

    private ParameterContainer m_parameterContainer;

    /**
     * Parallel lists, one entry per placeholder in order, filled only in prepared mode and
     * recreated on every fill(Connection) call.
     */
    private ArrayList m_methods;
    private ArrayList m_parameterArrays;

    public Template(String templateString, ParameterContainer parameterContainer) {
        if (templateString == null) {
            throw new IllegalArgumentException("Query template not found (is null)!");
        }
        m_templateString = templateString;
        m_parameterContainer = parameterContainer;
    }

    public String getTemplateString() {
        return m_templateString;
    }

    public ParameterContainer getParameterContainer() {
        return m_parameterContainer;
    }

    /**
     * Splits at the first colon: for "x:a, b", the method name is "x", and the trimmed names "a"
     * and "b" are looked up in the ParameterContainer; a token without a colon raises a
     * RuntimeException.
     */
    private String useMethod(String methodParameter, boolean usePreparedStatement) {
        int colonPosition = methodParameter.indexOf(':');
        if (colonPosition < 0) {
            throw new RuntimeException(new StringBuffer().append("Invalid parameter: ").append(methodParameter).toString());
        }
        String methodName = methodParameter.substring(0, colonPosition);
        String parametersString = methodParameter.substring(colonPosition + 1);
        String[] parameters = StringUtil.split(parametersString, ",");
        Object[] resultVariables = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            String parameter = parameters[i];
            resultVariables[i] = m_parameterContainer.getParameter(parameter.trim());
        }
        MethodFactory.Method method = s_methodFactory.create(methodName, resultVariables);
        // The method and its values are recorded so fill(Connection) can bind them later in the
        // same order.
        if (usePreparedStatement) {
            m_methods.add(method);
            m_parameterArrays.add(resultVariables);
            return method.preparePreparedStatement(resultVariables);
        } else {
            return method.applyDirectly(resultVariables);
        }
    }

    /**
     * Switches the tokenizer's delimiter between "{" and "}": for "A{x:p}B", the tokens are "A",
     * then "{x:p" (trimmed to "x:p"), then "}B" (trimmed to "B"); two adjacent placeholders yield
     * the static token "}", which trims to "".
     */
    private String applyTemplate(boolean usePreparedStatement) {
        if (m_templateString.indexOf("{") == -1) {
            return m_templateString;
        }
        StringTokenizer stringTokenizer = new StringTokenizer(m_templateString, "", false);
        StringBuffer filledTemplate = new StringBuffer();
        // nextToken skips leading delimiters, so a leading placeholder has no static token before it
        boolean leadingPlaceholder = m_templateString.startsWith("{");
        while (true) {
            String staticToken = leadingPlaceholder ? "" : stringTokenizer.nextToken("{");
            leadingPlaceholder = false;
            // after switching delimiters the token starts with the previous delimiter '}', which we skip
            if (staticToken.startsWith("}")) {
                staticToken = staticToken.substring(1);
            }
            // we just append the token
            filledTemplate.append(staticToken);
            // if there is any more token to be parsed (i.e. if there still is the next parameter left)
            if (!stringTokenizer.hasMoreTokens()) {
                break;
            }
            // we get the next token (which is the parameter string)
            String dynamicToken = stringTokenizer.nextToken("}");
            // after switching delimiters the token starts with the previous delimiter '{', which we skip
            if (dynamicToken.startsWith("{")) {
               dynamicToken = dynamicToken.substring(1);
            }
            // append the result of the method named in the parameter string
            filledTemplate.append(useMethod(dynamicToken, usePreparedStatement));
            if (!stringTokenizer.hasMoreTokens()) {
                break;
            }
        }
        return filledTemplate.toString();
    }


    public String fill() {
        return applyTemplate(false);
    }

    /**
     * Binding starts at JDBC parameter index 1, and each method returns the next free index after
     * binding its own values; on success, the caller owns and must close the returned statement.
     */
    public PreparedStatement fill(Connection connection) throws SQLException {
        m_methods = new ArrayList();
        m_parameterArrays = new ArrayList();
        String filledTemplate = applyTemplate(true);
        PreparedStatement preparedStatement = connection.prepareStatement(filledTemplate);
        int parameterIndex = 1;
        boolean bound = false;
        try {
            for (int i = 0; i < m_methods.size(); i++) {
                Object[] resultVariables = (Object[]) m_parameterArrays.get(i);
                MethodFactory.Method method = (MethodFactory.Method)m_methods.get(i);
                parameterIndex = method.applyPreparedStatement(preparedStatement, parameterIndex, resultVariables);
            }
            bound = true;
        } finally {
            // If a method throws while binding, the statement is closed before the exception
            // leaves.
            if (!bound) {
                preparedStatement.close();
            }
        }
        return preparedStatement;
    }

}
