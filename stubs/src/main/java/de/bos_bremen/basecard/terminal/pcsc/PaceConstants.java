// Stand-in for the middleware's PACE constants, which are not to be had.
package de.bos_bremen.basecard.terminal.pcsc;

public final class PaceConstants {

    private PaceConstants() {
    }

    /**
     * What a PC/SC reader can do with PACE; a reader with ESIGN is a comfort reader.
     */
    public enum PaceCapabilityEnum {
        PACE,
        EID,
        ESIGN,
        DESTROY_CHANNEL
    }
}
