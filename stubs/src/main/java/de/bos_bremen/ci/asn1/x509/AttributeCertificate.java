// Stand-in for the middleware's attribute certificate (RFC 5755), which is not to be had; the parsing
// is BouncyCastle's.
package de.bos_bremen.ci.asn1.x509;

import de.bos_bremen.ci.asn1.ASN1;
import de.bos_bremen.ci.asn1.ParseException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.bouncycastle.asn1.ASN1Primitive;

public class AttributeCertificate {

    private final byte[] encoded;

    /**
     * Reads the attribute certificate at the start of the bytes; what follows it is not read.
     */
    public AttributeCertificate(byte[] bytes) throws IOException, ParseException {
        ASN1Primitive object = ASN1.readFirst(new ByteArrayInputStream(bytes));
        try {
            org.bouncycastle.asn1.x509.AttributeCertificate.getInstance(object);
        } catch (RuntimeException ex) {
            throw new ParseException("no attribute certificate: " + ex.getMessage());
        }
        encoded = object.getEncoded();
    }

    public byte[] getEncoded() {
        return encoded.clone();
    }
}
