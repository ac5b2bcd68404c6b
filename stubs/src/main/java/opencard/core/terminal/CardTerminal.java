// Stand-in for the OpenCard Framework's card terminal, which is not to be had: a card reader with a
// name and an address that tells the ID of the card in a slot.
package opencard.core.terminal;

public abstract class CardTerminal {

    private final String name;
    private final String address;

    protected CardTerminal(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    /**
     * The ID (ATR) of the card in the slot; throws when the slot holds no card.
     */
    public abstract String getCardID(int slotID) throws CardTerminalException;
}
