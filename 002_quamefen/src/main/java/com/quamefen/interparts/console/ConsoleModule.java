/*
 * A module named "Console" that passes manager messages on to a Console panel. SetGUIParam calls a
 * setter named "set" plus Name with Value through Toolbox.callMethod; AppendLine adds the str
 * parameter as a line. getConsoleModule finds the instance through the manager by that name.
 */
package com.quamefen.interparts.console;

import com.quamefen.interparts.core.Manager;
import com.quamefen.interparts.core.Module;
import com.quamefen.util.Toolbox;

import java.awt.Component;
import java.util.Hashtable;

/**
 * Module that drives a {@link Console}.
 */
public class ConsoleModule extends Module {
    private Console console;

    public ConsoleModule (Manager manager, Component component) {
        super (manager);

        // The component must be a Console, or this cast throws ClassCastException.
        console = (Console) component;
    }

    public static ConsoleModule getConsoleModule (Manager manager) {
        return (ConsoleModule) manager.getModule ("Console");
    }

    public String getName() {
        return "Console";
    }

    public void messageHandler (String message, Hashtable paramHash) {
        if ("SetGUIParam".equals (message)) {
            // Name "Background" leads to a call of "setBackground" with the Value string and the
            // document base; messages other than these two are ignored.
            Toolbox.callMethod (console,
                "set" + paramHash.get ("Name"), 
                (String) paramHash.get ("Value"), manager.getDocumentBase());
        } else if ("AppendLine".equals (message)) {
            console.println ((String) paramHash.get ("str"));
        }
    }

    public String getProperty (String property, Hashtable paramHash) {
        // Always null, whatever property is asked for.
        return null;    // no properties in this module;
    }
}
