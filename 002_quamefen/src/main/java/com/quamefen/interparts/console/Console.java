/*
 * A read-only white text panel that, when built and on each plain C key press, shows selected
 * system properties followed by a short key help. Other code adds lines through println, and H
 * appends the help again. The panel listens for keys on its own text area, so keys pressed there
 * drive clear and help.
 */
package com.quamefen.interparts.console;

import com.quamefen.util.Toolbox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.PrintStream;

public class Console extends Panel implements KeyListener {
    public static PrintStream err = System.err;

    private TextArea txtArea;

    /**
     * System property names listed by getSystemProps, in this order.
     */
    private static final String[] props = {
        "browser.vendor",
        "browser.version",
        "file.separator",
        "http.agent",
        "line.separator",
        "java.class.version",
        "java.vendor",
        "java.version",
        "javaplugin.version",
        "os.name",
        "os.version",
        "os.arch",
        "path.separator"
    };

    public Console() {
        setLayout(new BorderLayout());

        txtArea = new TextArea();
        txtArea.setEditable (false);
        txtArea.setBackground (Color.white);
        // Keys pressed in the text area reach keyPressed on this panel.
        txtArea.addKeyListener (this);
        add ("Center", txtArea);

        clear();
    }

    public void println(String str) {
        txtArea.append (str+"\n");
    }

    private void help () {
        txtArea.append ("\n");
        txtArea.append
            ("--------------------------------------------------\n");
        txtArea.append
            ("c:   Konsolenfenster l" +
            "\u00f6sche" +
            "n\n");
        txtArea.append ("h:   Diese Hilfemeldung" +
            " anzeigen\n");
        txtArea.append (
            "--------------------------------------------------\n");
    }

    private String getSystemProps () {
        StringBuffer sb = new StringBuffer();

        // Newlines, carriage returns and tabs are written as escapes so each property stays on one
        // line; a line.separator of "\r\n" shows as \r\n. A property whose lookup or replacement
        // throws is left out.
        for (int i = 0; i < props.length; i++) {
            try {
                String value = System.getProperty (props[i]);

                value = Toolbox.replace (value, "\n", "\\n");
                value = Toolbox.replace (value, "\r", "\\r");
                value = Toolbox.replace (value, "\t", "\\t");

                sb.append (props[i] + " = " + value + "\n");
            } catch (Exception e) {
                continue;
            }
        }
        return sb.toString();
    }

    private void clear () {
        // Clearing rewrites the header: properties first, then help.
        txtArea.setText ("");
        txtArea.append (getSystemProps());
        help();
    }

    public void keyPressed (KeyEvent event) {
        boolean ctrlPressed =
            (event.getModifiers() & InputEvent.CTRL_MASK) != 0;

        switch (event.getKeyCode()) {
            case KeyEvent.VK_C:
                // Ctrl+C, the usual copy shortcut, leaves the text in place.
                if (! ctrlPressed) {
                    clear();
                }
                break;

            case KeyEvent.VK_H:
                help();
                break;
        }
    }

    public void keyReleased (KeyEvent event) {
    }

    public void keyTyped (KeyEvent event) {
    }
}
