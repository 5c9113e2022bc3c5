/*
 * Takes a Base64-encoded PDF and signing options from applet parameters, signs the PDF with a key
 * from a PKCS#11 token, and reports the result to a JavaScript function on the page. The
 * constructor builds a panel holding a label and Sign/Cancel buttons. init then reads the
 * parameters and sets the label text, so it depends on the constructor having created the label.
 * Clicking Sign runs signData with the buttons disabled: it chooses a keystore, signs through
 * PDFSigner, and calls the page callback with applicationId, a status string and the Base64
 * result. The TokenKeyStore used is kept in a field so the finally block can unregister the
 * providers it added.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.security.KeyStore;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import keystore.TokenKeyStore;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import org.bouncycastle.util.encoders.Base64;

import provider.AbstractTokenProvider;
import provider.TokenProviderFactory;
import provider.TokenType;

import signer.PDFSigner;

public  class SignerApplet extends JApplet implements ActionListener{
	
	/**
	 * Decoded PDF bytes from the "document" parameter; signData refuses to sign when this is null.
	 */
	private byte[] inputDoc;
	private String applicationId;
	private String reason;
	private String location;
	/**
	 * Stays null when the tokenType parameter matches no TokenType, which makes signData try every
	 * type in declaration order.
	 */
	private TokenType tokenType = null;
	/**
	 * Name of the page JavaScript function that receives (applicationId, status, data); every
	 * result the page sees goes through this function.
	 */
	private String callbackFunction = null;
	private String signatureFieldName = null;
	/**
	 * Placement and size of the visible signature block; each stays null when its parameter is
	 * missing or empty, and is handed to PDFSigner as is.
	 */
	private Float positionLeftX = null;
	private Float positionLeftY = null;
	private Float signatureBlockWidth = null;
	private Float signatureBlockHeight = null;
	/**
	 * Boolean.parseBoolean gives true only for "true" in any letter case, so any other non-empty
	 * text also leaves this false.
	 */
	private Boolean embedCRL = false;
	private JPanel panel=null;
	private JLabel label=null;
	
	// Create two buttons
	JButton sign=null;
	JButton cancel=null;
	/**
	 * Set by getKeyStore before the keystore loads; when several token types are tried, it refers
	 * only to the last one attempted.
	 */
	private TokenKeyStore tokenKS = null;
	
	/**
	 * Reads each parameter once at start-up; numbers are parsed only when non-empty, and a
	 * malformed number makes parseFloat throw out of init.
	 */
	@Override
	public void init() {
		inputDoc = Base64.decode(getParameter("document"));
		applicationId = getParameter("applicationId");
		reason = getParameter("reason");
		location = getParameter("location");
		callbackFunction = getParameter("callbackFunction");
		signatureFieldName = getParameter("signatureFieldName");
		String temp = getParameter("positionLeftX");
		if(temp!=null && !temp.equals(""))
			positionLeftX = Float.parseFloat(temp);
		temp = getParameter("positionLeftY");
		if(temp!=null && !temp.equals(""))
			positionLeftY = Float.parseFloat(temp);
		temp = getParameter("signatureBlockWidth");
		if(temp!=null && !temp.equals(""))
			signatureBlockWidth = Float.parseFloat(temp);
		temp = getParameter("signatureBlockHeight");
		if(temp!=null && !temp.equals(""))
			signatureBlockHeight = Float.parseFloat(temp);
		temp = getParameter("embedCRL");
		if(temp!=null && !temp.equals(""))
			embedCRL = Boolean.parseBoolean(temp);
		else
			embedCRL = false;
		System.out.print("embedCRL: "+embedCRL);
		String type = getParameter("tokenType");
		// Compares the parameter with each type's getType string; a missing or unknown value
		// leaves tokenType null.
		for (TokenType tt : TokenType.values()) {
            if (tt.getType().equals(type)) {
                tokenType = tt;
                break;
            }
        }
		// The label already exists because the constructor runs before init.
		label.setText("Please click on 'Sign' button to sign the certificate for application : "+applicationId);
	}
	
	@Override
	public void paint(Graphics g) {
		super.paint(g);
	}
	
	/**
	 * Lays out a white panel at the top of the applet; both buttons share this applet as listener
	 * and are told apart by their action commands.
	 */
	public SignerApplet(){
		panel = new JPanel();
	    String osname = System.getProperty("os.name", "");
	    Font font;
	    // An absent os.name property falls back to "" and gets the non-Windows font.
	    if ( !osname.startsWith("Windows")) {
	      font = new Font("Arial", Font.BOLD, 10);
	    }
	    else {
	      font = new Font("Verdana", Font.BOLD, 12);
	    }
	    panel.setFont(font);
	    label = new JLabel("");
	    
	 	// Add buttons to content
        // Sign button with an action listener.
		sign = new JButton("Sign");
        sign.addActionListener(this);
        sign.setActionCommand("sign");

        cancel = new JButton("Cancel");
        cancel.addActionListener(this);
        cancel.setActionCommand("cancel");
        
        panel.add(label);
        panel.add(sign);
        panel.add(cancel);
        panel.setBackground(Color.WHITE);
        
		add(BorderLayout.NORTH,panel);
	}
	
	   /**
	    * Downloads the named library from the applet's code base into java.io.tmpdir, the
	    * directory TokenKeyStore loads from on non-Windows systems. If a file of that name already
	    * exists, nothing is downloaded.
	    */
	   @SuppressWarnings("deprecation")
	   private void copyLibrary( String libraryname) throws Exception {
		      String destFile = System.getProperty("java.io.tmpdir") + File.separator + libraryname;
		      if (new File(destFile).exists()) {
		         return;
		      }
	         FileOutputStream fos = null;
	         InputStream is;

	         URL dllPath = new URL(getCodeBase(),libraryname);

	         URLConnection urlC = dllPath.openConnection();

	         int oneChar, count = 0;
	         System.out.println("url.openStream . . .");
	         is = dllPath.openStream();
	         System.out.print("Copying resource (type: "+urlC.getContentType());
	         System.out.flush();
	         fos = new FileOutputStream( new File( destFile ));
	         
	         // Copies one byte per read/write call and counts them for the log line.
	         while ((oneChar=is.read()) != -1) {
	            fos.write(oneChar);
	            count++;
	         }
	         is.close();
	         fos.close();
	         System.out.println( count + " byte(s) copied");
	   }
	   
	   /**
	    * Copies the token's native library to the temp directory only on non-Windows systems,
	    * matching the directory TokenKeyStore uses there. tokenKS is assigned before the keystore
	    * loads, so the finally block in signData sees it even when loading fails.
	    */
	   private KeyStore getKeyStore(TokenType tokenType) throws Exception {
	    	AbstractTokenProvider tokenProvider = TokenProviderFactory.getProvider(tokenType);
	    	System.out.println("Searching for - " + tokenProvider.getInstanceName());
	    	if (!System.getProperty("os.name").contains("Windows")) {
	    		copyLibrary(tokenProvider.getNativeLibraryName());
	    	}
	    	tokenKS = new TokenKeyStore(tokenProvider);
	    	return tokenKS.getKeyStore();
	    }
	   
	   public void signData(){
		   	KeyStore ks = null;

	    	try{
	    		// Both checks throw into the generic catch below; a missing document still reports
	    		// "error" to the page, but with no callback name nothing is reported.
	    		if( inputDoc == null){
	    			throw new Exception("Invalid input");
	    		}
	    		if(callbackFunction == null){
	    			throw new Exception("Please provide a callback function name");
	    		}
	    		// With no configured type, keeps the first keystore that loads; each type's
	    		// exception is swallowed so the next type is tried, and ks stays null if all fail.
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
	            	
	            	// Signs with the provider the keystore was built on, the SunPKCS11 instance
	            	// that TokenKeyStore registered.
	            	PDFSigner signer = new PDFSigner(ks,null,ks.getProvider());
	            	System.out.println("********" + signatureFieldName);
	            	byte[] signedDataBytes = signer.signData(inputDoc,reason,location,signatureFieldName, positionLeftX, positionLeftY, signatureBlockWidth, signatureBlockHeight, embedCRL);
	            	// The signed bytes go to JavaScript as text; Base64 output is ASCII, so
	            	// decoding it as UTF-8 keeps it unchanged.
	            	byte[] signedData = Base64.encode(signedDataBytes);
	            	
        	        	System.out.println("signedDocumentBytes - " + signedDataBytes.length);
					JSObject jso = JSObject.getWindow(this);
					jso.call(this.callbackFunction, new Object[] {applicationId, "success", new String(signedData, Charset.forName("UTF-8"))});
	            }
	            else{
	            	// No keystore: the user sees a dialog, then the page gets status "error" with
	            	// null data.
	            	JOptionPane.showMessageDialog(null,
                            "Unable to find a certificate. Please check whether the DSC is plugged in or not.",
                            "Message",
                            JOptionPane.INFORMATION_MESSAGE);

					System.out.println("Keystore could not be initialized.");
					JSObject jso = JSObject.getWindow(this);
					jso.call(this.callbackFunction, new Object[] {applicationId, "error", null});
	            }
	            
	    	} catch (JSException e) {
	    		// A failure in the page call itself is only logged; no further callback is tried.
	    		System.out.println("In JSException" + e.getMessage());
	    		e.printStackTrace();
	    	}  catch (Exception e) {
		    	e.printStackTrace();
		    	// Reports "error" to the page only when a callback name was given.
		    	if(callbackFunction != null){
		    		JSObject jso = JSObject.getWindow(this);
		    		jso.call(this.callbackFunction, new Object[] {applicationId, "error", null});
		    	}
	    	} finally {
	    		// Unregisters the PKCS#11 and Bouncy Castle providers added while loading, after
	    		// success and after failure alike.
	    		if(tokenKS != null){
					try {
	    				tokenKS.closeKeyStore();
					} catch (Exception e) {
						e.printStackTrace();
					}
	    		}	    			
	    	}
	   }
	   
	   /**
	    * Sends status "cancelled" with null data; without a callback name, the exception is only
	    * printed.
	    */
	   private void cancelSigning() {
		   try{
	    		if(callbackFunction == null){
	    			throw new Exception("Please provide a callback function name");
	    		}
						JSObject jso = JSObject.getWindow(this);
						jso.call(this.callbackFunction, new Object[] {applicationId, "cancelled", null});
				} catch (Exception e) {
			    	e.printStackTrace();
		    	} 
	   }
	   
	   private void disableButtons(){
		   sign.setEnabled(false);
           cancel.setEnabled(false);
	   }
	   
	   private void enableButtons(){
		   sign.setEnabled(true);
           cancel.setEnabled(true);
	   }
	   
	   /**
	    * The sign branch runs synchronously on the event thread, so the buttons stay disabled for
	    * the whole signing call and are re-enabled once it returns.
	    */
	   public void actionPerformed(ActionEvent e) {
           if (e.getActionCommand()== "sign") {
        	   sign.setText("Signing...");
        	   disableButtons();
        	   signData();
        	   sign.setText("Sign");
        	   enableButtons();
           }
           if (e.getActionCommand()== "cancel") {
        	   sign.setText("Sign");
        	   disableButtons();
        	   cancelSigning();
        	   enableButtons();
            }
        }
}
