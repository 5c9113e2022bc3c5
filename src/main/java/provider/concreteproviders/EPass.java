/*
 * Token provider that fixes its instance name and native library file.
 */
package provider.concreteproviders;

import provider.AbstractTokenProvider;

public class EPass extends AbstractTokenProvider {
	
	public EPass() {
		super("ePass2003","eps2003csp11.dll");
	}
}
