// Stand-in for the middleware's ASN.1 parse exception, which is not to be had.
package de.bos_bremen.ci.asn1;

public class ParseException extends Exception {

    public ParseException(String message) {
        super(message);
    }
}
