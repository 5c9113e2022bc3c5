package provider;

/**
 * Standard fields that have to available in a provider to be able to use the library
 *
 */
public abstract class AbstractTokenProvider {

	protected String instanceName = null;
	protected String nativeLibraryName = null;
	
	/**
	 * Both values are stored exactly as passed, with no checks, so either may be null.
	 */
	public AbstractTokenProvider(String instanceName, String nativeLibraryName) {

		this.instanceName = instanceName;
		this.nativeLibraryName = nativeLibraryName;
	}
	
	public String getInstanceName() {
		return this.instanceName;
	}
	
	public String getNativeLibraryName() {
		return nativeLibraryName;
	}
}
