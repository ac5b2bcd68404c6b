// Stand-in for the OpenCard Framework's card terminal event, which is not to be had.
package opencard.core.event;

import opencard.core.terminal.CardTerminal;

public class CardTerminalEvent {

    private final CardTerminal cardTerminal;
    private final int slotID;

    public CardTerminalEvent(CardTerminal cardTerminal, int slotID) {
        this.cardTerminal = cardTerminal;
        this.slotID = slotID;
    }

    public CardTerminal getCardTerminal() {
        return cardTerminal;
    }

    public int getSlotID() {
        return slotID;
    }
}
