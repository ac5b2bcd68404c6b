// Stand-in for the middleware's card object registry, which is not to be had: hands the card and
// terminal events of the stand-in's card readers to the registered listeners.
package de.bos_bremen.gov2.jca_provider.ocf.model.impl;

import de.bos_bremen.gov2.jca_provider.ocf.model.CardEvent;
import de.bos_bremen.gov2.jca_provider.ocf.model.CardListener;
import de.bos_bremen.gov2.jca_provider.ocf.model.TerminalEvent;
import de.bos_bremen.gov2.jca_provider.ocf.model.TerminalListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class CardObjectRegistryImpl {

    private static final Logger LOG = Logger.getLogger(CardObjectRegistryImpl.class.getName());
    private static final CardObjectRegistryImpl INSTANCE = new CardObjectRegistryImpl();

    private final List<CardListener> cardListeners = new CopyOnWriteArrayList<>();
    private final List<TerminalListener> terminalListeners = new CopyOnWriteArrayList<>();

    private CardObjectRegistryImpl() {
    }

    public static CardObjectRegistryImpl getInstance() {
        return INSTANCE;
    }

    public void addCardListener(CardListener listener) {
        cardListeners.add(listener);
    }

    public void addTerminalListener(TerminalListener listener) {
        terminalListeners.add(listener);
    }

    public void fireCardEvent(CardEvent event) {
        fire(cardListeners, listener -> listener.processEvent(event));
    }

    public void fireTerminalEvent(TerminalEvent event) {
        fire(terminalListeners, listener -> listener.processEvent(event));
    }

    /**
     * A listener that throws is logged; the others still get the event.
     */
    private static <L> void fire(List<L> listeners, Consumer<L> call) {
        for (L listener : listeners) {
            try {
                call.accept(listener);
            } catch (RuntimeException ex) {
                LOG.log(Level.WARNING, "listener failed", ex);
            }
        }
    }
}
