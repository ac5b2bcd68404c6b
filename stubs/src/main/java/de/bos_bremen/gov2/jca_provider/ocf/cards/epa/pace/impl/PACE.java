// Stand-in for the middleware's PACE constants, which are not to be had.
package de.bos_bremen.gov2.jca_provider.ocf.cards.epa.pace.impl;

public final class PACE {

    /**
     * The password reference of the CAN (BSI TR-03110).
     */
    public static final int USE_CAN_KEY = 2;

    private PACE() {
    }
}
