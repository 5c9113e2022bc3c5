/*
 * Command-line driver that signs a PDF file with the first token keystore that loads and writes
 * the signed bytes to a second file. main takes the input and output paths from args[0] and
 * args[1], reads the input through streamToByteArray, then signs with a fixed reason, location,
 * field name and block geometry. Unlike the applet, it does not copy native libraries or close the
 * keystore.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

import keystore.TokenKeyStore;

import provider.AbstractTokenProvider;
import provider.TokenProviderFactory;
import provider.TokenType;

import signer.PDFSigner;

public class SigningTest {
	
	/**
	 * Exceptions propagate so that main can move on to the next token type.
	 */
	private static KeyStore getKeyStore(TokenType tokenType) throws Exception {
    	AbstractTokenProvider tokenProvider = TokenProviderFactory.getProvider(tokenType);
    	System.out.println("Searching for - " + tokenProvider.getInstanceName());
    	return new TokenKeyStore(tokenProvider).getKeyStore();
    }
	
	/**
	 * Reads the stream to its end in 1024-byte chunks and closes it; for example, 2500 bytes
	 * arrive as 1024 + 1024 + 452.
	 */
	public static byte[] streamToByteArray(InputStream stream) throws IOException {
		final byte[] buffer = new byte[1024];
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		int bytesRead = 0;

		while ((bytesRead = stream.read(buffer)) != -1) {
			os.write(buffer, 0, bytesRead);
		}

		stream.close();
		os.flush();
		os.close();

		return os.toByteArray();
	}
	
	public static void main(String[] args) throws Exception {
		
		String inputFileName = args[0];
		String outputFileName = args[1];
		TokenType tokenType = null;
		KeyStore ks = null;
		// tokenType is always null at this point, so only the loop over every TokenType runs.
		if (tokenType == null) {
            for (TokenType type : TokenType.values()) {
                try {
                	ks = getKeyStore(type);
                	if (ks != null)
                        break;
                }catch (Exception e) {continue;}
            }
        } else {
            ks = getKeyStore(tokenType);
        }
		
		if(ks!= null){ 
			PDFSigner signer = new PDFSigner(ks,null,ks.getProvider());
			byte[] documentBytes = streamToByteArray(new FileInputStream(inputFileName));
   			// Signature block at x=100, y=500, 150 wide and 70 high, with CRL embedding off.
   			byte[] signedDocumentBytes = signer.signData(documentBytes,"Reason", "Location","SIGNATURE_FIELD", 100F, 500F, 150F, 70F, false);
   			
   			System.out.println("signedDocumentBytes - " + signedDocumentBytes.length);
   			File newFile = new File(outputFileName);
   			if(!newFile.exists()) newFile.createNewFile();
   			FileOutputStream outputStream = new FileOutputStream(newFile);
   			outputStream.write(signedDocumentBytes);
   			outputStream.close();
   	             		
		}
		else{
			System.out.println("Error: Keystore could not be initialized.");
		}
	}
}
