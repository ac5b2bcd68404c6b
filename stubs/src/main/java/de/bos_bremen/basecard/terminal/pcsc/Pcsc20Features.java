// Stand-in for the middleware's PC/SC 2.0 reader features, which are not to be had.
package de.bos_bremen.basecard.terminal.pcsc;

public class Pcsc20Features {

    private final PaceCapabilities paceCapabilities;

    public Pcsc20Features(PaceCapabilities paceCapabilities) {
        this.paceCapabilities = paceCapabilities;
    }

    public PaceCapabilities getPaceCapabilities() {
        return paceCapabilities;
    }
}
