// Stand-in for the middleware's terminal listener, which is not to be had.
package de.bos_bremen.gov2.jca_provider.ocf.model;

public interface TerminalListener {

    void processEvent(TerminalEvent event);
}
