/*
 * Loads an OCF key store from attached card terminals and reports card and terminal changes to a
 * PCardCaller. The constructor sets up the crypto provider and registers for terminal events,
 * obtains the "OCF" key store, then loads it through a parameter stream. That stream routes
 * progress, key store and reloader callbacks back to this object and parses certificates with
 * PCardLoader. Terminal connect and disconnect events keep a running count, and each disconnect
 * notifies the caller on a short-delayed thread. When the system property named by
 * HANDLE_DRARIREN_CARD_READER_BUG_ACTIVE is true and the count reaches zero, a second delayed
 * thread calls reload on the reloader field, which setReloader supplies. Those threads read the
 * shared currentCaller, keyStore and reloader fields.
 */
package de.drariren.pcard;

import de.bos_bremen.gov2.jca_provider.OCFKeyStoreListener;
import de.bos_bremen.gov2.jca_provider.OCFKeyStoreParameterInputStream;
import de.bos_bremen.gov2.jca_provider.Reloader;
import de.bos_bremen.gov2.jca_provider.ReloaderCallback;
import de.bos_bremen.gov2.jca_provider.ocf.ProgressSession;
import de.bos_bremen.gov2.jca_provider.ocf.ProgressSessionListener;
import de.bos_bremen.gov2.jca_provider.ocf.model.CardEvent;
import de.bos_bremen.gov2.jca_provider.ocf.model.CardListener;
import de.bos_bremen.gov2.jca_provider.ocf.model.TerminalEvent;
import de.bos_bremen.gov2.jca_provider.ocf.model.TerminalListener;
import de.bos_bremen.gov2.jca_provider.ocf.model.impl.CardObjectRegistryImpl;

import java.awt.Frame;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Properties;

