// Stand-in for the middleware's certificate holder authorization template (CHAT), which is not to be
// had; the encoding is BouncyCastle's.
package de.bos_bremen.common.asn1.cvc;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.util.encoders.Hex;

public final class CertificateHolderAuthorizationTemplate {

    private final byte[] encoded;

    private CertificateHolderAuthorizationTemplate(byte[] encoded) {
        this.encoded = encoded;
    }

    /**
     * The CHAT 7F4C { OID of the terminal type, 53 { the relative authorization } }.
     */
    public static CertificateHolderAuthorizationTemplate createFromOIDAndChatMatrix(String oid, byte[] chatMatrix)
            throws IOException {
        ASN1EncodableVector elements = new ASN1EncodableVector();
        elements.add(new ASN1ObjectIdentifier(oid));
        elements.add(new DERTaggedObject(false, BERTags.APPLICATION, 0x13, new DEROctetString(chatMatrix)));
        return new CertificateHolderAuthorizationTemplate(
                new DERTaggedObject(false, BERTags.APPLICATION, 0x4C, new DERSequence(elements)).getEncoded());
    }

    @Override
    public String toString() {
        return "CHAT " + Hex.toHexString(encoded);
    }
}
