// Stand-in for the middleware's ASN.1 object and its factory, which are not to be had; the parsing is
// BouncyCastle's.
package de.bos_bremen.ci.asn1;

import de.bos_bremen.ci.Run;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;

public class ASN1 {

    private final ASN1Primitive object;

    private ASN1(ASN1Primitive object) {
        this.object = object;
    }

    /**
     * Reads the ASN.1 object at the start of the stream; IOException when there is none.
     */
    public static ASN1Primitive readFirst(InputStream in) throws IOException {
        ASN1Primitive object = new ASN1InputStream(in).readObject();
        if (object == null) {
            throw new IOException("no ASN.1 object");
        }
        return object;
    }

    @Override
    public String toString() {
        return object.toString();
    }

    public static final class Factory {

        private Factory() {
        }

        /**
         * Reads the run's bytes as exactly one ASN.1 object with nothing left over.
         */
        public static ASN1 generate(Run run) throws ParseException {
            try {
                ASN1Primitive object = ASN1Primitive.fromByteArray(run.getBytes());
                if (object == null) {
                    throw new ParseException("no ASN.1 object");
                }
                return new ASN1(object);
            } catch (IOException | RuntimeException ex) {
                throw new ParseException(ex.getMessage());
            }
        }
    }
}
