/*
 * Holds identity details for a secured socket: a list of alternative names, a CipherSuite array, a
 * ProtocolVersion value and four strings, all set and read through plain accessors.
 * ConnectRemoteConnection stores one instance per connection and returns it from socketIdentity.
 * copyFrom duplicates part of another instance, and toString summarises the ProtocolVersion value
 * and the array.
 */
package com.xk72.proxy.http;

import com.xk72.proxy.ssl.CipherSuite;
import com.xk72.proxy.ssl.ProtocolVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CertificateInfo
{
    private List<String> subjectAltNames;
    private CipherSuite[] certificateChain;
    private ProtocolVersion keyPair;
    private String fingerprint;
    private String commonName;
    private String issuer;
    private String serialNumber;

    /**
     * Copies only subjectAltNames, certificateChain and keyPair, so fingerprint, commonName,
     * issuer and serialNumber keep their current values. The list and the array are copied, so
     * later changes to the source's containers don't show here, but the elements themselves are
     * shared; a null in the source stays null.
     */
    public void copyFrom(final CertificateInfo info)
    {
        subjectAltNames = info.subjectAltNames == null ? null : new ArrayList<String>(info.subjectAltNames);
        certificateChain = info.certificateChain == null ? null : (CipherSuite[]) info.certificateChain.clone();
        keyPair = info.keyPair;
    }

    public List<String> getSubjectAltNames()
    {
        return subjectAltNames;
    }

    public void setSubjectAltNames(List<String> subjectAltNames)
    {
        this.subjectAltNames = subjectAltNames;
    }

    public String getCommonName()
    {
        return commonName;
    }

    public void setCommonName(String commonName)
    {
        this.commonName = commonName;
    }

    public CipherSuite[] getCertificateChain()
    {
        return certificateChain;
    }

    public void setCertificateChain(CipherSuite[] certificateChain)
    {
        this.certificateChain = certificateChain;
    }

    public String getIssuer()
    {
        return issuer;
    }

    public void setIssuer(String issuer)
    {
        this.issuer = issuer;
    }

    public ProtocolVersion getKeyPair()
    {
        return keyPair;
    }

    public void setKeyPair(ProtocolVersion keyPair)
    {
        this.keyPair = keyPair;
    }

    public String getFingerprint()
    {
        return fingerprint;
    }

    public void setFingerprint(String fingerprint)
    {
        this.fingerprint = fingerprint;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber)
    {
        this.serialNumber = serialNumber;
    }

    @Override
    public String toString()
    {
        // Returns null, not a string, whenever keyPair is unset; otherwise it returns keyPair
        // followed by the array's elements, for example "X [A, B]".
        return keyPair == null ? null :
                (keyPair + " " + Arrays.toString(certificateChain));
    }
}
