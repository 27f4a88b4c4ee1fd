/*
 * Builds an AWT component tree from a GuiDef XML description: addComponents hands the definition
 * to a SAX parse whose GuiDefParser handler creates each component or container by class name,
 * adds it to the current container, and applies param and menu elements to it through reflection.
 * The hierarchy stack, owned by the builder, tracks nesting: the root container is pushed when a
 * parser is created, each container element pushes, and its end tag pops back to the parent. Built
 * components are recorded by name in components, and the first name seen is kept in rootComponent.
 * Read and parse failures are reported through the Manager rather than thrown.
 */
package com.quamefen.interparts.core;

import com.quamefen.util.Toolbox;
import com.quamefen.xml.XMLWrapper;

import java.awt.Component;
import java.awt.Container;
import java.awt.Panel;
import java.awt.TextArea;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Stack;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.Locator;

/**
 *
 * Creates components according to a GuiDef file.
 */
public class GUIBuilder {

    /**
     * Stack of open containers shared by every parse this builder runs; each parser pushes its own
     * root, and that root entry stays on the stack after the parse ends because only container end
     * tags pop.
     */
    private Stack hierarchy = new Stack();
    /**
     * Maps each component's name attribute to the built component; a repeated name replaces the
     * earlier entry, and Hashtable rejects a null name.
     */
    protected Hashtable components = new Hashtable(7);
    /**
     * Name of the first component built by this builder; set once and never reset, so later
     * addComponents calls keep the first value.
     */
    private String rootComponent = null;
    /**
     * Shared by all builders and fetched from XMLWrapper on the first addComponents call.
     */
    private static XMLWrapper xmlWrapper = null;

    // Lazily resolved classes used as reflection parameter types.
    static Class classString;
    static Class classColor;
    static Class classFont;
    static Class classImage;
    static Class classURL;
    static Class classManager;

    /**
     * Add component(s) described in guidef to root.
     */
    public void addComponents(Manager manager,
            Container rootContainer,
            URL definition) {

        if (xmlWrapper == null) {
            xmlWrapper = XMLWrapper.getDefaultXMLWrapper();
        }
        try {
            // A fresh handler per call starts with rootContainer as the current container; an
            // IOException is reported as a read error, any other exception as a parse error, and
            // neither is rethrown.
            xmlWrapper.parseFile(definition, new GuiDefParser(manager, rootContainer));
        } catch (IOException ioe) {
            manager.debug(
                    "Error",
                    ioe,
                    "Error reading guidef" + definition,
                    "GUIBuilder.addComponents");

        } catch (Exception e) {
            manager.debug(
                    "Error",
                    e,
                    "Error parsing guidef" + definition,
                    "GUIBuilder.addComponents");
        }

    }

    /**
     *
     * SAX parser callback methods
     */
    class GuiDefParser implements DocumentHandler {

        private Manager manager = null;
        /**
         * Container that new components are added to; it moves down on each container start tag
         * and is restored from hierarchy on the matching end tag.
         */
        private Container currentContainer = null;
        /**
         * Last component built; it is the target of menuitem and param elements, and a component
         * end tag clears it so later params go to the manager.
         */
        private Component currentComponent = null;

        /**
         * Creates a new parser.
         */
        GuiDefParser(Manager manager,
                Container rootContainer) {
            this.manager = manager;
            this.currentContainer = rootContainer;
            hierarchy.push(rootContainer);
        }

        // Stubs for unimplemented parts of DocumentHandler
        public void setDocumentLocator(Locator l) {
        }
        public void startDocument() {
        }
        public void endDocument() {
        }
        public void characters(char[] buf,
                int offset,
                int len) {
        }
        public void ignorableWhitespace(char[] buf,
                int offset,
                int len) {
        }
        public void processingInstruction(String target,
                String data) {
        }

