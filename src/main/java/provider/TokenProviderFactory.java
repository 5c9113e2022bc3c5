package provider;

import provider.concreteproviders.AlladinETokenPro72;
import provider.concreteproviders.EPass;

/**
 * Utility class to retrieve a provider based on the token type
 */
public class TokenProviderFactory {

	/**
	 * A supporting concrete Token Provider inside the factory to get registered
	 * @param tokenType type of the token
	 * @return a token provider
	 */
	public static AbstractTokenProvider getProvider(TokenType tokenType) {
		
		// Token types without a case here return null, so callers must check the result.
		AbstractTokenProvider tokenProvider = null;
		// A null tokenType throws NullPointerException at the switch.
		switch (tokenType) {
		
			case E_PASS_2003:
				tokenProvider = new EPass();
				break;
			case ALLADIN_E_TOKEN_PRO_72:
				tokenProvider = new AlladinETokenPro72();
				break;
			default:
				break;
		}
		return tokenProvider;
	}
}
