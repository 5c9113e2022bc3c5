package netscape.javascript;

import java.applet.Applet;

/**
 * Stand-in for the browser's JavaScript bridge: the page's window, whose functions are
 * "called" by printing the function's name and its arguments on one line of standard output.
 */
public class JSObject {

	public static JSObject getWindow(Applet applet) throws JSException {
		return new JSObject();
	}

	public Object call(String methodName, Object[] args) throws JSException {
		StringBuilder line = new StringBuilder(methodName).append('(');
		for (int i = 0; i < args.length; i++) {
			line.append(i > 0 ? ", " : "").append(args[i]);
		}
		System.out.println(line.append(')'));
		return null;
	}
}
