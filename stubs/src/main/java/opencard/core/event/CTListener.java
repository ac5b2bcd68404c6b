// Stand-in for the OpenCard Framework's card terminal listener, which is not to be had.
package opencard.core.event;

import opencard.core.terminal.CardTerminalException;

public interface CTListener {

    void cardInserted(CardTerminalEvent event) throws CardTerminalException;

    void cardRemoved(CardTerminalEvent event) throws CardTerminalException;
}
