// Stand-in for the middleware's card event, which is not to be had: a card arrived, left or changed.
package de.bos_bremen.gov2.jca_provider.ocf.model;

public class CardEvent {

    private final Card card;

    public CardEvent(Card card) {
        this.card = card;
    }

    public Card getCard() {
        return card;
    }
}
