package de.drariren.jce.provider.random;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * Offers one SecureRandom, the first this provider registers, so that {@code new SecureRandom()}
 * comes from it once the provider stands first. Its randomness comes from the platform's DRBG of the
 * SUN provider, asked for by name, so never from this provider again.
 */
public final class GovSecureRandomProvider extends Provider {

    public static final String PROVIDER_NAME = "GovSecureRandom";

    public GovSecureRandomProvider() {
        super(PROVIDER_NAME, "1.0", "SecureRandom from the platform's DRBG");
        put("SecureRandom." + PROVIDER_NAME, GovSecureRandomSpi.class.getName());
    }

    public static final class GovSecureRandomSpi extends SecureRandomSpi {

        private final SecureRandom source;

        public GovSecureRandomSpi() throws NoSuchAlgorithmException, NoSuchProviderException {
            source = SecureRandom.getInstance("DRBG", "SUN");
        }

        @Override
        protected void engineSetSeed(byte[] seed) {
            source.setSeed(seed);
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            source.nextBytes(bytes);
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            return source.generateSeed(numBytes);
        }
    }
}
