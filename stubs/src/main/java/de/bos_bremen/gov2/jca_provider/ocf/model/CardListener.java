// Stand-in for the middleware's card listener, which is not to be had.
package de.bos_bremen.gov2.jca_provider.ocf.model;

public interface CardListener {

    void processEvent(CardEvent event);
}
