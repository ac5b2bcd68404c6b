/*
 * Calls Helper.initCryptoProvider twice, then checks that GovSecureRandom stands first among the
 * providers and appears exactly once. It also checks that a plain new SecureRandom comes from
 * GovSecureRandom, and that two 32-byte draws differ from each other and from all zeros.
 */
package de.drariren.pcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.drariren.jce.provider.random.GovSecureRandomProvider;

import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class GovSecureRandomProviderTest {

    @Test
    void newSecureRandomComesFromTheGovProviderAndIsRandom() {
        Helper.initCryptoProvider();
        // The second call must neither add a second copy of the provider nor move it from first
        // place.
        Helper.initCryptoProvider();
        assertEquals(GovSecureRandomProvider.PROVIDER_NAME, Security.getProviders()[0].getName());
        assertEquals(1, Arrays.stream(Security.getProviders())
                .filter(p -> p.getName().equals(GovSecureRandomProvider.PROVIDER_NAME)).count());
        SecureRandom random = new SecureRandom();
        assertEquals(GovSecureRandomProvider.PROVIDER_NAME, random.getProvider().getName());
        byte[] first = new byte[32];
        byte[] second = new byte[32];
        random.nextBytes(first);
        random.nextBytes(second);
        assertFalse(Arrays.equals(first, second));
        assertFalse(Arrays.equals(new byte[32], first));
    }
}
