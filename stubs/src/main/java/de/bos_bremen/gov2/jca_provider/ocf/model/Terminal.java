// Stand-in for the middleware's terminal model, which is not to be had.
package de.bos_bremen.gov2.jca_provider.ocf.model;

import opencard.core.terminal.CardTerminal;

public class Terminal {

    private final CardTerminal cardTerminal;

    public Terminal(CardTerminal cardTerminal) {
        this.cardTerminal = cardTerminal;
    }

    public CardTerminal getCardTerminal() {
        return cardTerminal;
    }
}
