// Stand-in for the middleware's secure card service interface, which is not to be had.
package de.bos_bremen.gov2.jca_provider.ocf;

public interface SecureCard {

    /**
     * The protocol of the secure context allocated; null while there is none.
     */
    SecurityProtocol getSecurityProtocol();

    SecurityProtocolResult<Void> allocateSecureContext(SecurityProtocol protocol, SecurityProtocolParameter parameter);

    enum SecurityProtocol {
        EAC2_PACE,
        EAC2_PACEPLUS
    }

    interface SecurityProtocolParameter {
    }

    final class SecurityProtocolResult<T> {

        private final boolean allocated;

        public SecurityProtocolResult(boolean allocated) {
            this.allocated = allocated;
        }

        public boolean isSecurityProtocolSuccessfulAllocated() {
            return allocated;
        }
    }
}
