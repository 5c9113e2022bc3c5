/*
 * Signs a PDF with the key from the PKCS#12 file that the token script writes into the token
 * folder, read through PFXKeyStore, and checks the result with TestToken.verify.
 */
import java.io.File;
import java.security.KeyStore;

import org.junit.jupiter.api.Test;

import keystore.PFXKeyStore;
import signer.PDFSigner;

class PfxSigningTest {

	@Test
	void signsWithAPfxFile() throws Exception {
		TestToken.make();
		PFXKeyStore pfx = new PFXKeyStore(new File(TestToken.DIR, "signer.p12").getPath());
		KeyStore ks = pfx.getKeyStore();
		byte[] signed = new PDFSigner(ks, null, ks.getProvider()).signData(TestToken.pdf(), "Reason", "Location", "SIGNATURE_FIELD", null, null, null, null, false);
		TestToken.verify(signed);
	}
}