        /**
         * Create and add components according to guidef.
         */
        public void startElement(String name,
                AttributeList attrs) {

            // Both element kinds build and attach a component; only container also becomes the
            // parent for the elements nested inside it.
            if (name.equals("container") || name.equals("component")) {

                currentComponent = resolveComponent(attrs.getValue("class"));
                currentComponent.setName(attrs.getValue("name"));
                components.put(attrs.getValue("name"), currentComponent);
                if (rootComponent == null) {
                    rootComponent = attrs.getValue("name");
                }

                // The component is attached before any of its params are applied, because param
                // elements arrive later as separate start tags.
                currentContainer.add(currentComponent);
                if (name.equals("container")) {
                    try {
                        // If the cast fails, currentContainer stays as it was and is pushed again so
                        // the matching end tag restores it; a warning is logged.
                        currentContainer = (Container) currentComponent;
                        hierarchy.push(currentContainer);
                    } catch (ClassCastException exc) {
                        hierarchy.push(currentContainer);
                        manager.debug(
                                "Warning",
                                exc,
                                "Excpected a Container, received: " + currentComponent.getClass().getName(),
                                "GUIBuilder.startElement");
                    }
                }
            } else if (name.equals("menuitem") || name.equals("menuseparator")) {
                // Popup menu items are added reflectively through the
                // current component's addPopupMenuItem method.
                if (currentComponent != null) {

                    // Menu elements are skipped when no component is current, for instance
                    // directly after a component end tag.
                    Class[] paramType = null;
                    Object[] arguments = null;
                    Object c = currentComponent;

                    // A separator calls the no-argument addPopupMenuItem(); a menuitem with
                    // builtin calls addPopupMenuItem(String) with that value, and one without
                    // calls addPopupMenuItem(String, String) with label and action, either of
                    // which is null when the attribute is absent.
                    if (name.equals("menuseparator")) {

                        paramType = new Class[0];
                        arguments = new Object[0];
                    } else {

                        String s = attrs.getValue("builtin");
                        if (s != null) {
                            paramType = new Class[] {
                                classString == null ?
                                classString = classForName("java.lang.String") :
                                    classString};
                            arguments = new Object[] { s };

                        } else {

                            paramType = new Class[] {
                                classString == null ?
                                classString = classForName("java.lang.String") :
                                    classString, classString == null ?
                                    classString = classForName("java.lang.String") :
                                        classString};
                            arguments = new Object[] { attrs.getValue("label"),
                                    attrs.getValue("action")};
                        }
                    }
                    try {
                        // getMethod finds only public methods, matched by exact parameter types,
                        // on the component's runtime class or its supertypes.
                        Method method = c.getClass().getMethod("addPopupMenuItem",
                                paramType);
                        // Lookup and invocation failures are logged as warnings and the parse
                        // continues with the next element.
                        method.invoke(c, arguments);

                    } catch (NoSuchMethodException nsme) {
                        manager.debug("Warning",
                                nsme,
                                "NoSuchMethodException: addPopupMenuItem in class " + c.getClass().getName(),
                                "GUIBuilder.startElement");
                    } catch (IllegalAccessException iae) {
                        manager.debug("Warning",
                                iae,
                                "IllegalAccessException: addPopupMenuItem in class " + c.getClass().getName(),
                                "GUIBuilder.startElement");
                    } catch (InvocationTargetException ite) {
                        manager.debug("Warning",
                                ite,
                                "InvocationTargetException: addPopupMenuItem in class " + c.getClass().getName(),
                                "GUIBuilder.startElement");
                    }
                }
            } else if (name.equals("param")) {

                // Convert the value to the declared type, then call the
                // matching setter on the current component (or the manager).
                Class[] paramTypes = null;
                Object[] paramValues = null;

                // Each supported type sets the type the setter must declare and the converted
                // value; a conversion failure or unknown type logs through pErr and returns
                // without calling any setter. Example: name="Visible" type="boolean" value="true"
                // leads to setVisible(boolean) with true.
                if (attrs.getValue("type").equals("boolean")) {
                    paramTypes =
                            new Class[] { Boolean.TYPE};
                    // Boolean(String) gives true only for "true" ignoring case; any other text,
                    // including a missing value, gives false.
                    paramValues = new Object[] { new Boolean(
                                attrs.getValue("value"))};
                } else if (attrs.getValue("type").equals("string")) {
                    paramTypes = new Class[] { classString == null ?
                            classString = classForName("java.lang.String") :
                                classString};
                    paramValues = new Object[] { attrs.getValue("value")};

                } else if (attrs.getValue("type").equals("integer") ||
                        attrs.getValue("type").equals("int")) {

                    try {
                        paramTypes = new Class[] { Integer.TYPE};
                        // A value Integer cannot parse, such as "12px", throws
                        // NumberFormatException, which is caught and reported through pErr.
                        paramValues = new Object[] { new Integer(
                                    attrs.getValue("value"))};
                    } catch (Exception e) {
                        pErr("malformed integer string, using default", e, attrs);
                        return;
                    }

                } else if (attrs.getValue("type").equals("float")) {

                    paramTypes = new Class[] { Float.TYPE};
                    String s = attrs.getValue("value");
                    try {
                        // A comma decimal separator is accepted: "1,5" becomes "1.5" before parsing.
                        if (s.indexOf(',') != -1) {
                            s = s.replace(',', '.');
                        }
                        paramValues = new Object[] { new Float(s)};
                    } catch (Exception e) {
                        pErr("malformed float string, using default", e, attrs);
                        return;
                    }

                } else if (attrs.getValue("type").equals("double")) {

                    paramTypes = new Class[] { Double.TYPE};
                    String s = attrs.getValue("value");
                    try {
                        if (s.indexOf(',') != -1) {
                            s = s.replace(',', '.');
                        }
                        paramValues = new Object[] { new Double(s)};
                    } catch (Exception e) {
                        pErr("malformed double string, using default", e, attrs);
                        return;
                    }

                } else if (attrs.getValue("type").equals("color")) {

                    paramTypes = new Class[] { classColor == null ?
                        classColor = classForName("java.awt.Color") :
                            classColor };
                    try {
                        // An IllegalArgumentException from the conversion skips the setter for
                        // this param.
                        paramValues = new Object[] { Toolbox.stringToColor(attrs.getValue("value"))};
                    } catch (IllegalArgumentException iae) {
                        pErr("Malformed color string, using default", iae, attrs);
                        return;
                    }

                } else if (attrs.getValue("type").equals("font")) {

                    paramTypes = new Class[] { classFont == null ?
                        classFont = classForName("java.awt.Font") :
                            classFont };
                    try {
                        paramValues = new Object[] { Toolbox.stringToFont(attrs.getValue("value"))};
                    } catch (IllegalArgumentException iae) {
                        pErr("Malformed font string, using default", iae, attrs);
                        return;
                    }
                } else if (attrs.getValue("type").equals("image")) {

                    paramTypes = new Class[] { classImage == null ?
                        classImage = classForName("java.awt.Image") :
                            classImage };
                    try {
                        // The image value is converted together with the manager's document base;
                        // any Throwable while loading skips the setter.
                        paramValues = new Object[] { Toolbox.
                                    stringToImage(attrs.getValue("value"),
                                manager.
                                    getDocumentBase())};
                    } catch (Throwable t) {
                        pErr("Error loading image", t, attrs);
                        return;
                    }
                } else if (attrs.getValue("type").equals("url")) {

                    try {
                        paramTypes = new Class[] { classURL == null ?
                                    classURL = classForName("java.net.URL") :
                                        classURL };
                        // The url value is converted together with the manager's document base; a
                        // malformed or unopenable url skips the setter.
                        paramValues = new Object[] { Toolbox.
                                    stringToURL(attrs.getValue("value"),
                                manager.
                                    getDocumentBase())};
                    } catch (MalformedURLException mue) {
                        pErr("Malformed url string, using default", mue, attrs);
                        return;
                    } catch (IllegalArgumentException iae) {
                        pErr("Error opening url", iae, attrs);
                        return;
                    }
                } else {

                    pErr("Unknown data type: " + attrs.getValue("type"), null, attrs);
                    return;
                }

                // Params that follow a component end tag, or come before any component, go to the
                // manager's own setters.
                Object c = currentComponent;
                if (c == null) {
                    c = manager;
                }

                try {
                    // The setter name is "set" plus the name attribute unchanged, so name="Font"
                    // with type font looks up setFont(Font); the case must match the method name.
                    Method method = c.getClass().getMethod("set" + attrs.
                            getValue("name"),
                            paramTypes);
                    method.invoke(c,
                            paramValues);
                } catch (NoSuchMethodException nsme) {

                    pErr("No such method", nsme, attrs);
                } catch (IllegalAccessException iae) {

                    pErr("Uable to invoke", iae, attrs);
                } catch (InvocationTargetException ite) {
                    
                    pErr("Eception in setter method", ite, attrs);
                }
            }
        }

