/*
 * Hosts the framework in an applet. init starts a worker thread on run and a second thread that
 * evaluates queued JavaScript, then builds a Manager from the LocaleDef, DataLocales, GUILocale
 * and GUIDef parameters and sends it the numbered MessageN parameters. Calls from JavaScript
 * through sendMessage and getProperty put their arguments in shared uJJ fields and wake the
 * worker. The worker forwards a message on a fresh thread, or answers a property request itself
 * and sets uJJPropertyFinished for the polling caller. evalJavaScript only queues a snippet, which
 * is then evaluated in order; start, stop and destroy pass the applet lifecycle to the manager.
 */
package com.quamefen.interparts;

import com.quamefen.interparts.core.Manager;
import com.quamefen.util.Toolbox;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import netscape.javascript.JSObject;

/**
 * Main applet implementation of the interparts-framework.
 */
public class PartsApplet extends Applet implements Runnable {

    /**
     * Public attributes accesskey, type, disabled, __listener,
     * prevAccesskey and prevTabIndex.
     */
    public Object __listener, accesskey, prevTabIndex, type,
            disabled, prevAccesskey;

    /**
     * Queue of JavaScript source strings, filled by evalJavaScript and emptied oldest first by the
     * thread started in init; it is also the monitor for that hand-off.
     */
    Vector evalJSQueue = new Vector();

    /**
     * Monitor the worker in run waits on; sendMessage, getProperty and destroy notify it, and the
     * uJJ fields below carry each request from those callers to the worker.
     */
    private Object uncoupleJSJavaLock = new Object();
    private String uJJModuleName = null;
    private String uJJMessageName = null;
    private String uJJPropertyName = null;
    private String uJJParams = null;
    /**
     * Result slot and done flag for getProperty; the worker writes the result first and then the
     * flag, and getProperty polls the flag.
     */
    private String uJJPropertyResult = null;
    private boolean uJJPropertyFinished = false;
    /**
     * Window object fetched on first use by callJavaScript; the eval thread keeps its own separate
     * copy.
     */
    private JSObject win = null;

    /**
     * Cleared by destroy; both background loops test it on each pass.
     */
    boolean running = true;
    Manager manager;

    /**
     * Constructor of the interparts-applet
     */
    public PartsApplet() {
        // Goes through the overridden setFont below, which also validates and repaints.
        setFont(new Font("SansSerif", Font.PLAIN, 12));

        // BorderLayout lets addImpl put the single base component in Center so it fills the
        // applet.
        setLayout(new BorderLayout());
    }

    /**
     * Worker loop that hands messages and property requests coming in
     * through {@link #sendMessage(String, String, String)} and
     * {@link #getProperty(String, String, String)} over to the manager,
     * outside the calling thread.
     */
    public void run() {
        synchronized (uncoupleJSJavaLock) {
            while (running) {
                try {
                    // Each wake-up serves a pending message and then a pending property
                    // request.
                    if (uJJMessageName == null && uJJPropertyName == null) {
                        uncoupleJSJavaLock.wait();
                    }
                } catch (InterruptedException ie) {
                }

                if (uJJMessageName != null) {
                    // The slots are copied into finals and cleared before the thread starts, so
                    // they are free for the next call while manager.sendMessage runs on its own
                    // thread.
                    final String moduleName = uJJModuleName;
                    final String messageName = uJJMessageName;
                    final String params = uJJParams;
                    uJJModuleName = null;
                    uJJMessageName = null;
                    uJJParams = null;

                    new Thread() {
                        public void run() {
                            manager.sendMessage(moduleName, messageName,
                                Toolbox.qsDecode(params));
                        }
                    }.start();
                }
                if (uJJPropertyName != null) {
                    // Property requests run on the worker itself, with the lock held, because the
                    // getProperty caller is waiting for the answer.
                    uJJPropertyResult = manager.getProperty(uJJModuleName,
                        uJJPropertyName, Toolbox.qsDecode(uJJParams));

                    // The flag is set only after the result is stored, so getProperty returns the
                    // value just written.
                    uJJPropertyFinished = true;
                    uJJModuleName = null;
                    uJJPropertyName = null;
                    uJJParams = null;
                }
                uncoupleJSJavaLock.notifyAll();
            }
        }
    }

