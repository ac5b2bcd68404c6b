// Stand-in for the middleware's card key model, which is not to be had: a key on a card, with the
// certificate chain read for it.
package de.bos_bremen.gov2.jca_provider.ocf.model;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

public class CardKey {

    private final String alias;
    private final int typeValue;
    private final Certificate[] chain;

    /**
     * The chain, its own certificate first, is null while the certificate can't be read.
     */
    public CardKey(String alias, int typeValue, Certificate[] chain) {
        this.alias = alias;
        this.typeValue = typeValue;
        this.chain = chain;
    }

    public String getAlias() {
        return alias;
    }

    public int getTypeValue() {
        return typeValue;
    }

    public Certificate[] getChain() {
        return chain == null ? null : chain.clone();
    }

    public Info getInfo() {
        return new Info();
    }

    public final class Info {

        private Info() {
        }

        /**
         * Null while the key's certificate can't be read, or when it is no X.509 certificate.
         */
        public X509Certificate getX509Certificate() {
            return chain != null && chain[0] instanceof X509Certificate ? (X509Certificate) chain[0] : null;
        }
    }

    public enum CardKeyTypeEnum {
        QUALIFIED_SIGNATURE(0x02);

        private final int typeValue;

        CardKeyTypeEnum(int typeValue) {
            this.typeValue = typeValue;
        }

        public int getTypeValue() {
            return typeValue;
        }
    }
}
