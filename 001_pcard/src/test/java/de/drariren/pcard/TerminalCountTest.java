/*
 * Moves the only reader's folder out of the watched readers folder and back again. It checks,
 * through captured log lines and the recording caller, that the listener logs the terminal count
 * falling to zero, hands the caller a key store once, logs a restart, and logs the reader as
 * connected a second time.
 */
package de.drariren.pcard;

import static de.drariren.pcard.TestSupport.await;
import static de.drariren.pcard.TestSupport.reader;
import static de.drariren.pcard.TestSupport.readers;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TerminalCountTest {

    @Test
    void lastReaderGoneRestartsTheProviderAndAReturningReaderIsFoundAgain(@TempDir Path dir) throws Exception {
        // The property is set before the listener is constructed, so it is already in place when
        // the listener starts.
        System.setProperty(PCardListener.HANDLE_DRARIREN_CARD_READER_BUG_ACTIVE, "true");
        Path reader = reader(readers(dir), "reader", null, null);
        TestSupport.LogLines log = TestSupport.LogLines.capture();
        TestSupport.Caller caller = new TestSupport.Caller();
        new PCardListener(caller, null);
        String connected = "Card terminal connected. Card Terminal Count: 1";
        await("the reader", () -> log.count(connected) == 1);

        // Moving the folder, rather than deleting it, keeps its certificate files, so moving it
        // back restores the same reader.
        Path aside = Files.move(reader, dir.resolve("aside"));
        await("the reader to go", () -> log.count("Card terminal disconnected. Card Terminal Count: 0") == 1);
        await("the aliases again", () -> caller.calls() == 1);
        await("the restart", () -> log.count("MCard restarted.") == 1);

        Files.move(aside, reader);
        await("the reader again", () -> log.count(connected) == 2);
    }
}
