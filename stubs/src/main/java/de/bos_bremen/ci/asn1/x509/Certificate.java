// Stand-in for the middleware's X.509 certificate structure, which is not to be had; read with
// BouncyCastle's ASN.1 structure classes, so it also reads a certificate with a malformed extension.
package de.bos_bremen.ci.asn1.x509;

import de.bos_bremen.ci.asn1.ASN1;
import de.bos_bremen.ci.asn1.ParseException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public class Certificate {

    private final org.bouncycastle.asn1.x509.Certificate certificate;

    public Certificate(InputStream in) throws IOException, ParseException {
        try {
            certificate = org.bouncycastle.asn1.x509.Certificate.getInstance(ASN1.readFirst(in));
        } catch (RuntimeException ex) {
            throw new ParseException("no X.509 certificate: " + ex.getMessage());
        }
    }

    public static Certificate forX509(X509Certificate cert) throws CertificateEncodingException, ParseException {
        try {
            return new Certificate(new ByteArrayInputStream(cert.getEncoded()));
        } catch (IOException ex) {
            throw new ParseException(ex.getMessage());
        }
    }

    public Serial getSerialNumber() {
        return new Serial(certificate.getSerialNumber().getValue());
    }

    public Name getSubject() {
        return new Name(certificate.getSubject());
    }

    public static final class Serial {

        private final BigInteger value;

        private Serial(BigInteger value) {
            this.value = value;
        }

        public String getValueAsString() {
            return value.toString();
        }
    }

    public static final class Name {

        private final X500Name name;

        private Name(X500Name name) {
            this.name = name;
        }

        /**
         * The first common name; null when the name has none.
         */
        public String getCommonName() {
            RDN[] commonNames = name.getRDNs(BCStyle.CN);
            return commonNames.length == 0 ? null : IETFUtils.valueToString(commonNames[0].getFirst().getValue());
        }
    }
}
