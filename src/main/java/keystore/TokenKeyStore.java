/*
 * Opens a PKCS#11 token keystore through SunPKCS11. initializeKeyStore builds the native library
 * path, which is the Windows system directory or java.io.tmpdir elsewhere. It lists the slots
 * holding a token, configures a provider for the first such slot, and registers that provider
 * together with Bouncy Castle. It then loads the keystore with a Swing password prompt. Both
 * providers stay registered until closeKeyStore removes them.
 */
package keystore;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import provider.AbstractTokenProvider;

import sun.security.pkcs11.SunPKCS11;
import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class TokenKeyStore extends AbstractKeyStore {
	
	private AbstractTokenProvider tokenProvider = null;
	
	public TokenKeyStore(AbstractTokenProvider tokenProvider){
		this.tokenProvider = tokenProvider;
	}

	protected void initializeKeyStore() throws Exception {

		Provider providerPKCS11 = null;
		String nativeLibraryPath = null;
		String instanceName = null;
		if(tokenProvider != null){
			String libDirectory = null;
			String systemRoot = System.getenv("SystemRoot");
			String operatingSystem = System.getProperty("os.name");
			boolean is64bit = false;
			// ProgramFiles(x86) exists only on 64-bit Windows, where the library is taken from
			// SysWOW64 rather than System32; is64bit is only logged.
			if (operatingSystem.contains("Windows")) {
			    is64bit = (System.getenv("ProgramFiles(x86)") != null);
			    if(is64bit){
			    	libDirectory = systemRoot + "\\SysWOW64\\";
			    }else{
			    	libDirectory = systemRoot + "\\System32\\";
			    }
			}
			//non-Windows: load the library from the temp directory
			else{
				// For example, os.arch "amd64" contains "64"; the value only feeds the log line.
				is64bit = (System.getProperty("os.arch").indexOf("64") !=-1);
				libDirectory = System.getProperty("java.io.tmpdir") + File.separator;
			}	
			
			instanceName = tokenProvider.getInstanceName();
			nativeLibraryPath = libDirectory + tokenProvider.getNativeLibraryName(); 

			
			System.out.println("64 bit? - " + is64bit);
			System.out.println("Native Library - " + nativeLibraryPath);
			
			// These checks come before any native call, so a missing name never reaches the
			// library loader.
			if(instanceName == null){
				throw new Exception("Invalid instance name");
			}
			if(tokenProvider.getNativeLibraryName() == null){
				throw new Exception("Invalid library name");
			}
			
			// With no token present, slot stays -1 and that value still goes into the
			// configuration.
			long[] slots = getSlotsWithTokens(nativeLibraryPath);
			long slot = -1;
			if(slots.length > 0){
				slot = slots[0];
			}
			
			// Three-line SunPKCS11 configuration; the "--" prefix passed to configure marks it as
			// inline text rather than a file name.
			String config =
					"name=" + instanceName + "\n" +
					"library=" + nativeLibraryPath + "\n"+
					"slot="+ slot;
			
			providerPKCS11 = new SunPKCS11().configure("--" + config);
			// addProvider returns the assigned position, or -1 when a provider of that name is
			// already installed; here the result is only logged.
			int ret = Security.addProvider(providerPKCS11);
			System.out.println(providerPKCS11.getName() +" - "+ret);
			
			BouncyCastleProvider providerBC = new BouncyCastleProvider();				
			ret = Security.addProvider(providerBC);
			System.out.println(providerBC.getName() +" - "+ret);
			
			// Recorded as the keystore provider so that closeKeyStore can remove it by identity.
			provider = providerPKCS11;
			KeyStore.CallbackHandlerProtection pwCallbackProt = new KeyStore.CallbackHandlerProtection(new SwingPasswordCallbackHandler());
			KeyStore.Builder builder = KeyStore.Builder.newInstance("PKCS11",providerPKCS11, pwCallbackProt);
			keyStore = builder.getKeyStore();
		}else{
			throw new Exception("Invalid token provider");
		}
		
		
	}
	
	/**
	 * Loads the library directly through the PKCS11 wrapper and returns the IDs of slots that hold
	 * a token, logging each token's manufacturer and model.
	 */
	private static long[] getSlotsWithTokens(String libraryPath) throws IOException
    {
		 PKCS11 tmpPKCS11 = null;
		 long[] slotList = null;
		 CK_C_INITIALIZE_ARGS initArgs = new CK_C_INITIALIZE_ARGS();
		 String functionList = "C_GetFunctionList";
		 initArgs.flags = 0;

        try
        {
        	// First calls getInstance with zero-flag init args; if the library throws
        	// PKCS11Exception, it retries with null args and the last argument true. Failures on
        	// the retry are raised as IOException.
        	try{
        		tmpPKCS11 = PKCS11.getInstance(libraryPath, functionList, initArgs, false);
        		} catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
        catch (PKCS11Exception e)
        {
            try
            {             
            	initArgs = null;
                tmpPKCS11 = PKCS11.getInstance(libraryPath, functionList, initArgs, true);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                throw ex;
            }
            catch (PKCS11Exception ex)
            {
                ex.printStackTrace();
                throw new IOException(ex);
            }
        }

        try
        {
            // The true argument asks only for slots that have a token present.
            slotList = tmpPKCS11.C_GetSlotList(true);
            for (long slot : slotList)
            {
                CK_TOKEN_INFO tokenInfo = tmpPKCS11.C_GetTokenInfo(slot);
                System.out.println("slot: " + slot + "\n" +
                				"manufacturerID: " + String.valueOf(tokenInfo.manufacturerID) + "\n" +
                               "model: " + String.valueOf(tokenInfo.model));
            }
        }
        catch (PKCS11Exception ex)
        {
            ex.printStackTrace();
            // If the slot list was obtained and only a token-info call failed, the exception is
            // logged and the list is still returned.
            if (slotList == null) {
                throw new IOException(ex);
            }
        }
		catch (Throwable t)
        {
            // Any other throwable is only printed, and whatever slotList holds is returned.
            t.printStackTrace();
        }
        
        return slotList;
    }
}
