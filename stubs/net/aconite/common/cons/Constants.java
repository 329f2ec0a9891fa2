/* Stand-in for the maker's common constants (not available): names of the platform data elements that carry bureau key-encryption keys. */
package net.aconite.common.cons;

public class Constants
{
	/**
	 * Platform data names holding bureau keys, each "&lt;DGI list&gt;,&lt;keyId&gt;" or
	 * "&lt;DGI list&gt;,&lt;parent&gt;,&lt;algorithm&gt;,&lt;keyType&gt;,&lt;wrapped key&gt;".
	 * A child key must come after its parent.
	 */
	public static final String[] ENCRYPTION_KEY_NAMES = { "EncryptionKey1", "EncryptionKey2", "EncryptionKey3", "EncryptionKey4" };
}
