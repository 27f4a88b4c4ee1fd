/*
 * Stand-in for the browser's part for one applet (not part of this project): a Frame holding the
 * applet, an AppletStub with the page's document base and the applet's parameters, then init and
 * start, as the browser's plug-in does.
 *
 *   java applethost.AppletHost CLASS DOCUMENTBASE [WIDTHxHEIGHT] [NAME=VALUE ...]
 */
package applethost;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AppletHost implements AppletStub {

	private final URL documentBase;
	private final Map parameters = new HashMap();
	private Applet applet;

	public AppletHost(URL documentBase, Map parameters) {
		this.documentBase = documentBase;
		this.parameters.putAll(parameters);
	}

	/** Shows the applet in a frame of the given size, then runs init and start. */
	public Applet start(Applet applet, int width, int height) {
		this.applet = applet;
		applet.setStub(this);
		Frame frame = new Frame(applet.getClass().getName());
		frame.setLayout(new BorderLayout());
		frame.add(applet, BorderLayout.CENTER);
		frame.setSize(width, height);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
				System.exit(0);
			}
		});
		frame.setVisible(true);
		applet.init();
		applet.start();
		frame.validate();
		return applet;
	}

	public boolean isActive() {
		return applet != null;
	}

	public URL getDocumentBase() {
		return documentBase;
	}

	public URL getCodeBase() {
		return documentBase;
	}

	public String getParameter(String name) {
		return (String) parameters.get(name);
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}

	public static void main(String[] args) throws Exception {
		Map parameters = new HashMap();
		int width = 800;
		int height = 600;
		for (int i = 2; i < args.length; i++) {
			int equals = args[i].indexOf('=');
			if (equals > 0) {
				parameters.put(args[i].substring(0, equals), args[i].substring(equals + 1));
			} else {
				width = Integer.parseInt(args[i].substring(0, args[i].indexOf('x')));
				height = Integer.parseInt(args[i].substring(args[i].indexOf('x') + 1));
			}
		}
		Applet applet = (Applet) Class.forName(args[0]).newInstance();
		new AppletHost(new URL(args[1]), parameters).start(applet, width, height);
	}
}
