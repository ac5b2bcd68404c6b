// Stand-in for the middleware's card model, which is not to be had: a card in a reader with its
// card service and its keys.
package de.bos_bremen.gov2.jca_provider.ocf.model;

import de.bos_bremen.common.Filter;
import de.bos_bremen.gov2.jca_provider.ocf.cards.GovCS;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Card {

    private final Terminal terminal;
    private final CardTypeEnum type;
    private final GovCS cardService;
    private volatile List<CardKey> keys = List.of();

    public Card(Terminal terminal, CardTypeEnum type, GovCS cardService) {
        this.terminal = terminal;
        this.type = type;
        this.cardService = cardService;
    }

    public Terminal getTerminal() {
        return terminal;
    }

    public GovCS getCardService() {
        return cardService;
    }

    public int getTypeValue() {
        return type.getTypeValue();
    }

    public List<CardKey> getKeys() {
        return keys;
    }

    public void setKeys(List<CardKey> keys) {
        this.keys = List.copyOf(keys);
    }

    /**
     * The first keys, at most max, that the filter accepts.
     */
    public Collection<CardKey> getKeyCollection(Filter<CardKey> filter, int max) {
        List<CardKey> result = new ArrayList<>();
        for (CardKey key : keys) {
            if (result.size() < max && filter.accept(key)) {
                result.add(key);
            }
        }
        return result;
    }

    public enum CardTypeEnum {
        UNKNOWN(0),
        NPA(1),
        TCOS30_SC20M_RFID(2),
        TCOS30_SC20_RFID(3);

        private final int typeValue;

        CardTypeEnum(int typeValue) {
            this.typeValue = typeValue;
        }

        public int getTypeValue() {
            return typeValue;
        }
    }
}
