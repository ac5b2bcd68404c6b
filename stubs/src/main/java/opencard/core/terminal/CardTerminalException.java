// Stand-in for the OpenCard Framework's card terminal exception, which is not to be had.
package opencard.core.terminal;

public class CardTerminalException extends Exception {

    public CardTerminalException(String message) {
        super(message);
    }
}