        private void pErr(String message, Throwable t, AttributeList attrs) {

            // Logs a warning naming the attribute and value, such as Cannot set "Font" to Arial
            // (No such method); the throwable is passed along only when present and not a
            // NoSuchMethodException, so missing setters log just the message.
            if (t != null &&
                    !(t instanceof NoSuchMethodException)) {

                manager.debug("Warning",
                        t,
                        "GUIBuilder: Cannot set \"" + attrs.getValue("name") +
                        "\" to " + attrs.getValue("value") + " (" + message + ")",
                        "GUIBuilder.startElement");
            } else {
                manager.debug("Warning",
                        "GUIBuilder: Cannot set \"" + attrs.getValue("name") +
                        "\" to " + attrs.getValue("value") + " (" + message + ")",
                        "GUIBuilder.startElement");
            }

        }

        public void endElement(String name) {

            // Pops the closing container and makes its parent current; the root pushed by the
            // constructor stays below it.
            if (name.equals("container")) {
                hierarchy.pop();
                currentContainer = (Container) hierarchy.peek();
            } else if (name.equals("component")) {
                // Later params then go to the manager and menu elements are skipped until another
                // component starts; a container end tag leaves currentComponent unchanged.
                currentComponent = null;
            }

        }
        /*
         * If the class cannot be resolved or instantiated, a placeholder
         * component is returned so the remaining components still get built.
         */

