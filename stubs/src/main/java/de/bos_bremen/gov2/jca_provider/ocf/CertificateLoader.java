// Stand-in for the middleware's certificate loader interface, which is not to be had: every
// certificate read from a card goes through it.
package de.bos_bremen.gov2.jca_provider.ocf;

import java.security.cert.Certificate;

public interface CertificateLoader {

    /**
     * Null when the bytes hold no certificate.
     */
    Certificate loadCertificate(byte[] bytes);
}
