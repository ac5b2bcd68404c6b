/*
 * Starts the listener and only then puts a sample reader with a sample card into the readers
 * folder. It checks that the caller is handed a key store whose only alias is auth, and that auth
 * has a three-certificate chain from the sample authentication certificate to the sample root. It
 * also checks that the given hex line is logged exactly once.
 */
package de.drariren.pcard;

import static de.drariren.pcard.TestSupport.await;
import static de.drariren.pcard.TestSupport.reader;
import static de.drariren.pcard.TestSupport.readers;
import static de.drariren.pcard.TestSupport.sample;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CardArrivesTest {

    @Test
    void callerIsHandedTheKeyStoreWithTheCardsAliasesAndChains(@TempDir Path dir) throws Exception {
        Path readers = readers(dir);
        TestSupport.LogLines log = TestSupport.LogLines.capture();
        TestSupport.Caller caller = new TestSupport.Caller();
        new PCardListener(caller, null);

        // The reader folder appears only after the listener is built, so the card shows up while
        // the listener is already running.
        reader(readers, "reader", sample("reader.properties"), sample("card.properties"));
        await("the card's alias", () -> List.of("auth").equals(caller.lastAliases()));

        Certificate[] chain = caller.getKeyStore().getCertificateChain("auth");
        assertEquals(3, chain.length);
        assertEquals("CN=Sample Authentication,O=pcard sample,C=DE",
                ((X509Certificate) chain[0]).getSubjectX500Principal().getName());
        assertEquals("CN=Sample Root CA,O=pcard sample,C=DE",
                ((X509Certificate) chain[2]).getSubjectX500Principal().getName());
        assertEquals(1, log.count("3B8A80018031F873F741E082900075"));
    }
}
