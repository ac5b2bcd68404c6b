// Stand-in for the smart card middleware's JCA provider "OCF", which is not to be had: it offers the
// read-only KeyStore "OCF" over the stand-in's card readers and BouncyCastle's PSS and OAEP parameters.
package de.bos_bremen.gov2.jca_provider;

import de.bos_bremen.gov2.jca_provider.ocf.CardTerminalManager;

import java.security.Provider;

public final class OCFProvider extends Provider {

    private static final String VERSION = "1.0";

    public OCFProvider() {
        super("OCF", VERSION, "stand-in for the smart card middleware's provider");
        put("KeyStore.OCF", OCFKeyStoreSpi.class.getName());
        put("AlgorithmParameters.RSASSA-PSS", "org.bouncycastle.jcajce.provider.asymmetric.rsa.AlgorithmParametersSpi$PSS");
        put("AlgorithmParameters.OAEP", "org.bouncycastle.jcajce.provider.asymmetric.rsa.AlgorithmParametersSpi$OAEP");
    }

    public static String getVersionString() {
        return VERSION;
    }

    public static final class Settings {

        private static final Settings INSTANCE = new Settings();

        private Settings() {
        }

        public static Settings getInstance() {
            return INSTANCE;
        }

        /**
         * The class that makes the card services of the cards found.
         */
        public String getCardServiceFactory() {
            return CardTerminalManager.class.getName();
        }
    }
}
