/*
 * Base for keystores that register a JCA security provider when loaded and remove it on close.
 * Every getKeyStore call reloads through the subclass's initializeKeyStore, which sets provider
 * and keyStore; closeKeyStore then unregisters that provider and any provider named like Bouncy
 * Castle.
 */
package keystore;

import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public abstract class AbstractKeyStore {
	
	protected Provider provider = null;
	
	protected KeyStore keyStore = null;
	
	protected char[] pin = null;
	
	protected abstract void initializeKeyStore() throws Exception ;
	
	public Provider getProvider(){
		return provider;
	}
	
	public java.security.KeyStore getKeyStore() throws Exception{
		initializeKeyStore();
		return keyStore;
	}
	
	public void closeKeyStore() throws Exception{
		// getProviders returns an array, so removing providers inside the loop does not change
		// what is iterated; Bouncy Castle is matched by name, which includes instances registered
		// elsewhere.
		for(Provider provider : Security.getProviders())
		{
			// only what the key stores added: their own provider and Bouncy Castle
			if(provider == this.provider || provider.getName().equals(BouncyCastleProvider.PROVIDER_NAME)){
				Security.removeProvider(provider.getName());
			}
		}
	}
	
	public char[] getPin(){
		return pin;
	}
}
