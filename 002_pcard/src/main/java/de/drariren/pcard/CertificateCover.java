package de.drariren.pcard;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * A certificate over encoded bytes that parse as ASN.1 but that no X.509 certificate factory accepts;
 * it gives the bytes back as they are, and it can't be verified.
 */
public class CertificateCover extends Certificate {

    private final byte[] encoded;

    public CertificateCover(byte[] encoded) {
        this("ASN.1", encoded);
    }

    protected CertificateCover(String type, byte[] encoded) {
        super(type);
        this.encoded = encoded.clone();
    }

    @Override
    public byte[] getEncoded() {
        return encoded.clone();
    }

    @Override
    public void verify(PublicKey key) throws CertificateException {
        throw new CertificateException("a " + getType() + " certificate cover can't be verified");
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws CertificateException {
        verify(key);
    }

    /**
     * Null: the cover reads no public key from the bytes.
     */
    @Override
    public PublicKey getPublicKey() {
        return null;
    }

    @Override
    public String toString() {
        return getType() + " certificate cover of " + encoded.length + " bytes";
    }
}
