// Stand-in for the middleware's card service, which is not to be had.
package de.bos_bremen.gov2.jca_provider.ocf.cards;

import de.bos_bremen.gov2.jca_provider.ocf.SecureCard;

public class GovCS {

    /**
     * The card service of a card that can allocate a secure (PACE) context: the stand-in has no card
     * to talk to, so allocating succeeds whenever a parameter is given.
     */
    public static class Secure extends GovCS implements SecureCard {

        private volatile SecurityProtocol securityProtocol;

        @Override
        public SecurityProtocol getSecurityProtocol() {
            return securityProtocol;
        }

        @Override
        public SecurityProtocolResult<Void> allocateSecureContext(SecurityProtocol protocol,
                SecurityProtocolParameter parameter) {
            if (parameter == null) {
                return new SecurityProtocolResult<>(false);
            }
            securityProtocol = protocol;
            return new SecurityProtocolResult<>(true);
        }
    }
}
