/*
 * Subclasses get their signing material from this constructor. It walks the key store's aliases
 * and takes the private key and certificate chain of the first key entry the enumeration yields,
 * then adds one online CRL client built from that chain. Subclasses implement signData, which
 * reads these protected fields. If reading the store throws, the exception is printed and any
 * field not yet set stays null (or crlList stays empty), so a subclass meets a null key or chain
 * rather than an error.
 */
package signer;

import com.itextpdf.text.pdf.security.CrlClient;
import com.itextpdf.text.pdf.security.CrlClientOnline;
import com.itextpdf.text.pdf.security.OcspClient;
import com.itextpdf.text.pdf.security.TSAClient;

import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

/**
 * Reads the signing key and certificate chain from the first key entry of a key store.
 */
public abstract class AbstractSigner {

	protected Provider provider = null;
	protected PrivateKey privKey = null;
	protected Certificate[] cert = null;
	// CRLs named by the distribution points of the chain's certificates
	protected Collection<CrlClient> crlList = new ArrayList<CrlClient>();
	// no OCSP responder or time-stamp server is used
	protected OcspClient ocspClient = null;
	protected TSAClient tsaClient = null;

	/**
	 * Signing uses the key store's own provider.
	 */
	public AbstractSigner(final KeyStore keystore, final char[] pin) {
		this(keystore, pin, keystore.getProvider());
	}

	public AbstractSigner(final KeyStore keystore, final char[] pin, final Provider provider) {
		this.provider = provider;
		try {
			Enumeration<String> aliases = keystore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				if (keystore.isKeyEntry(alias)) {
					// The PIN that opened the store is also passed as the key password. If there
					// are several key entries, only the first one enumerated is used.
					privKey = (PrivateKey) keystore.getKey(alias, pin);
					cert = keystore.getCertificateChain(alias);
					crlList.add(new CrlClientOnline(cert));
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public abstract byte[] signData(byte[] documentBytes, String reason, String location, String signatureFieldName, Float positionLeftX, Float positionLeftY, Float signatureBlockWidth, Float signatureBlockHeight, Boolean embedCRL) throws IOException;
}
