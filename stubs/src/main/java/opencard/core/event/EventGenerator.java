// Stand-in for the OpenCard Framework's event generator, which is not to be had: hands the card
// insertions and removals that the stand-in's card readers report to the registered listeners.
package opencard.core.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class EventGenerator {

    private static final Logger LOG = Logger.getLogger(EventGenerator.class.getName());
    private static final EventGenerator GENERATOR = new EventGenerator();

    private final List<CTListener> listeners = new CopyOnWriteArrayList<>();

    private EventGenerator() {
    }

    public static EventGenerator getGenerator() {
        return GENERATOR;
    }

    public void addCTListener(CTListener listener) {
        listeners.add(listener);
    }

    /**
     * A listener that throws is logged; the others still get the event.
     */
    public void fireCardInserted(CardTerminalEvent event) {
        fire(event, true);
    }

    public void fireCardRemoved(CardTerminalEvent event) {
        fire(event, false);
    }

    private void fire(CardTerminalEvent event, boolean inserted) {
        for (CTListener listener : listeners) {
            try {
                if (inserted) {
                    listener.cardInserted(event);
                } else {
                    listener.cardRemoved(event);
                }
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "card terminal listener failed", ex);
            }
        }
    }
}
