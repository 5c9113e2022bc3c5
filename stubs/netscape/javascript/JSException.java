package netscape.javascript;

/**
 * Stand-in for the browser's JavaScript bridge: an error raised by a call into the page.
 */
public class JSException extends RuntimeException {
}
