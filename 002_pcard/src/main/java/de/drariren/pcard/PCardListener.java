/*
 * Connects a PCardCaller to smart card events. On construction it registers for terminal events
 * and obtains a KeyStore of type "OCF". It then loads that store from a parameter stream that uses
 * this object as its progress, keystore and reloader callback, and a PCardLoader to turn card
 * bytes into certificates. Each card registry event hands the loaded keyStore to the current
 * caller through onCardAdded, while terminal insertions are only logged. The caller and keyStore
 * can be replaced through setters, and the Reloader is only stored for the provider.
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
import de.bos_bremen.gov2.jca_provider.ocf.model.impl.CardObjectRegistryImpl;

import java.awt.Frame;
import java.io.IOException;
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

/**
 *
 * @see PCardCaller
 */
public class PCardListener implements CTListener, CardListener,
		OCFKeyStoreListener, ProgressSessionListener, ReloaderCallback {

	private static final Logger LOG = LogManager.getLogger(PCardListener.class);
	private Reloader reloader;
	private KeyStore keyStore;
	private PCardCaller currentCaller;
	/**
	 * Owner window handed to the parameter stream in fetchCards; set once in the constructor.
	 */
	private final Frame mCardParent;

	public PCardListener(PCardCaller currentCaller, Frame parentFrame) {
		this.currentCaller = currentCaller;
		mCardParent = parentFrame;
		// Runs before the lookup below, which resolves the "OCF" type among the installed
		// providers.
		Helper.initCryptoProvider();

		// Registers with the global generator so terminal insertions and removals reach
		// cardInserted and cardRemoved.
		EventGenerator.getGenerator().addCTListener(this);
		try {
			// On KeyStoreException only the message is logged at debug level, and construction
			// goes on to fetchCards.
			keyStore = KeyStore.getInstance("OCF");
		} catch (KeyStoreException ex) {
			LOG.debug(ex.getMessage());
		}
		fetchCards();
	}

	/**
	 * Configures the parameter stream with this listener's callbacks and then loads the keystore
	 * from it; try-with-resources closes the stream once load returns or throws.
	 */
	private void fetchCards() {

		try (OCFKeyStoreParameterInputStream is = new OCFKeyStoreParameterInputStream()) {
			is.setProgressSessionListener(this);
			is.setOCFKeyStoreListener(this);
			is.setOwnerWindow(mCardParent);
			is.setOCFProperties(new Properties());
			is.setCertLoader(new PCardLoader());
			is.setReloaderCallback(this);
			// Registers with the singleton card registry before loading, so registry events from
			// then on reach processEvent.
			CardObjectRegistryImpl.getInstance().addCardListener(this);
			// Loads with a null password; the stream carries the settings.
			keyStore.load(is, null);
		} catch (IOException | NoSuchAlgorithmException | CertificateException ex) {
			// Load failures are logged and not rethrown, so the constructor still completes.
			LOG.error("", ex);
		}

	}

	@Override
	public void aliasAdded(String alias) {

	}

	@Override
	public void aliasRemoved(String alias) {
		LOG.info(alias);
	}

	/**
	 * Progress callbacks from the stream are accepted without any action.
	 */
	@Override
	public void progressSessionStarted(ProgressSession ps) {

	}

	@Override
	public void progressSessionStopped(ProgressSession ps) {

	}

	@Override
	public void progressSessionUpdate(ProgressSession ps) {

	}

	@Override
	public void progressSessionWillStart(ProgressSession ps) {

	}

	@Override
	public void progressSessionWillStop(ProgressSession ps) {

	}

	@Override
	public void processEvent(CardEvent ce) {
		// Every CardEvent, whatever its kind, hands the whole keystore to whichever caller is
		// current at that moment.
		currentCaller.onCardAdded(keyStore);
	}

	@Override
	public void cardInserted(CardTerminalEvent cte) throws CardTerminalException {
		// Logs the card ID for the event's slot, then the slot ID and the terminal's address and
		// name.
		LOG.info("####################### a card is inserted #######################");
		LOG.info(cte.getCardTerminal().getCardID(cte.getSlotID()));
		LOG.info(cte.getSlotID());
		LOG.info(cte.getCardTerminal().getAddress());
		LOG.info(cte.getCardTerminal().getName());
	}

	@Override
	public void cardRemoved(CardTerminalEvent cte) throws CardTerminalException {
		// Every removal notification throws UnsupportedOperationException back to the event
		// generator.
		throw new UnsupportedOperationException();
	}

	public PCardCaller getCurrentCaller() {
		return currentCaller;
	}

	/**
	 * Later processEvent calls go to the new caller.
	 */
	public void setCurrentCaller(PCardCaller currentCaller) {
		this.currentCaller = currentCaller;
	}

	public KeyStore getKeyStore() {
		return keyStore;
	}

	/**
	 * Replaces the store that processEvent hands out; it is not loaded here.
	 */
	public void setKeyStore(KeyStore keyStore) {
		this.keyStore = keyStore;
	}

	@Override
	public Reloader getReloader() {
		return reloader;
	}

	/**
	 * Set through the ReloaderCallback interface; this class only keeps the reference.
	 */
	@Override
	public void setReloader(Reloader reloader) {
		this.reloader = reloader;
	}
}
