// Stand-in for the middleware's card terminal manager, which is not to be had, and for the card
// readers and cards behind it (a device): it watches the folder that the setting stubs.readers names
// (an OCF property, else a system property); each folder in it is one PC/SC reader (see
// JPCSCCardTerminal). It reads the keys of the cards through the CertificateLoader and reports
// readers, cards and aliases to the listeners.
package de.bos_bremen.gov2.jca_provider.ocf;

import de.bos_bremen.gov2.jca_provider.OCFKeyStoreListener;
import de.bos_bremen.gov2.jca_provider.ocf.cards.GovCS;
import de.bos_bremen.gov2.jca_provider.ocf.model.Card;
import de.bos_bremen.gov2.jca_provider.ocf.model.CardEvent;
import de.bos_bremen.gov2.jca_provider.ocf.model.CardKey;
import de.bos_bremen.gov2.jca_provider.ocf.model.Terminal;
import de.bos_bremen.gov2.jca_provider.ocf.model.TerminalEvent;
import de.bos_bremen.gov2.jca_provider.ocf.model.impl.CardObjectRegistryImpl;
import de.bos_bremen.opencard.terminal.pcsc.JPCSCCardTerminal;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import opencard.core.event.CardTerminalEvent;
import opencard.core.event.EventGenerator;

public final class CardTerminalManager {

    public static final String READERS = "stubs.readers";

    private static final Logger LOG = Logger.getLogger(CardTerminalManager.class.getName());
    private static final long POLL_MILLIS = 200;
    private static final Set<Card.CardTypeEnum> SECURE_CARD_TYPES = EnumSet.of(Card.CardTypeEnum.NPA,
            Card.CardTypeEnum.TCOS30_SC20M_RFID, Card.CardTypeEnum.TCOS30_SC20_RFID);
    private static CardTerminalManager instance;

    private volatile Properties properties = new Properties();
    private volatile CertificateLoader certLoader;
    private volatile OCFKeyStoreListener keyStoreListener;
    private final Map<String, Terminal> terminals = new LinkedHashMap<>();
    private final Map<String, Card> cards = new LinkedHashMap<>();
    private Thread watcher;

    private CardTerminalManager() {
    }

    /**
     * The one manager; each argument that is not null replaces the setting it stands for.
     */
    public static synchronized CardTerminalManager getInstance(Properties properties, CertificateLoader certLoader,
            OCFKeyStoreListener keyStoreListener) {
        if (instance == null) {
            instance = new CardTerminalManager();
        }
        if (properties != null) {
            instance.properties = properties;
        }
        if (certLoader != null) {
            instance.certLoader = certLoader;
        }
        if (keyStoreListener != null) {
            instance.keyStoreListener = keyStoreListener;
        }
        return instance;
    }

    /**
     * Starts watching once. The first look is taken after one interval, so that no event reaches a
     * listener from inside KeyStore.load.
     */
    public synchronized void start() {
        if (watcher == null) {
            watcher = new Thread(this::watch, "card reader watcher");
            watcher.setDaemon(true);
            watcher.start();
        }
    }

