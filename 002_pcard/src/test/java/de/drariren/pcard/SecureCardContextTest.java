/*
 * Builds five readers with cards once for the whole class and checks MCardUtil on them: logging of
 * the version and the card service factory, which terminals count as comfort terminals, and
 * allocateSecureCardContext. Each card holds one qualified signature key. The readers differ in
 * the PACE capabilities they offer (PACE with ESIGN, PACE alone, or no reader properties) and in
 * card type, and the keys differ in whether they need PACE. A listener on the card registry
 * collects each card under its terminal's name, and the key store comes from a PCardListener
 * started after all readers exist.
 */
package de.drariren.pcard;

import static de.drariren.pcard.TestSupport.await;
import static de.drariren.pcard.TestSupport.reader;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bos_bremen.gov2.jca_provider.OCFProvider;
import de.bos_bremen.gov2.jca_provider.ocf.SecureCard;
import de.bos_bremen.gov2.jca_provider.ocf.model.Card;
import de.bos_bremen.gov2.jca_provider.ocf.model.Terminal;
import de.bos_bremen.gov2.jca_provider.ocf.model.impl.CardObjectRegistryImpl;

import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import opencard.core.terminal.CardTerminal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecureCardContextTest {

    /**
     * Reader properties offering both PACE and ESIGN; npaComfort and other get these, while
     * npaPaceOnly gets PACE alone.
     */
    private static final String COMFORT = "pace=PACE,ESIGN";
    /**
     * Written by the card listener while the setup polls its size, hence a concurrent map; it is
     * keyed by reader name, so a later card in the same reader replaces the earlier one.
     */
    private static final Map<String, Card> CARDS = new ConcurrentHashMap<>();
    private static TestSupport.LogLines log;
    private static KeyStore keyStore;

    @TempDir
    static Path dir;

    /**
     * A card holding one qualified signature key with the sample's signature chain.
     */
    private static String card(String type, String alias, boolean pace) {
        // For example, card("NPA", "x", true) gives type=NPA, atr=3B00, keys=x,
        // x.chain=sign.cer,ca.cer,root.cer, x.type=QUALIFIED_SIGNATURE and x.pace=true, one per
        // line.
        return "type=" + type + "\natr=3B00\nkeys=" + alias + "\n" + alias + ".chain=sign.cer,ca.cer,root.cer\n"
                + alias + ".type=QUALIFIED_SIGNATURE\n" + alias + ".pace=" + pace + "\n";
    }

    @BeforeAll
    static void cardsInTheirReaders() throws Exception {
        Path readers = TestSupport.readers(dir);
        reader(readers, "npaComfort", COMFORT, card("NPA", "npaComfortSign", true));
        reader(readers, "npaPaceOnly", "pace=PACE", card("NPA", "npaPaceOnlySign", true));
        reader(readers, "npaReadable", COMFORT, card("NPA", "npaReadableSign", false));
        reader(readers, "tcos", null, card("TCOS30_SC20M_RFID", "tcosSign", true));
        reader(readers, "other", COMFORT, card("UNKNOWN", "otherSign", true));
        log = TestSupport.LogLines.capture();
        // The registry listener is added before the PCardListener is built, so cards found at its
        // start reach the map too.
        CardObjectRegistryImpl.getInstance().addCardListener(
                event -> CARDS.put(event.getCard().getTerminal().getCardTerminal().getName(), event.getCard()));
        keyStore = new PCardListener(new TestSupport.Caller(), null).getKeyStore();
        await("the five cards", () -> CARDS.size() == 5);
    }

    private static SecureCard.SecurityProtocol protocol(String reader) {
        // The card service is cast to SecureCard; the protocol stays null where no secure context
        // was set, as the asserts for npaPaceOnly and npaReadable show.
        return ((SecureCard) CARDS.get(reader).getCardService()).getSecurityProtocol();
    }

    @Test
    void logMCardVersionLogsVersionAndCardServiceFactory() {
        // Each of the two lines must be logged exactly once.
        MCardUtil.logMCardVersion();
        assertEquals(1, log.count("Version of MCard: " + OCFProvider.getVersionString()));
        assertEquals(1, log.count("MCard uses as CardServiceFactory: "
                + OCFProvider.Settings.getInstance().getCardServiceFactory()));
    }

    @Test
    void onlyAReaderWithEsignIsAComfortTerminal() {
        // The Terminal and CardTerminal overloads are both checked, and both give false for null.
        assertTrue(MCardUtil.isRFIDComfortTerminal(CARDS.get("npaComfort").getTerminal()));
        assertFalse(MCardUtil.isRFIDComfortTerminal(CARDS.get("npaPaceOnly").getTerminal().getCardTerminal()));
        assertFalse(MCardUtil.isRFIDComfortTerminal(CARDS.get("tcos").getTerminal().getCardTerminal()));
        assertFalse(MCardUtil.isRFIDComfortTerminal((Terminal) null));
        assertFalse(MCardUtil.isRFIDComfortTerminal((CardTerminal) null));
    }

    @Test
    void secureContextIsAllocatedWhereTheSignatureKeyNeedsIt() throws Exception {
        // Allocation runs over all five cards and then over a null card, which must not throw.
        for (String reader : List.of("npaComfort", "npaPaceOnly", "npaReadable", "tcos", "other")) {
            MCardUtil.allocateSecureCardContext(CARDS.get(reader), keyStore);
        }
        MCardUtil.allocateSecureCardContext(null, keyStore);

        // An NPA card in the ESIGN reader whose key needs PACE gets EAC2_PACEPLUS. The TCOS card
        // gets EAC2_PACE even though its reader has no properties. An NPA card in the PACE-only
        // reader, or one whose key needs no PACE, gets no protocol.
        assertEquals(SecureCard.SecurityProtocol.EAC2_PACEPLUS, protocol("npaComfort"));
        assertEquals(SecureCard.SecurityProtocol.EAC2_PACE, protocol("tcos"));
        assertNull(protocol("npaPaceOnly"));
        assertNull(protocol("npaReadable"));
        // Afterwards the store keeps the keys of npaComfort, npaReadable and tcos in that order,
        // while npaPaceOnlySign and otherSign are gone; the logged alias line names only the two
        // NPA keys.
        assertEquals(List.of("npaComfortSign", "npaReadableSign", "tcosSign"), Collections.list(keyStore.aliases()));
        assertEquals(1, log.count("aliases after secure context: [npaComfortSign, npaReadableSign]"));
    }
}
