// Stand-in for the middleware's ASN.1 element, which is not to be had; the parsing is BouncyCastle's.
package de.bos_bremen.common.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;

public class ASN1 {

    private final byte[] encoded;
    private final ASN1Encodable[] children;

    /**
     * Reads the ASN.1 object at the start of the bytes; what follows it is not read.
     */
    public ASN1(byte[] bytes) throws IOException {
        this(de.bos_bremen.ci.asn1.ASN1.readFirst(new ByteArrayInputStream(bytes)));
    }

    private ASN1(ASN1Primitive object) throws IOException {
        encoded = object.getEncoded();
        if (object instanceof ASN1Sequence) {
            children = ((ASN1Sequence) object).toArray();
        } else if (object instanceof ASN1Set) {
            children = ((ASN1Set) object).toArray();
        } else {
            children = new ASN1Encodable[0];
        }
    }

    /**
     * The tag number of the element, read from its identifier octets.
     */
    public Integer getDTag() {
        int tag = encoded[0] & 0x1F;
        if (tag == 0x1F) {
            tag = 0;
            int i = 1;
            do {
                tag = (tag << 7) | (encoded[i] & 0x7F);
            } while ((encoded[i++] & 0x80) != 0);
        }
        return tag;
    }

    public int getChildElementCount() {
        return children.length;
    }

    public List<ASN1> getChildElementList() throws IOException {
        List<ASN1> list = new ArrayList<>();
        for (ASN1Encodable child : children) {
            list.add(new ASN1(child.toASN1Primitive()));
        }
        return list;
    }

    public byte[] getEncoded() {
        return encoded.clone();
    }
}
