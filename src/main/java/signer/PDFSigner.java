/*
 * Signs a PDF held in memory and returns the signed copy as bytes, using the key, certificate and
 * revocation and timestamp clients inherited from the signer base class. The visible signature box
 * is placed by a named destination matching the field name when the document has one, otherwise by
 * the caller's coordinates or built-in defaults. A detached CMS signature with SHA-256 is then
 * written in append mode. The CRL list is embedded only on request.
 */
package signer;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.SimpleNamedDestination;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.ExternalDigest;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.MakeSignature.CryptoStandard;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.Provider;

public class PDFSigner extends AbstractSigner {

	public PDFSigner(final KeyStore keystore, final char[] pin) {
		super(keystore, pin);
	}

	public PDFSigner(final KeyStore keystore, final char[] pin, final Provider provider) {
		super(keystore, pin, provider);
	}
	
	@Override
	public byte[] signData(final byte[] documentBytes, final String reason, final String location, final String signatureFieldName, final Float positionLeftX, final Float positionLeftY, final Float signatureBlockWidth, final Float signatureBlockHeight, final Boolean embedCRL) throws IOException {
		
		final String digestAlgorithm = "SHA-256";
		// The key is used through this provider's name, so the signing runs inside that provider
		// rather than a default one.
		final String providerName = this.provider.getName();
		final CryptoStandard subfilter = CryptoStandard.CMS;
		// Zero lets iText estimate how much space to reserve for the signature.
		final int estimatedSize = 0;
        final PdfReader reader = new PdfReader(documentBytes);		
       
        Float leftX = 36F;
        Float leftY = 748f;
        Float signatureWidth = 150f;
        Float signatureHeight = 50f;        
        Integer signaturePage = null;
        
        // Destination value format: "<page> /XYZ <x> <y> ..."
        final String signatureFieldDetails = SimpleNamedDestination.getNamedDestination(reader, false).get(signatureFieldName);
        if (signatureFieldDetails != null) {
        	final String[] parts = signatureFieldDetails.split(" ");
        	// A destination such as "2 /XYZ 100 200 0" gives page 2, x 100 and y 200; the caller's
        	// X and Y are then ignored.
        	signaturePage = Integer.parseInt(parts[0]);
        	leftX = Float.parseFloat(parts[2]);
        	leftY = Float.parseFloat(parts[3]);
        } else {
        	
        	if (positionLeftX != null ) {
        		leftX = positionLeftX;
        	}
            if (positionLeftY != null ) {
            	leftY = positionLeftY;
            }        	
        }
        
        // Width and height overrides apply whether or not a destination was found.
        if (signatureBlockWidth != null ) {
    	    signatureWidth = signatureBlockWidth;
        }
        if (signatureBlockHeight != null ) {
    	    signatureHeight = signatureBlockHeight;
        }
        
        int numberOfPages = reader.getNumberOfPages();
        // Without a destination the last page is signed, so a five-page document is signed on page
        // 5.
        if (signaturePage ==  null) {
           	signaturePage = numberOfPages;
        }
        
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		try {
            // '\0' keeps the PDF version of the input document; appending keeps earlier signatures valid.
            final PdfStamper stamper = PdfStamper.createSignature(reader, bos, '\0', null, true);
            final PdfSignatureAppearance appearance = stamper.getSignatureAppearance();

            // Set Appearance
            appearance.setReason(reason);
            appearance.setLocation(location);
            // The box runs from the lower-left corner by width and height; the defaults give
            // 36,748 to 186,798.
            appearance.setVisibleSignature(new Rectangle(leftX, leftY, leftX + signatureWidth, leftY + signatureHeight), signaturePage, signatureFieldName);
            
            // Creating the signature
            final ExternalSignature pks = new PrivateKeySignature(this.privKey, digestAlgorithm, providerName);
            final ExternalDigest digest = new BouncyCastleDigest();
            
            System.out.println("********embedCRL - "+embedCRL);
            // A null flag counts as false, so no CRLs are embedded.
            if( embedCRL!=null && embedCRL) {
	            // Sign the document using the detached mode, CMS or CAdES equivalent, this revelently can be CMS or CADES signature
	            MakeSignature.signDetached(appearance, digest, pks, this.cert, this.crlList, this.ocspClient, this.tsaClient, estimatedSize, 
	            		                    subfilter);            
            } else {
	            MakeSignature.signDetached(appearance, digest, pks, this.cert, null, this.ocspClient, this.tsaClient, estimatedSize, 
	            		  	               subfilter);                        	
            }
        } catch (Exception exception) {
        	exception.printStackTrace();
        	// The original cause is only printed, and callers receive a generic message.
        	throw new IOException("Signing failed");
        }
    
        // The bytes hold the input document plus the appended signed revision.
        return bos.toByteArray();
	}
}