        /**
         * Returns a component based on name.
         */
        private Component resolveComponent(String className) {

            // Resolution order is Class.forName, then a public constructor taking a Manager, then
            // the no-argument constructor; no path throws to the caller.
            Class compClass = null;

            try {
                // Any lookup failure, including a null className, leaves compClass null.
                compClass = Class.forName(className);
            } catch (Throwable t) {
            // This is a non-issue
            }

            if (compClass == null) {

                manager.debug(
                        "Error",
                        "Could not resolve Component '" + className + "'",
                        "GUIBuiler.resolveComponent");

                return new Panel();
            }

            // Logs only the simple name: "com.x.Foo" gives "Foo"; without a dot lastIndexOf is -1,
            // so the whole name is kept.
            manager.log("Building component " + className.substring(
                    className.lastIndexOf('.') + 1));

            Constructor constr = null;
            Object compObject = null;

            try {

                // Looks up a public constructor whose single parameter is exactly Manager; the
                // Manager class is resolved once and cached in classManager.
                constr = compClass.getConstructor(classManager == null ? classManager =
                    classForName("com.quamefen.interparts.core.Manager") :
                    classManager);
                // The Manager[] array is itself an Object[], so it serves as the argument array;
                // any failure here is silent and falls through to the no-argument constructor.
                compObject = constr.newInstance(new Manager[] { manager});

            } catch (Throwable t) {
            // This is a non issue.
            }

            if (compObject == null) {

                try {
                    // Only this last attempt logs its failure.
                    compObject = compClass.newInstance();
                } catch (Throwable t) {

                    manager.debug(
                            "Error",
                            t,
                            "Error" +
                            " instantiating component '" + className,
                            "GUIBuiler.resolveComponent");
                }
            }

            if (compObject == null) {

                manager.debug(
                        "Error",
                        "Could not create Component '" + className,
                        "GUIBuiler.resolveComponent");

                // A TextArea showing the class name is added where the component would have gone.
                return new TextArea(
                        "Could not create Component: " + className);
            }

            // A class that instantiates but is not an AWT Component is likewise replaced by a
            // TextArea.
            if (compObject instanceof Component) {
                return (Component) compObject;
            } else {

                manager.debug(
                        "Error",
                        "Object is not a Component '" + className,
                        "GUIBuiler.resolveComponent");
                return new TextArea("Not a Component: " + className);
            }

        }
    }
    // End Of 'GuiDefParser' Class Definition

    /**
     * Loads a class by name, turning a missing class into a
     * NoClassDefFoundError.
     */
    static Class classForName(String className) {

        try {
            // Wrapping in NoClassDefFoundError, an unchecked Error, lets the inline caching
            // expressions call this without try blocks.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
