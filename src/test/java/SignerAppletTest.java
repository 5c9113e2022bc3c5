/*
 * Drives SignerApplet as AppletPage hosts it. Each test opens a page with the common parameters
 * plus its own, presses a button on the event thread and parses the JavaScript callback that
 * JSObject prints on standard output. Meanwhile TestToken's background thread answers the PIN and
 * message dialogs. The signed PDF comes back Base64-encoded as the callback's third argument. Only
 * one test has an order; the unordered ones run after it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.security.Security;
import java.util.Arrays;
import java.util.Base64;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
/** SignerApplet as the stand-in page hosts it, its buttons pressed as a user would. */
class SignerAppletTest {

	@TempDir
	File dir;

	private static String document;

	@BeforeAll
	static void token() throws Exception {
		TestToken.make();
		document = Base64.getEncoder().encodeToString(TestToken.pdf());
	}

	private static SignerApplet page(String... parameters) {
		// codebase points at the token folder, which holds the token libraries. AppletPage fills a
		// map in argument order, so a codebase= passed by a test replaces this one.
		String[] common = {"codebase=" + TestToken.DIR, "applicationId=app1", "reason=Approval", "location=Office", "callbackFunction=done", "document=" + document};
		String[] all = Arrays.copyOf(common, common.length + parameters.length);
		System.arraycopy(parameters, 0, all, common.length, parameters.length);
		return AppletPage.open(all);
	}

	/** Presses the button and returns the arguments of the callback that follows. */
	private static String[] press(JButton button) throws Exception {
		// Only output printed after this offset is searched, which skips callbacks left in the
		// shared buffer by earlier presses.
		int from = TestToken.output.size();
		SwingUtilities.invokeAndWait(button::doClick);
		String printed = TestToken.output.toString().substring(from);
		int call = printed.indexOf("done(");
		// For example, "done(app1, success, JVBER...)" followed by a newline yields [app1,
		// success, JVBER...]. The offset 5 skips "done(". Base64 text has no comma or space, so
		// the document stays a single element.
		return printed.substring(call + 5, printed.indexOf(")\n", call)).split(", ");
	}

	private static byte[] signedBy(String[] callback) throws Exception {
		// The first two arguments must be the application id and "success".
		assertEquals(Arrays.asList("app1", "success"), Arrays.asList(callback).subList(0, 2));
		byte[] pdf = Base64.getDecoder().decode(callback[2]);
		TestToken.verify(pdf);
		return pdf;
	}

	@Test
	void initAsksToSign() throws Exception {
		JLabel label = (JLabel) TestToken.find(page(), c -> c instanceof JLabel);
		assertEquals("Please click on 'Sign' button to sign the certificate for application : app1", label.getText());
	}

	@Test
	void cancelGivesCancelled() throws Exception {
		assertEquals("cancelled", press(page().cancel)[1]);
	}

	@Test
	void signsWithTheNamedTokenTypeAndPlacesTheBox() throws Exception {
		File library = new File(System.getProperty("java.io.tmpdir"), TestToken.LIBRARY);
		// The library is deleted from java.io.tmpdir first. Its presence after signing shows the
		// sign step put it back there.
		library.delete();
		SignerApplet applet = page("tokenType=ePass2003", "positionLeftX=100", "positionLeftY=500", "signatureBlockWidth=150", "signatureBlockHeight=70");
		byte[] pdf = signedBy(press(applet.sign));
		assertTrue(library.exists());
		TestToken.assertBox(pdf, 2, 100, 500, 250, 570);
	}

	@Test
	void findsTheTokenWithoutATokenType() throws Exception {
		// An unrecognised tokenType must still end in a success callback.
		signedBy(press(page("tokenType=unknown").sign));
	}

	@Test
	void signsTwiceInOnePage() throws Exception {
		SignerApplet applet = page("tokenType=ePass2003");
		signedBy(press(applet.sign));
		signedBy(press(applet.sign));
		assertNotNull(Security.getProvider("SUN")); // closing the key store leaves the JDK's providers
	}

	// first: once the token is logged in, later Signs in the same JVM ask for no PIN
	@Test
	@Order(1)
	void wrongPinGivesErrorThenTheRightPinSigns() throws Exception {
		SignerApplet applet = page("tokenType=ePass2003");
		// The dialog answerer types this wrong PIN on the next PIN prompt. The finally restores
		// the shared static even if the assertion fails, because every other test relies on it.
		TestToken.pin = "000000";
		try {
			assertEquals("error", press(applet.sign)[1]);
		} finally {
			TestToken.pin = "123456";
		}
		// Pressing Sign again in the same applet, now with the right PIN, must succeed.
		signedBy(press(applet.sign));
	}

	@Test
	void reportsAMissingTokenLibrary() throws Throwable {
		// The later codebase= and java.io.tmpdir both point at the empty temp folder, so no token
		// library is found. The answerer records the resulting message dialog's text.
		SignerApplet applet = page("codebase=" + dir);
		TestToken.withTmpdir(dir, () -> assertEquals("error", press(applet.sign)[1]));
		assertTrue(TestToken.messages.contains("Unable to find a certificate. Please check whether the DSC is plugged in or not."));
	}
}
