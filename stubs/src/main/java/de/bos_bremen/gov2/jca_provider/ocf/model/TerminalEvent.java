// Stand-in for the middleware's terminal event, which is not to be had.
package de.bos_bremen.gov2.jca_provider.ocf.model;

public class TerminalEvent {

    public static final int CONNECTED = 0;
    public static final int DISCONNECTED = 1;

    private final int type;

    public TerminalEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