    /**
     * Applet initialization.
     */
    public void init() {
        // Starts the run loop that serves sendMessage and getProperty.
        new Thread(this).start();

        final Applet a = this;

        // evaluates queued JavaScript snippets one after another
        new Thread() {
            // Separate from the applet's win field and fetched on the first snippet.
            private JSObject win = null;
            public void run() {
                while (running) {
                    String evalJS = null;
                    synchronized (evalJSQueue) {
                        // Waits only when the queue is empty; the size is checked again after
                        // waking, because a wake-up can come with nothing to take.
                        if (evalJSQueue.size() == 0) {
                            try {
                                evalJSQueue.wait();
                            } catch (InterruptedException ie) {
                            }
                        }
                        if (evalJSQueue.size() == 0) {
                            continue; // wake-up without item in queue;
                        }

                        // Taking index 0 keeps snippets in the order evalJavaScript added them;
                        // eval runs outside the lock, so new snippets can be queued during a slow
                        // eval.
                        evalJS = (String) evalJSQueue.elementAt(0);
                        evalJSQueue.removeElementAt(0);
                    }

                    // Exceptions and Errors are printed with the snippet and swallowed, so one
                    // failing snippet does not stop the thread.
                    try {
                        if (win == null) {
                            win = JSObject.getWindow(a);
                        }
                        win.eval(evalJS);
                    } catch (Exception e) {
                        System.out.println ("Exception '" + e.getMessage() +
                            "' during js-eval: " + evalJS);
                        e.printStackTrace();
                    } catch (Error e) {
                        System.out.println ("Error '" + e.getMessage() +
                            "' during js-eval: " + evalJS);
                        e.printStackTrace();
                    }
                }
            }
        }.start();

        String value;

        URL resBundleURL = null;
        try {
            // LocaleDef is resolved against the document base; if it is malformed, resBundleURL
            // stays null and the Manager is still built.
            resBundleURL = new URL (getDocumentBase(),
                getParameter ("LocaleDef"));
        } catch (MalformedURLException mue) {
            // manager is still null here, so debug prints to standard output.
            debug ("init", "Warning", "URL: " + getParameter ("LocaleDef"));
        }

        // The manager must exist before the locale, GUI and init calls below.
        manager = new Manager (this, getDocumentBase(), resBundleURL);

        Locale dl = Locale.getDefault();
        // For example, language "de" and country "DE" give "de_DE"; a locale without a country
        // gives "de_00", the neutral country.
        String defaultLocale = dl.getLanguage() + "_" + (dl.getCountry().length() == 2 ? dl.getCountry() : "00");

        value = getParameter ("DataLocales");
        manager.setDataLocales ((value != null) ? value : defaultLocale);

        value = getParameter ("GUILocale");
        manager.setCurrentGUILocale ((value != null) ? value : defaultLocale);

        // The GUI is built, laid out and shown before manager.init and before the initial messages
        // are sent.
        manager.buildGUI (getParameter ("GUIDef"));

        validate();
        setVisible (true);

        manager.init();

        debug ("init", "Debug", "Message0: " + getParameter ("Message0"));

        // initial messages
        for (int paramCount = 0; ; paramCount++) {
            value = getParameter ("Message" + paramCount);
            if (value == null) {
                break;
            }

            int comma1 = value.indexOf (',');

            if (comma1 == -1) {
                debug ("init", "Warning", "wrong message format '" + value +
                    "'; must be: <recipient>,<event>,<params>");
                // A malformed entry returns from init, so neither it nor any later MessageN is
                // sent.
                return;
            }

            int comma2 = value.indexOf (',', comma1 + 1);
            if (comma2 == -1) {
                debug ("init", "Warning", "wrong message format '" + value +
                    "'; must be: <recipient>,<event>,<params>");
                return;
            }

            debug ("init", "Debug", "parsed initial message #" + paramCount +
                ": " + value);

            // Initial messages go straight to the manager on the init thread, not through the
            // worker.
            manager.sendMessage (value.substring (0, comma1),
                value.substring (comma1 + 1, comma2),
                Toolbox.qsDecode (value.substring (comma2 + 1)));
        }
    }

    /**
     * Applet start.
     */
    public void start () {
        manager.start();
    }

    /**
     * Applet stop.
     */
    public void stop() {
        manager.stop();
    }

