package com.xk72.proxy.http;

import com.xk72.proxy.ssl.SslCertificate;
import com.xk72.proxy.ssl.SslKeyPair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the identity used on a connection: key pair, certificate chain and the parsed certificate
 * details.
 */
public class CertificateInfo
{
    private List<String> subjectAltNames;
    private SslCertificate[] certificateChain;
    private SslKeyPair keyPair;
    private String fingerprint;
    private String commonName;
    private String issuer;
    private String serialNumber;

    /**
     * Copies only the alternative names, chain and key pair; fingerprint, common name, issuer and
     * serial number keep their current values. The list and array are new containers, so changes
     * to them don't reach the source, but the key pair and certificate objects are shared.
     */
    public void copyFrom(final CertificateInfo info)
    {
        subjectAltNames = info.subjectAltNames == null ? null : new ArrayList<String>(info.subjectAltNames);
        certificateChain = info.certificateChain == null ? null : (SslCertificate[]) info.certificateChain.clone();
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

    public SslCertificate[] getCertificateChain()
    {
        return certificateChain;
    }

    public void setCertificateChain(SslCertificate[] certificateChain)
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

    public SslKeyPair getKeyPair()
    {
        return keyPair;
    }

    public void setKeyPair(SslKeyPair keyPair)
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

    /**
     * Returns null when no key pair is set, so callers that print this must accept a null string.
     */
    @Override
    public String toString()
    {
        return keyPair == null ? null :
                (keyPair + " " + Arrays.toString(certificateChain));
    }
}
