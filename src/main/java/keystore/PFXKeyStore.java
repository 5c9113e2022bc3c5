/*
 * Loads a PKCS#12 file as a keystore through a newly registered Bouncy Castle provider, asking for
 * the password through a Swing callback handler while the builder loads the file.
 */
package keystore;

import java.io.File;
import java.security.KeyStore;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PFXKeyStore extends AbstractKeyStore{

	private String pfxFilePath = null;
	
	public PFXKeyStore(String pfxFilePath){
		this.pfxFilePath = pfxFilePath;
	}
	
	protected void initializeKeyStore() throws Exception{
		provider = new BouncyCastleProvider();	
		Security.addProvider(provider);
		
		KeyStore.CallbackHandlerProtection pwCallbackProt = new KeyStore.CallbackHandlerProtection(new SwingPasswordCallbackHandler());
		KeyStore.Builder builder = KeyStore.Builder.newInstance("PKCS12",provider, new File(pfxFilePath),
							pwCallbackProt);
		keyStore = builder.getKeyStore();
	}
	
}