    /**
     * Applet destroy.
     */
    public void destroy() {
        // Set before the notify, so the woken worker sees false and leaves its loop.
        running = false;
        synchronized (uncoupleJSJavaLock) {
            uncoupleJSJavaLock.notifyAll();
        }
        synchronized (evalJSQueue) {
            evalJSQueue.notifyAll();
        }
        manager.destroy();
    }

    private void debug (String method, String debugLevel, String message) {
        // Without a manager the text goes to standard output; otherwise it becomes a DebugOutput
        // event whose Sender is "PartsApplet." plus the method name.
        if (manager != null) {
            Hashtable params = new Hashtable();
            params.put ("DebugLevel", debugLevel);
            params.put ("Message", message);
            params.put ("Sender", "PartsApplet." + method);
            manager.eventHandler ("DebugOutput", params);
        } else {
            System.out.println ("PARTSAPPLET DEBUG: " + message);
        }
    }

    /*
     * AWT-methods
     */

    /**
     * applet can take only one component to add (base-component) which is
     * then sized to the whole area of the applet.
     * @param component Component to add to the applet
     * @param constraints Ignored. Only here since the prototype requires it.
     * @param index Index where the component should be added.
     */
    public void addImpl(Component component, Object constraints, int index) {
        // The first component is placed in Center whatever the constraints say; any later
        // component is reported and not added.
        if (getComponentCount() == 0) {
            super.addImpl(component, "Center", index);
        } else {
            System.out.println ("PartsApplet can't hold more than one base " +
                "component, \nson can't add " + component);
        }
    }

    public void setFont(Font f) {
        super.setFont(f);

        // The new font takes effect at once; the constructor's font call also passes through here.
        validate();
        repaint();
    }

    /**
     * Called with uncoupleJSJavaLock held: waits until the worker has taken the call before.
     */
    private void waitForFreeSlots() {
        while (running && (uJJMessageName != null || uJJPropertyName != null)) {
            try {
                uncoupleJSJavaLock.wait();
            } catch (InterruptedException ie) {
            }
        }
    }

    /**
     * Public access to send a message to a module. This method is to be
     * called from JavaScript; the message is passed on to the manager by
     * the worker thread.
     *
     * @param moduleName Name of recipient
     * @param message Name of the message
     * @param params Parameters as a query-string, decoded with
     * Toolbox.qsDecode.
     */
    public void sendMessage (String moduleName, String message, String params) {
        // Waits until the shared slots are free, stores the request and wakes the worker, then
        // returns without waiting for the manager.
        synchronized (uncoupleJSJavaLock) {
            waitForFreeSlots();
            uJJModuleName = moduleName;
            uJJMessageName = message;
            uJJParams = params;
            uncoupleJSJavaLock.notifyAll();
        }
    }

    /**
     * Blocks the JavaScript caller: it stores the request, clears the result and flag, wakes the
     * worker, then checks the flag every 200 ms and returns the manager's answer, which may be
     * null.
     */
    public String getProperty (String moduleName, String property,
            String params) {
        synchronized (uncoupleJSJavaLock) {
            waitForFreeSlots();
            uJJModuleName = moduleName;
            uJJPropertyName = property;
            uJJParams = params;
            uJJPropertyResult = null;
            uJJPropertyFinished = false;
            uncoupleJSJavaLock.notifyAll();
        }

        // wait for the result of the worker thread
        while (! uJJPropertyFinished) {
            try {
                Thread.sleep (200);
            } catch (InterruptedException ie) {
                // An interrupt only continues the polling.
                continue;
            }
        }
        return uJJPropertyResult;
    }

    /**
     * Looks up the member named obj on the browser window and calls method on it with args; any
     * Exception or Error is printed and null is returned, the same value a call may return
     * normally.
     */
    public Object callJavaScript (String obj, String method, Object[] args) {
        try {
            if (win == null) {
                win = JSObject.getWindow(this);
            }
            return ((JSObject) win.getMember(obj)).call(method, args);
        } catch (Exception e) {
            System.out.println("Exception '" + e.getMessage() +
                "' during js-call; method: " + method);
            e.printStackTrace();
        } catch (Error e) {
            System.out.println("Error '" + e.getMessage() +
                "' during js-call; method: " + method);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns at once; the snippet runs later on the eval thread, after those queued before it.
     */
    public void evalJavaScript (String eval) {
        synchronized (evalJSQueue) {
            evalJSQueue.addElement (eval);
            evalJSQueue.notifyAll();
        }
    }
}
