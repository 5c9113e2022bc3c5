/*
 * Shared state and checks for the signing tests. make() builds the token only if the folder lacks
 * softhsm2.conf, and copies its library into java.io.tmpdir. It also routes standard output
 * through a capturing buffer and starts a daemon thread that answers showing dialogs every 200 ms.
 * Tests read that buffer for callbacks and printed errors, set pin to steer the PIN prompt, and
 * use pdf, assertBox and verify to make and check documents. Everything is static, so all test
 * classes in one JVM share it.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.function.Executable;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.AcroFields.FieldPosition;
import com.itextpdf.text.pdf.PdfDestination;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.PdfPKCS7;

/**
 * Test helper: the stand-in token (stubs/softhsm-token.sh, made once a build in target/token),
 * its dialogs answered as a user would, standard output and the signature checks.
 */
final class TestToken {

	/**
	 * The token script fills this folder. softhsm2.conf, the library, signer.p12, signer.crt and
	 * ca.crl are read from here.
	 */
	static final File DIR = new File("target/token");
	/**
	 * make() copies this library file into java.io.tmpdir, where withTmpdir's callers expect it to
	 * be looked for.
	 */
	static final String LIBRARY = "eps2003csp11.dll";
	/**
	 * Passed to the script in the CRL_URL environment variable. PDFSignerTest serves ca.crl at
	 * this address.
	 */
	static final String CRL_URL = "http://127.0.0.1:18475/ca.crl";
	/** What the user types into a PIN dialog. */
	static volatile String pin = "123456";
	/** The text of every message dialog that was answered. */
	static final List<String> messages = new CopyOnWriteArrayList<String>();
	/** Everything printed on standard output since make(). */
	static final ByteArrayOutputStream output = new ByteArrayOutputStream();

	static synchronized void make() throws Exception {
		File tmp = new File(System.getProperty("java.io.tmpdir"));
		// The conf file marks a built token, so the script runs only when it is absent. A nonzero
		// exit fails the calling test.
		if (!new File(DIR, "softhsm2.conf").exists()) {
			ProcessBuilder script = new ProcessBuilder("bash", "stubs/softhsm-token.sh", DIR.getPath(), tmp.getPath()).inheritIO();
			script.environment().put("CRL_URL", CRL_URL);
			assertTrue(script.start().waitFor() == 0, "stubs/softhsm-token.sh failed");
		}
		// The folder is created before the copy. The copy is skipped when a file of that name is
		// already there.
		tmp.mkdirs();
		if (!new File(tmp, LIBRARY).exists()) {
			Files.copy(new File(DIR, LIBRARY).toPath(), new File(tmp, LIBRARY).toPath());
		}
		final PrintStream console = System.out;
		// Each byte is recorded in output and then passed on to the original stream, so tests see
		// the same text the console shows.
		System.setOut(new PrintStream(new FilterOutputStream(console) {
			@Override
			public void write(int b) throws IOException {
				output.write(b);
				super.write(b);
			}
		}, true));
		// The loop never ends, but as a daemon thread it does not keep the JVM alive.
		// invokeAndWait runs the Swing access on the event thread. A failure is printed and the
		// loop carries on.
		Thread answerer = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(200);
					SwingUtilities.invokeAndWait(TestToken::answerDialogs);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		answerer.setDaemon(true);
		answerer.start();
	}

	private static void answerDialogs() {
		// For each showing dialog, its option pane is searched. A pane with a password field is a
		// PIN prompt and gets pin typed in; any other pane is a message, whose text is stored.
		// Both kinds are closed by clicking OK.
		for (Window window : Window.getWindows()) {
			if (window instanceof JDialog && window.isShowing()) {
				JOptionPane pane = (JOptionPane) find(window, c -> c instanceof JOptionPane);
				JPasswordField field = (JPasswordField) find(pane, c -> c instanceof JPasswordField);
				if (field != null && !field.isFocusOwner()) {
					continue; // not ready yet: the user types once the field has the focus
				}
				if (field == null) {
					messages.add(String.valueOf(pane.getMessage()));
				} else {
					field.setText(pin);
				}
				// The label comes from the same UIManager key the option pane uses for its button,
				// so the match follows the current locale.
				String button = UIManager.getString("OptionPane.okButtonText");
				((AbstractButton) find(pane, c -> c instanceof AbstractButton && button.equals(((AbstractButton) c).getText()))).doClick();
			}
		}
	}

	/**
	 * Searches depth-first in component order. A matching child is returned without searching its
	 * own children, and null is returned when nothing matches.
	 */
	static Component find(Container root, Predicate<Component> match) {
		for (Component child : root.getComponents()) {
			Component found = match.test(child) ? child : child instanceof Container ? find((Container) child, match) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** A two-page PDF, with the named destinations given on page 1 at 200,300. */
	static byte[] pdf(String... destinations) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Document document = new Document();
		// The writer is kept so it can add named destinations. Each one points at page 1 in XYZ
		// form at 200,300 with zoom 0.
		PdfWriter writer = PdfWriter.getInstance(document, bytes);
		document.open();
		document.add(new Paragraph("Page one"));
		for (String name : destinations) {
			writer.addNamedDestination(name, 1, new PdfDestination(PdfDestination.XYZ, 200, 300, 0));
		}
		// Starting a new page makes the last page 2, different from the destinations' page 1.
		document.newPage();
		document.add(new Paragraph("Page two"));
		document.close();
		return bytes.toByteArray();
	}

	/** Checks that the signature's box stands on the page at the corners given. */
	static void assertBox(byte[] pdf, int page, float left, float bottom, float right, float top) throws Exception {
		AcroFields fields = new PdfReader(pdf).getAcroFields();
		// Only the first widget of the first signature is checked.
		FieldPosition box = fields.getFieldPositions(fields.getSignatureNames().get(0)).get(0);
		// Comparing one list reports all five values in a single failure. The corner values are
		// compared as exact floats.
		assertEquals(Arrays.asList(page, left, bottom, right, top), Arrays.asList(box.page, box.position.getLeft(), box.position.getBottom(), box.position.getRight(), box.position.getTop()));
	}

	/** Runs the job with java.io.tmpdir, where the token library is looked for, pointed at the folder. */
	static void withTmpdir(File folder, Executable job) throws Throwable {
		String tmp = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", folder.getPath());
		try {
			job.execute();
		} finally {
			// The previous value is restored even when the job throws.
			System.setProperty("java.io.tmpdir", tmp);
		}
	}

	/** Checks that the PDF's signature covers the whole document and verifies with the token's certificate. */
	static PdfPKCS7 verify(byte[] pdf) throws Exception {
		// Security.addProvider returns -1 and changes nothing when a provider of that name is
		// already installed, so repeated calls are harmless.
		Security.addProvider(new BouncyCastleProvider());
		AcroFields fields = new PdfReader(pdf).getAcroFields();
		String name = fields.getSignatureNames().get(0);
		// The first signature must span the whole file, meaning nothing was appended after it, and
		// must then verify.
		assertTrue(fields.signatureCoversWholeDocument(name));
		PdfPKCS7 pkcs7 = fields.verifySignature(name);
		assertTrue(pkcs7.verify());
		// The signing certificate must be byte-equal to signer.crt in the token folder.
		try (FileInputStream certificate = new FileInputStream(new File(DIR, "signer.crt"))) {
			assertArrayEquals(CertificateFactory.getInstance("X.509").generateCertificate(certificate).getEncoded(), pkcs7.getSigningCertificate().getEncoded());
		}
		return pkcs7;
	}
}
