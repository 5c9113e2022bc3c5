package provider;

/**
 * The supported tokens; the type string is the token's instance name, which the applet's
 * tokenType parameter names.
 */
public enum TokenType {

	E_PASS_2003("ePass2003"),
	ALLADIN_E_TOKEN_PRO_72("eToken");

	private String type = null;

	TokenType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
