import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

/**
 * Stand-in for the browser page that hosts SignerApplet: it hands the applet its parameters, given
 * as name=value arguments, and its code base, the folder named by codebase= (default: the working
 * folder), which holds the token libraries as a web server would serve them beside the applet. It
 * shows the applet in a window and starts it; the page's JavaScript callbacks are the
 * netscape.javascript stand-in's output.
 */
public class AppletPage implements AppletStub {

	private final Map<String, String> parameters = new HashMap<String, String>();

	public static void main(String[] args) {
		open(args);
	}

	public static SignerApplet open(String... args) {
		AppletPage page = new AppletPage();
		for (String arg : args) {
			int equals = arg.indexOf('=');
			page.parameters.put(arg.substring(0, equals), arg.substring(equals + 1));
		}
		SignerApplet applet = new SignerApplet();
		applet.setStub(page);
		JFrame frame = new JFrame("SignerApplet");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(applet);
		applet.init();
		applet.start();
		frame.pack();
		frame.setVisible(true);
		return applet;
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return getCodeBase();
	}

	public URL getCodeBase() {
		try {
			return new File(parameters.getOrDefault("codebase", ".")).getAbsoluteFile().toURI().toURL();
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}
}
