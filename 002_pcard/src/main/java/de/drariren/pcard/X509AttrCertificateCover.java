package de.drariren.pcard;

import de.bos_bremen.ci.asn1.x509.AttributeCertificate;

/**
 * A certificate over an X.509 attribute certificate; it gives the attribute certificate's encoding.
 */
public class X509AttrCertificateCover extends CertificateCover {

    public X509AttrCertificateCover(AttributeCertificate attributeCertificate) {
        super("X.509 attribute", attributeCertificate.getEncoded());
    }
}
