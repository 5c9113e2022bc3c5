/*
 * Tests PDFSigner against the test token. A one-time setup builds the token, opens its key store
 * through the token provider and serves ca.crl over a local HTTP server at TestToken.CRL_URL. Each
 * test signs a PDF from TestToken.pdf and checks one of three things: where the signature box
 * lands, that a second signature keeps the first valid, or whether the CRL is embedded.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509CRL;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.sun.net.httpserver.HttpServer;

import keystore.TokenKeyStore;
import provider.TokenProviderFactory;
import provider.TokenType;
import signer.PDFSigner;

/** PDFSigner's placement of the signature box and CRL embedding, signing on the stand-in token. */
class PDFSignerTest {

	private static PDFSigner signer;
	private static HttpServer crlServer;

	@BeforeAll
	static void token() throws Exception {
		TestToken.make();
		KeyStore ks = new TokenKeyStore(TokenProviderFactory.getProvider(TokenType.E_PASS_2003)).getKeyStore();
		// getKey receives a null PIN here.
		signer = new PDFSigner(ks, null, ks.getProvider());
		URI crl = URI.create(TestToken.CRL_URL);
		// The host, port and path come from CRL_URL. A backlog of 0 takes the system default.
		crlServer = HttpServer.create(new InetSocketAddress(crl.getHost(), crl.getPort()), 0);
		crlServer.createContext(crl.getPath(), exchange -> {
			// The CRL is read again from the token folder on every request.
			byte[] body = Files.readAllBytes(new File(TestToken.DIR, "ca.crl").toPath());
			exchange.getResponseHeaders().set("Content-Type", "application/pkix-crl");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		crlServer.start();
	}

	@AfterAll
	static void stop() {
		crlServer.stop(0);
	}

	@Test
	void aNamedDestinationSetsThePageAndCorner() throws Exception {
		// The destination named like the field is on page 1 at 200,300 (see TestToken.pdf), so the
		// box starts there and the 100,500 position is not used. Adding width 150 and height 70
		// gives the corner 350,370.
		byte[] pdf = signer.signData(TestToken.pdf("SIGNATURE_FIELD"), "Reason", "Location", "SIGNATURE_FIELD", 100F, 500F, 150F, 70F, false);
		TestToken.assertBox(pdf, 1, 200, 300, 350, 370);
	}

	@Test
	void thePositionSetsTheCornerOnTheLastPage() throws Exception {
		// No destination is named SIGNATURE_FIELD, so the given position is used on page 2, the
		// last page. 100 + 150 = 250 and 500 + 70 = 570.
		byte[] pdf = signer.signData(TestToken.pdf("OTHER_FIELD"), "Reason", "Location", "SIGNATURE_FIELD", 100F, 500F, 150F, 70F, false);
		TestToken.assertBox(pdf, 2, 100, 500, 250, 570);
	}

	@Test
	void withoutPositionOrSizeTheBoxTakesTheDefaults() throws Exception {
		// With every argument null the box is 150 by 50 from 36,748 on the last page, which gives
		// the corner 186,798.
		byte[] pdf = signer.signData(TestToken.pdf(), "Reason", "Location", null, null, null, null, null, null);
		TestToken.assertBox(pdf, 2, 36, 748, 186, 798);
	}

	@Test
	void aSecondSignatureTakesItsFieldNameAndKeepsTheFirstValid() throws Exception {
		byte[] once = signer.signData(TestToken.pdf(), "Reason", "Location", "FIRST", null, null, null, null, false);
		// The second signing starts from the once-signed bytes. Because FIRST still verifies and
		// only SECOND covers the whole file, the second signature was appended rather than
		// rewriting the document.
		AcroFields fields = new PdfReader(signer.signData(once, "Reason", "Location", "SECOND", null, null, null, null, false)).getAcroFields();
		assertEquals(Arrays.asList("FIRST", "SECOND"), fields.getSignatureNames());
		assertTrue(fields.verifySignature("FIRST").verify());
		assertTrue(fields.signatureCoversWholeDocument("SECOND") && fields.verifySignature("SECOND").verify());
	}

	@Test
	void embedsTheDistributionPointsCrlOnlyWhenAsked() throws Exception {
		// With embedCRL true, exactly one CRL is embedded, byte-equal to the served file. With
		// false, getCRLs returns null, not an empty collection.
		PdfPKCS7 embedded = TestToken.verify(signer.signData(TestToken.pdf(), "Reason", "Location", null, null, null, null, null, true));
		assertEquals(1, embedded.getCRLs().size());
		assertArrayEquals(Files.readAllBytes(new File(TestToken.DIR, "ca.crl").toPath()), ((X509CRL) embedded.getCRLs().iterator().next()).getEncoded());
		assertNull(TestToken.verify(signer.signData(TestToken.pdf(), "Reason", "Location", null, null, null, null, null, false)).getCRLs());
	}
}
