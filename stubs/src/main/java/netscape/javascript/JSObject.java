/*
 * Stand-in for the browser's netscape.javascript.JSObject (not part of this project): the window
 * of the page that holds an applet. There is no page and no script engine here, so every call a
 * page would run is written to standard output as the browser's console would show it, and
 * answers null.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

	private final String name;

	private JSObject(String name) {
		this.name = name;
	}

	/** The window of the page that holds the applet. */
	public static JSObject getWindow(Applet applet) {
		return new JSObject("window");
	}

	public Object eval(String script) {
		System.out.println("JSObject " + name + ".eval: " + script);
		return null;
	}

	public Object call(String method, Object... args) {
		StringBuilder line = new StringBuilder("JSObject " + name + ".call: " + method + "(");
		for (int i = 0; args != null && i < args.length; i++) {
			line.append(i > 0 ? ", " : "").append(args[i]);
		}
		System.out.println(line.append(")"));
		return null;
	}

	public Object getMember(String member) {
		return new JSObject(name + "." + member);
	}
}