    private void watch() {
        try {
            while (true) {
                Thread.sleep(POLL_MILLIS);
                scan();
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Forgets all readers and cards and finds them again, so that each is reported anew.
     */
    public synchronized void reload() {
        terminals.clear();
        cards.clear();
        scan();
    }

    public synchronized List<String> aliases() {
        List<String> aliases = new ArrayList<>();
        for (Card card : cards.values()) {
            aliases.addAll(aliases(card));
        }
        return aliases;
    }

    public synchronized Certificate[] getCertificateChain(String alias) {
        for (Card card : cards.values()) {
            for (CardKey key : card.getKeys()) {
                if (key.getAlias().equals(alias) && key.getChain() != null) {
                    return key.getChain();
                }
            }
        }
        return null;
    }

    /**
     * The card's aliases leave the key store.
     */
    public synchronized void fireGovCSRemoved(GovCS cardService) {
        Card card = findCard(cardService);
        if (card != null) {
            withdrawKeys(card);
            fireCardEvent(card);
        }
    }

    /**
     * The card's keys are read again.
     */
    public synchronized void fireGovCSAdded(GovCS cardService) {
        Card card = findCard(cardService);
        if (card != null) {
            publishKeys(card, readKeys(card));
        }
    }

    private Card findCard(GovCS cardService) {
        for (Card card : cards.values()) {
            if (card.getCardService() == cardService) {
                return card;
            }
        }
        return null;
    }

    private synchronized void scan() {
        String readers = properties.getProperty(READERS, System.getProperty(READERS));
        File[] folders = readers == null ? null : new File(readers).listFiles(File::isDirectory);
        Set<String> found = new TreeSet<>();
        for (File folder : folders == null ? new File[0] : folders) {
            found.add(folder.getPath());
        }
        for (String path : new ArrayList<>(terminals.keySet())) {
            if (!found.contains(path)) {
                Card card = cards.remove(path);
                if (card != null) {
                    cardLeft(card);
                }
                terminals.remove(path);
                CardObjectRegistryImpl.getInstance().fireTerminalEvent(new TerminalEvent(TerminalEvent.DISCONNECTED));
            }
        }
        for (String path : found) {
            if (!terminals.containsKey(path)) {
                terminals.put(path, new Terminal(new JPCSCCardTerminal(new File(path))));
                CardObjectRegistryImpl.getInstance().fireTerminalEvent(new TerminalEvent(TerminalEvent.CONNECTED));
            }
            scanCard(path);
        }
    }

    private void scanCard(String path) {
        Terminal terminal = terminals.get(path);
        Card known = cards.get(path);
        try {
            Properties card = ((JPCSCCardTerminal) terminal.getCardTerminal()).getCardProperties();
            if (card != null && known == null) {
                Card.CardTypeEnum type = Card.CardTypeEnum.valueOf(card.getProperty("type", "").trim());
                Card arrived = new Card(terminal, type,
                        SECURE_CARD_TYPES.contains(type) ? new GovCS.Secure() : new GovCS());
                List<CardKey> keys = readKeys(arrived);
                cards.put(path, arrived);
                EventGenerator.getGenerator().fireCardInserted(new CardTerminalEvent(terminal.getCardTerminal(), 0));
                publishKeys(arrived, keys);
            } else if (card == null && known != null) {
                cards.remove(path);
                cardLeft(known);
            }
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING, "cannot read the card in " + path + "; trying again", ex);
        }
    }

    private void cardLeft(Card card) {
        withdrawKeys(card);
        EventGenerator.getGenerator().fireCardRemoved(new CardTerminalEvent(card.getTerminal().getCardTerminal(), 0));
        fireCardEvent(card);
    }

    /**
     * Reads the keys that card.properties lists; a key marked pace=true can't be read until a secure
     * context is allocated on the card.
     */
    private List<CardKey> readKeys(Card card) {
        JPCSCCardTerminal reader = (JPCSCCardTerminal) card.getTerminal().getCardTerminal();
        Properties cardProperties = reader.getCardProperties();
        List<CardKey> keys = new ArrayList<>();
        boolean secured = card.getCardService() instanceof SecureCard
                && ((SecureCard) card.getCardService()).getSecurityProtocol() != null;
        for (String alias : names(cardProperties == null ? "" : cardProperties.getProperty("keys", ""))) {
            String type = cardProperties.getProperty(alias + ".type");
            boolean readable = secured || !Boolean.parseBoolean(cardProperties.getProperty(alias + ".pace"));
            keys.add(new CardKey(alias,
                    type == null ? 0 : CardKey.CardKeyTypeEnum.valueOf(type.trim()).getTypeValue(),
                    readable ? readChain(reader.getFolder(), cardProperties.getProperty(alias + ".chain", "")) : null));
        }
        return keys;
    }

    /**
     * Null when the key's own certificate is no certificate to the loader; other certificates that
     * are none are left out.
     */
    private Certificate[] readChain(File folder, String files) {
        List<Certificate> chain = new ArrayList<>();
        for (String file : names(files)) {
            Certificate certificate;
            try {
                byte[] bytes = Files.readAllBytes(new File(folder, file).toPath());
                certificate = certLoader == null ? null : certLoader.loadCertificate(bytes);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
            if (certificate != null) {
                chain.add(certificate);
            } else if (chain.isEmpty()) {
                return null;
            }
        }
        return chain.isEmpty() ? null : chain.toArray(new Certificate[0]);
    }

    private void publishKeys(Card card, List<CardKey> keys) {
        card.setKeys(keys);
        for (String alias : aliases(card)) {
            if (keyStoreListener != null) {
                keyStoreListener.aliasAdded(alias);
            }
        }
        fireCardEvent(card);
    }

    private void withdrawKeys(Card card) {
        List<String> aliases = aliases(card);
        card.setKeys(List.of());
        for (String alias : aliases) {
            if (keyStoreListener != null) {
                keyStoreListener.aliasRemoved(alias);
            }
        }
    }

    private static List<String> aliases(Card card) {
        List<String> aliases = new ArrayList<>();
        for (CardKey key : card.getKeys()) {
            if (key.getChain() != null) {
                aliases.add(key.getAlias());
            }
        }
        return aliases;
    }

    private static void fireCardEvent(Card card) {
        CardObjectRegistryImpl.getInstance().fireCardEvent(new CardEvent(card));
    }

    private static List<String> names(String commaSeparated) {
        List<String> names = new ArrayList<>();
        for (String name : commaSeparated.split(",")) {
            if (!name.isBlank()) {
                names.add(name.trim());
            }
        }
        return names;
    }
}
