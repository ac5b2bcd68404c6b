/*
 * Starts the listener with a card already in its reader, then deletes the card's properties file.
 * It checks that the caller is then handed a key store without aliases, and that the alias auth
 * was logged exactly once.
 */
package de.drariren.pcard;

import static de.drariren.pcard.TestSupport.await;
import static de.drariren.pcard.TestSupport.reader;
import static de.drariren.pcard.TestSupport.readers;
import static de.drariren.pcard.TestSupport.sample;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CardLeavesTest {

    @Test
    void aCardTakenOutLeavesTheKeyStore(@TempDir Path dir) throws Exception {
        Path reader = reader(readers(dir), "reader", null, sample("card.properties"));
        TestSupport.LogLines log = TestSupport.LogLines.capture();
        TestSupport.Caller caller = new TestSupport.Caller();
        new PCardListener(caller, null);
        await("the card's alias", () -> List.of("auth").equals(caller.lastAliases()));

        // Only card.properties goes, so the reader folder stays and just the card disappears.
        Files.delete(reader.resolve("card.properties"));
        await("the card to leave", () -> caller.lastAliases().isEmpty());
        assertEquals(1, log.count("auth"));
    }
}
