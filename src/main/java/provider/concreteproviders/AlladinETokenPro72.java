/*
 * Token provider that fixes its instance name and native library file.
 */
package provider.concreteproviders;

import provider.AbstractTokenProvider;

public class AlladinETokenPro72 extends AbstractTokenProvider {

	public AlladinETokenPro72() {
		super("eToken","eTPKCS11.dll");
	}
	
	
}
