// Stand-in for the middleware's signature terminal constants, which are not to be had.
package de.bos_bremen.common.asn1.cvc;

public final class SignatureTerminals {

    /**
     * id-ST, the role of a signature terminal (BSI TR-03110).
     */
    public static final String OID_SIGNATURE_TERMINAL = "0.4.0.127.0.7.3.1.2.3";

    private SignatureTerminals() {
    }
}
