/*
 * Describes one client certificate setting: a display name, the moment it was added, and where its
 * key material is kept, either a file alias or an alias inside the certificate store. The XStream
 * alias makes it serialise as a "certificate" element. Equality and hashing take in all four
 * fields, so two settings are equal only when each field is equal, or null in both.
 */
package com.xk72.charles.ssl;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.util.MemberAnnotation;
import com.xk72.util.TypeAnnotation;

import java.io.Serializable;
import java.util.Date;

@XStreamAlias("certificate")
@MemberAnnotation
@TypeAnnotation
public class CertificateConfiguration implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private Date added;
	private String fileAlias;
	private String storeAlias;

	public CertificateConfiguration() {
	}

	/**
	 * Stamps the added time with the current moment and leaves the store alias null, so a loader
	 * that prefers a non-blank store alias will read this certificate through its file alias.
	 */
	public CertificateConfiguration(String name, String fileAlias) {
		this.name = name;
		this.added = new Date();
		this.fileAlias = fileAlias;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getAdded() {
		return added;
	}

	public void setAdded(Date added) {
		this.added = added;
	}

	public String getFileAlias() {
		return fileAlias;
	}

	public void setFileAlias(String fileAlias) {
		this.fileAlias = fileAlias;
	}

	public String getStoreAlias() {
		return storeAlias;
	}

	public void setStoreAlias(String storeAlias) {
		this.storeAlias = storeAlias;
	}

	@Override
	public int hashCode() {
		// Each field is folded into a running total that is multiplied by 31 at each step, with
		// null fields counting as 0. The fields are the same four that equals compares.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((added == null) ? 0 : added.hashCode());
		result = prime * result + ((fileAlias == null) ? 0 : fileAlias.hashCode());
		result = prime * result + ((storeAlias == null) ? 0 : storeAlias.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CertificateConfiguration other = (CertificateConfiguration) obj;
		if (added == null) {
			if (other.added != null)
				return false;
		} else if (!added.equals(other.added))
			return false;
		if (fileAlias == null) {
			if (other.fileAlias != null)
				return false;
		} else if (!fileAlias.equals(other.fileAlias))
			return false;
		if (storeAlias == null) {
			if (other.storeAlias != null)
				return false;
		} else if (!storeAlias.equals(other.storeAlias))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}
}
