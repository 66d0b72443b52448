/*
 * Value object that pairs enabled protocol names with optional enabled cipher names. It compares
 * by array contents, so two instances built from equal arrays act as the same key in a hash set.
 */
package com.xk72.proxy.ssl;

import java.util.Arrays;

class SSLParameterSet {

	private String[] enabledProtocols;
	private String[] enabledCiphers;
	
	public SSLParameterSet(String[] enabledProtocols) {
		// Ciphers stay null. toString then leaves them out, and equals matches them only against
		// another null.
		this(enabledProtocols, null);
	}

	public SSLParameterSet(String[] enabledProtocols, String[] enabledCiphers) {
		this.enabledProtocols = enabledProtocols;
		this.enabledCiphers = enabledCiphers;
	}

	public String[] getEnabledProtocols() {
		return enabledProtocols;
	}

	public String[] getEnabledCiphers() {
		return enabledCiphers;
	}

	@Override
	public String toString() {
		// Gives output like "enabledProtocols = [TLSv1.2]", adding ", enabledCiphers = [...]" when
		// ciphers are set, and an empty string when both are null.
		StringBuilder sb = new StringBuilder();
		
		if (enabledProtocols != null) {
			sb.append("enabledProtocols = ");
			sb.append(Arrays.toString(enabledProtocols));
		}
		
		if (enabledCiphers != null) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append("enabledCiphers = ");
			sb.append(Arrays.toString(enabledCiphers));
		}

		return sb.toString();
	}
	
    @Override
    public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Arrays.hashCode returns 0 for null, consistent with the Arrays.equals checks below,
            // so equal sets hash alike.
            result = prime * result + Arrays.hashCode(enabledProtocols);
            result = prime * result + Arrays.hashCode(enabledCiphers);
            return result;
    }

    @Override
    public boolean equals(Object obj) {
            if (this == obj)
                    return true;
            if (obj == null)
                    return false;
            // Requires an exact class match, so a subclass instance never equals a plain set.
            if (getClass() != obj.getClass())
                    return false;
            SSLParameterSet other = (SSLParameterSet) obj;
            if (!Arrays.equals(enabledProtocols, other.enabledProtocols))
                    return false;
            if (!Arrays.equals(enabledCiphers, other.enabledCiphers))
                    return false;
            return true;
    }
	
}