import opencard.core.event.CTListener;
import opencard.core.event.CardTerminalEvent;
import opencard.core.event.EventGenerator;
import opencard.core.terminal.CardTerminalException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PCardListener implements CTListener, CardListener, OCFKeyStoreListener, ProgressSessionListener,
    ReloaderCallback, TerminalListener {

  /**
   * Name of a system property; Boolean.parseBoolean yields true only for "true" in any letter
   * case, so an unset or other value leaves the reload-on-zero-terminals step off.
   */
  public static final String HANDLE_DRARIREN_CARD_READER_BUG_ACTIVE = "handleDrarirenCardReaderBugActive";

  private static final Logger LOG = LogManager.getLogger(PCardListener.class);

  private PCardCaller currentCaller;
  private final Frame mCardParent;
  private Reloader reloader;
  private KeyStore keyStore;

  /**
   * Raised on CONNECTED and lowered on DISCONNECTED with no floor, so it reads zero only when
   * disconnects have matched connects since construction.
   */
  private int terminalCount;


  public PCardListener(PCardCaller currentCaller, Frame mCardParent) {
    this.currentCaller = currentCaller;
    this.mCardParent = mCardParent;

    // Provider setup comes before KeyStore.getInstance("OCF"), which can only succeed once a
    // provider offering that type is installed.
    Helper.initCryptoProvider();
    EventGenerator.getGenerator().addCTListener(this);

    try {
      keyStore = KeyStore.getInstance("OCF");
    } catch (KeyStoreException ex) {
      LOG.debug(ex.getMessage());
    }
    fetchCards();
  }

  private void fetchCards() {
    // The parameter stream is closed by try-with-resources once load returns or throws.
    try (OCFKeyStoreParameterInputStream stream = new OCFKeyStoreParameterInputStream()) {
      stream.setProgressSessionListener(this);
      stream.setOCFKeyStoreListener(this);
      stream.setOwnerWindow(mCardParent);
      stream.setOCFProperties(new Properties());
      stream.setCertLoader(new PCardLoader());
      stream.setReloaderCallback(this);
      // Listeners are added to the registry singleton before load, so terminal and card events
      // raised while loading already reach this object.
      CardObjectRegistryImpl.getInstance().addTerminalListener(this);
      CardObjectRegistryImpl.getInstance().addCardListener(this);
      // The password is null; every setting travels in the stream configured above.
      keyStore.load(stream, null);
    } catch (IOException | NoSuchAlgorithmException | CertificateException e) {
      LOG.error("", e);
    }
  }

  @Override
  public void progressSessionStarted(ProgressSession progressSession) {

  }

  @Override
  public void progressSessionStopped(ProgressSession progressSession) {
  }

  @Override
  public void progressSessionUpdate(ProgressSession progressSession) {
  }

  @Override
  public void progressSessionWillStart(ProgressSession progressSession) {

  }

  @Override
  public void progressSessionWillStop(ProgressSession progressSession) {

  }

  @Override
  public void aliasAdded(String alias) {
  }

  @Override
  public void aliasRemoved(String alias) {
    LOG.info(alias);
  }

  @Override
  public void processEvent(CardEvent cardEvent) {
    // The caller receives the whole key store rather than the event, so it must read the current
    // aliases itself.
    currentCaller.onCardAdded(keyStore);
  }

  @Override
  public void cardInserted(CardTerminalEvent cardTerminalEvent) throws CardTerminalException {
    LOG.info("####################### a card is inserted #######################");
    LOG.info(cardTerminalEvent.getCardTerminal().getCardID(cardTerminalEvent.getSlotID()));
    LOG.info(cardTerminalEvent.getSlotID());
    LOG.info(cardTerminalEvent.getCardTerminal().getAddress());
    LOG.info(cardTerminalEvent.getCardTerminal().getName());
  }

  @Override
  public void cardRemoved(CardTerminalEvent cardTerminalEvent) throws CardTerminalException {
    throw new UnsupportedOperationException();
  }

  public Reloader getReloader() {
    return reloader;
  }

  public void setReloader(Reloader reloader) {
    this.reloader = reloader;
  }

  public PCardCaller getCurrentCaller() {
    return currentCaller;
  }

  public void setCurrentCaller(PCardCaller currentCaller) {
    this.currentCaller = currentCaller;
  }

  public KeyStore getKeyStore() {
    return keyStore;
  }

  public void setKeyStore(KeyStore keyStore) {
    this.keyStore = keyStore;
  }

  @Override
  public void processEvent(TerminalEvent terminalEvent) {
    int eventType = terminalEvent.getType();
    if (eventType == TerminalEvent.CONNECTED) {

      terminalCount++;
      LOG.info("Card terminal connected. Card Terminal Count: {}", terminalCount);
    } else if (eventType == TerminalEvent.DISCONNECTED) {

      terminalCount--;
      LOG.info("Card terminal disconnected. Card Terminal Count: {}", terminalCount);
      // The caller is notified before the restart check, so it hears of the disconnect even when a
      // reload follows.
      triggerCardEventCallback();
      handleDrarirenCardReaderBug();
    } else {

      LOG.warn("unknown card terminal event: {}", eventType);
    }

  }

  private void triggerCardEventCallback() {
    new Thread(() -> {
      try {
        // The 100 ms pause runs off the event thread, so the registry's dispatch is not blocked
        // while the caller works.
        Thread.sleep(100);
        currentCaller.onCardAdded(keyStore);
      } catch (InterruptedException e) {
        LOG.error("Error populating Card Event to the registered callback.", e);
      }
    }).start();
  }

  private void handleDrarirenCardReaderBug() {
    if (propertyHandleDrarirenCardReaderBugActive()) {
      // Example: two terminals connect (count 2), then both disconnect; the first disconnect
      // leaves 1 and does nothing, and only the second, reaching 0, schedules the reload.
      if (terminalCount == 0) {
        LOG.info("Restarting MCard, because Card Terminal Count dropped to zero.");
        restart();
      }
    }
  }

  private void restart() {
    new Thread(() -> {
      try {
        // Waits 500 ms before reloading, then passes null to reload.
        Thread.sleep(500);
        reloader.reload(null);
        LOG.info("MCard restarted.");
      } catch (GeneralSecurityException | IOException | InterruptedException e) {
        LOG.fatal("Error restarting MCard. The CS most probably remains unusable.", e);
      }
    }).start();
  }

  private boolean propertyHandleDrarirenCardReaderBugActive() {
    return Boolean.parseBoolean(System.getProperty(HANDLE_DRARIREN_CARD_READER_BUG_ACTIVE));
  }
}
