/*
 * Decides whether a card needs a PACE-based secure context before its qualified signature keys can
 * be used, and allocates that context. allocateSecureCardContext asks SecureCardContext for the
 * first configuration that matches the card's type, its terminal environment, its current security
 * protocol and the presence of a filtered key. Allocation happens only if one of those keys still
 * has no X.509 certificate. For configurations that are not internally updating, the card service
 * is then re-announced to the terminal manager as removed and added again. The PACE parameters,
 * key filter and environment checks are static constants shared by the enum entries. The nPA
 * parameter may be null if its CHAT could not be built.
 */
package de.drariren.pcard;

import de.bos_bremen.basecard.terminal.pcsc.PaceCapabilities;
import de.bos_bremen.basecard.terminal.pcsc.PaceConstants;
import de.bos_bremen.basecard.terminal.pcsc.Pcsc20Features;
import de.bos_bremen.common.Filter;
import de.bos_bremen.common.asn1.cvc.CertificateHolderAuthorizationTemplate;
import de.bos_bremen.common.asn1.cvc.SignatureTerminals;
import de.bos_bremen.gov2.jca_provider.OCFProvider;
import de.bos_bremen.gov2.jca_provider.ocf.CardTerminalManager;
import de.bos_bremen.gov2.jca_provider.ocf.SecureCard;
import de.bos_bremen.gov2.jca_provider.ocf.cards.GovCS;
import de.bos_bremen.gov2.jca_provider.ocf.cards.epa.pace.impl.PACE;
import de.bos_bremen.gov2.jca_provider.ocf.cards.epa.pace.impl.PaceInputParameters;
import de.bos_bremen.gov2.jca_provider.ocf.model.Card;
import de.bos_bremen.gov2.jca_provider.ocf.model.CardKey;
import de.bos_bremen.gov2.jca_provider.ocf.model.Terminal;
import de.bos_bremen.opencard.terminal.pcsc.JPCSCCardTerminal;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import opencard.core.terminal.CardTerminal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MCardUtil {
    private static final Logger LOG = LogManager.getLogger(MCardUtil.class);

    private MCardUtil() {
    }

    /**
     * key filter for qualified signature keys
     */
    private static final de.bos_bremen.common.Filter<CardKey> FILTER_KEYS_QUALIFIED_SIGNATURE = new de.bos_bremen.common.Filter<CardKey>() {

        public Class<CardKey> getFilterClass() {
            return CardKey.class;
        }

        @Override
        public boolean accept(final CardKey key) {
            // Bitmask test: a key is accepted when its type value contains every bit of the
            // qualified-signature type. For example, with a flag value of 4, a key type of 6 gives
            // 6 & 4 = 4 and passes, while a key type of 2 gives 0 and fails.
            return (key.getTypeValue() & CardKey.CardKeyTypeEnum.QUALIFIED_SIGNATURE.getTypeValue()) == CardKey.CardKeyTypeEnum.QUALIFIED_SIGNATURE
                    .getTypeValue();
        }
    };
    /**
     * commons logging logger
     */
    private static final Log LOGGER = LogFactory.getLog(MCardUtil.class);

    /**
     * PACE parameters (CAN) with the CHAT of a signature terminal for signing with the nPA; null if
     * the CHAT could not be created.
     */
    private static final SecureCard.SecurityProtocolParameter NPA_SECURE_CARD_SIGNING_CONTEXT_PARAMETER;
    /**
     * PACE with CAN and no CHAT, used for the TCOS SC20 cards.
     */
    private static final SecureCard.SecurityProtocolParameter TCOS_SC20_SECURE_CARD_SIGNING_CONTEXT_PARAMETER;
    static {
        // Building the CHAT may throw. In that case only the message is logged through the log4j
        // logger, and the nPA parameter stays null rather than failing class initialization. The
        // TCOS parameter is built outside the try, so a failure there would propagate.
        PaceInputParameters tmpNPAPaceInputParameters = null;
        try {
            tmpNPAPaceInputParameters = new PaceInputParameters(
                    PACE.USE_CAN_KEY,
                    null,
                    CertificateHolderAuthorizationTemplate.createFromOIDAndChatMatrix(
                            SignatureTerminals.OID_SIGNATURE_TERMINAL,
                            new byte[] { 3 }),
                    null);
        } catch (Exception e) {
            LOG.debug(e.getMessage());
        }
        NPA_SECURE_CARD_SIGNING_CONTEXT_PARAMETER = tmpNPAPaceInputParameters;
        TCOS_SC20_SECURE_CARD_SIGNING_CONTEXT_PARAMETER = new PaceInputParameters(PACE.USE_CAN_KEY, null, null, null);
    }


    /**
     * possible VERY SPECIAL environment requirements for the secure context (like valid card
     * terminal for a certain action)
     */
    private interface SecureCardEnvironment {

        /**
         * Returns true when the card's surroundings, such as its terminal, permit the secure
         * context for this configuration.
         */
        boolean isSecureContextSupported(final Card card);
    }

    /**
     * RFID comfort only signing environment for nPA: Signing only with comfort terminal<br>
     * (!= key usage control).
     */
    private static final SecureCardEnvironment SECURE_CARD_SIGNING_ENVIRONMENT_NPA = new SecureCardEnvironment() {

        // A null card or a terminal without the PACE eSign capability gives false, so nPA signing
        // is offered only on comfort readers.
        public boolean isSecureContextSupported(final Card card) {
            boolean result = false;
            if (card != null) {
                result = isRFIDComfortTerminal(card.getTerminal());
            }
            return result;
        }

    };

    /**
     * signing environment for TCOS SC20 card: Signing is always enabled
     */
    private static final SecureCardEnvironment SECURE_CARD_ENVIRONMENT_ALWAYS = new SecureCardEnvironment() {

        public boolean isSecureContextSupported(final Card card) {
            return true;
        }

    };

    /**
     * Writes the provider version and the configured card service factory at debug level through
     * the commons logger.
     */
    public static void logMCardVersion() {
        LOGGER.debug("Version of MCard: " + OCFProvider.getVersionString());
        LOGGER.debug("MCard uses as CardServiceFactory: " + OCFProvider.Settings.getInstance().getCardServiceFactory());
    }

    /**
     * Unwraps the model terminal to its OpenCard terminal. A null terminal gives false.
     */
    public static boolean isRFIDComfortTerminal(final Terminal terminal) {
        boolean result = false;
        if (terminal != null) {
            result = isRFIDComfortTerminal(terminal.getCardTerminal());
        }
        return result;
    }

    /**
     * a comfort terminal is a PC/SC terminal whose PACE capabilities contain eSign
     */
    public static boolean isRFIDComfortTerminal(final CardTerminal terminal) {
        // Any missing step in the chain gives false: a terminal that is not PC/SC (null included),
        // no PC/SC 2.0 features, no PACE capabilities, or no capability list.
        boolean result = false;
        if (JPCSCCardTerminal.class.isInstance(terminal)) {
            final JPCSCCardTerminal pcscCardTerminal = JPCSCCardTerminal.class.cast(terminal);
            final Pcsc20Features pcsc20Features = pcscCardTerminal.getPcsc20Features();
            if (pcsc20Features != null) {
                final PaceCapabilities paceCapabilities = pcsc20Features.getPaceCapabilities();
                if (paceCapabilities != null) {
                    final List<PaceConstants.PaceCapabilityEnum> listPaceCapabilities = paceCapabilities.getCapabilitiesList();
                    if (listPaceCapabilities != null) {
                        LOGGER.debug("pace capabilities of terminal '" + terminal.getName() + "': "
                                + listPaceCapabilities);
                        // Only the eSign capability counts, and other PACE capabilities alone are
                        // not enough.
                        result = listPaceCapabilities.contains(PaceConstants.PaceCapabilityEnum.ESIGN);
                    }
                }
            }
        }
        return result;
    }

    /**
     * context aware allocation of a secure (session based PACE allocated) card keys. usually there
     * is only one key to sign. if the card is not internally updated, the removal and addition of
     * the card service are fired externally for card context invalidation.
     * <p/>
     * Note: the key filter will apply to maximum 1 key
     */
    private enum SecureCardContext {
        /**
         * nPA signing: it needs a comfort terminal, uses EAC2 PACE+ with the CAN/CHAT parameter,
         * and targets the MF application. It is not internally updating, so the card service is
         * re-announced after allocation.
         */
        NPA_SIGN(Card.CardTypeEnum.NPA,
                SECURE_CARD_SIGNING_ENVIRONMENT_NPA,
                "MF",
                SecureCard.SecurityProtocol.EAC2_PACEPLUS,
                NPA_SECURE_CARD_SIGNING_CONTEXT_PARAMETER,
                FILTER_KEYS_QUALIFIED_SIGNATURE,
                false),

        /**
         * Both TCOS SC20 RFID variants share this entry. It uses plain EAC2 PACE with CAN only,
         * and the environment check always passes.
         */
        TELESEC_SC20_SIGN(new Card.CardTypeEnum[] {Card.CardTypeEnum.TCOS30_SC20M_RFID, Card.CardTypeEnum.TCOS30_SC20_RFID },
                SECURE_CARD_ENVIRONMENT_ALWAYS,
                new String[] {"MF" },
                SecureCard.SecurityProtocol.EAC2_PACE,
                TCOS_SC20_SECURE_CARD_SIGNING_CONTEXT_PARAMETER,
                FILTER_KEYS_QUALIFIED_SIGNATURE,
                false);

        private final List<String> listApplicationNames;
        private final List<Card.CardTypeEnum> listCardTypes;
        private final Filter<CardKey> filterKeys;
        /**
         * Precomputed numeric type values, so getSecureCardContext can match card.getTypeValue()
         * with a single contains call.
         */
        private final List<Integer> listCardTypeValues;
        private final SecureCard.SecurityProtocol securityProtocol;
        /**
         * False means the card does not refresh its own key information after allocation, so
         * allocateSecureCardContext fires the removed and added events itself.
         */
        private final boolean cardInternallyUpdating;
        private final SecureCardEnvironment environment;
        private final SecureCard.SecurityProtocolParameter securityProtocolParameter;

        SecureCardContext(final Card.CardTypeEnum cardType,
                          final SecureCardEnvironment environment,
                          final String applicationName,
                          final SecureCard.SecurityProtocol securityProtocol,
                          final SecureCard.SecurityProtocolParameter securityProtocolParameter,
                          final Filter<CardKey> filterKeys,
                          final boolean cardInternallyUpdating) {
            // Single-type, single-application form, wrapped into one-element lists.
            this(Arrays.asList(cardType),
                    environment,
                    Arrays.asList(applicationName),
                    securityProtocol,
                    securityProtocolParameter,
                    filterKeys,
                    cardInternallyUpdating);
        }

        SecureCardContext(final Card.CardTypeEnum[] cardTypes,
                          final SecureCardEnvironment environment,
                          final String[] applicationNames,
                          final SecureCard.SecurityProtocol securityProtocol,
                          final SecureCard.SecurityProtocolParameter securityProtocolParameter,
                          final Filter<CardKey> filterKeys,
                          final boolean cardInternallyUpdating) {
            // Array form. Arrays.asList gives fixed-size lists backed by the given arrays, so
            // these lists must not be grown.
            this(Arrays.asList(cardTypes),
                    environment,
                    Arrays.asList(applicationNames),
                    securityProtocol,
                    securityProtocolParameter,
                    filterKeys,
                    cardInternallyUpdating);
        }

        SecureCardContext(final List<Card.CardTypeEnum> listCardTypes,
                          final SecureCardEnvironment environment,
                          final List<String> listApplicationNames,
                          final SecureCard.SecurityProtocol securityProtocol,
                          final SecureCard.SecurityProtocolParameter securityProtocolParameter,
                          final Filter<CardKey> filterKeys,
                          final boolean cardInternallyUpdating) {
            this.listCardTypes = listCardTypes;
            // Derived once from listCardTypes in the same order, so both lists describe the same
            // card types.
            this.listCardTypeValues = new ArrayList<Integer>();
            for (final Card.CardTypeEnum cardTypeEnum : listCardTypes) {
                this.listCardTypeValues.add(cardTypeEnum.getTypeValue());
            }
            this.environment = environment;
            this.listApplicationNames = listApplicationNames;
            this.securityProtocol = securityProtocol;
            this.securityProtocolParameter = securityProtocolParameter;
            this.filterKeys = filterKeys;
            this.cardInternallyUpdating = cardInternallyUpdating;
        }

        public List<String> getListApplicationNames() {
            return this.listApplicationNames;
        }

        public List<Card.CardTypeEnum> getListCardTypes() {
            return this.listCardTypes;
        }

        public Filter<CardKey> getFilterKeys() {
            return this.filterKeys;
        }

        public List<Integer> getListCardTypeValues() {
            return this.listCardTypeValues;
        }

        public SecureCard.SecurityProtocol getSecurityProtocol() {
            return this.securityProtocol;
        }

        public boolean isCardInternallyUpdating() {
            return this.cardInternallyUpdating;
        }

        public SecureCardEnvironment getEnvironment() {
            return this.environment;
        }

        public SecureCard.SecurityProtocolParameter getSecurityProtocolParameter() {
            return this.securityProtocolParameter;
        }

        /**
         * Returns the first entry in declaration order that matches, or null. A null card or a
         * card service that is not a SecureCard gives null. The four conditions are evaluated left
         * to right and stop at the first failure, so the key lookup on the card runs only after
         * type, environment and protocol have passed. The protocol condition passes only when the
         * service's current protocol differs from this entry's, so a card already running that
         * protocol is not matched.
         */
        public static SecureCardContext getSecureCardContext(final Card card) {
            SecureCardContext result = null;
            if (card != null) {
                final GovCS cardService = card.getCardService();
                if (SecureCard.class.isInstance(cardService)) {
                    for (final SecureCardContext secureCardContext : values()) {
                        // zuerst prüfen, ob die Karte allgemein von dem SecureCardContext adressiert wird
                        if (secureCardContext.listCardTypeValues.contains(card.getTypeValue()) &&
                                // dann die Secure-Environment-Bedingungen prüfen
                                secureCardContext.environment.isSecureContextSupported(card) &&
                                // dann das SecureContext-Protokoll der Karte dagegen halten
                                ((SecureCard) cardService).getSecurityProtocol() != secureCardContext.securityProtocol &&
                                // dann schauen, ob Schlüssel vorliegen
                                !secureCardContext.getKeys(card).isEmpty()) {
                            result = secureCardContext;
                            break;
                        }
                    }
                }
            }
            return result;
        }

        public Collection<CardKey> getKeys(final Card card) {
            if (card != null) {
                // Asks the card for at most one key that passes the filter. A null card gives an
                // immutable empty list.
                return card.getKeyCollection(this.filterKeys, 1);
            }
            return Collections.emptyList();
        }

        @Override
        public String toString() {
            // Multi-line dump of every setting, prefixed by the constant name from Enum.toString.
            return super.toString() +
                    "\n  CardTypes: " + getListCardTypes() +
                    "\n  CardTypesValues: " + getListCardTypeValues() +
                    "\n  Applications: " + getListApplicationNames() +
                    "\n  Environment: " + getEnvironment() +
                    "\n  SecurityProtocol: " + getSecurityProtocol() +
                    "\n  SecurityProtocolParameter: " + getSecurityProtocolParameter() +
                    "\n  KeyFilter: " + getFilterKeys() +
                    "\n  CardInternallyUpdating: " + isCardInternallyUpdating();
        }
    }


    /**
     * allocates the necessary secure card context of the given card if one is defined and has not
     * been already established
     */
    public static void allocateSecureCardContext(final Card card, final KeyStore keystore) {
        // Ends early, without touching the card, when there is no card, no matching context, or
        // every filtered key already has its certificate.
        LOGGER.info("allocateSecureCardContext()");
        // ohne Karte kein Kontext
        if (card == null) {
            return;
        }
        // die zugehörige Kontext-Konfiguration zur Karte bestimmen
        final SecureCardContext secureCardContext = SecureCardContext.getSecureCardContext(card);
        LOGGER.info("required secure card context for application present: " + (secureCardContext != null));

        // ohne Kontext-Konfig wird hier nichts gemacht
        if (secureCardContext == null) {
            return;
        }
        // prüfen ob der Kontext schon besteht
        final Collection<CardKey> collectionKeys = secureCardContext.getKeys(card);
        // One filtered key without an X.509 certificate is enough to mark the context as not yet
        // established. An empty key collection leaves allocate false.
        boolean allocate = false;
        for (final CardKey cardKey : collectionKeys) {
            if (cardKey.getInfo().getX509Certificate() == null) {
                allocate = true;
            }
        }
        if (!allocate) {
            return;
        }
        // nun wird der Kontext bei der Karte erzeugt
        try {
            final GovCS cardService = card.getCardService();
            final SecureCard secureCard = (SecureCard) cardService; // because of evaluating the "SecureSign-Context" above, we know the card implements the interface

            // Runs the configured PACE variant with its parameters on the card. If the result
            // reports no successful allocation, no events are fired and no aliases are logged.
            final SecureCard.SecurityProtocolResult<? extends Object> secureContextAllocationResult = secureCard.allocateSecureContext(secureCardContext.securityProtocol, secureCardContext.securityProtocolParameter);
            if (secureContextAllocationResult.isSecurityProtocolSuccessfulAllocated()) {
                if (!secureCardContext.cardInternallyUpdating) {
                    // if the card has not changed the application on the card, the card
                    // has to be updated externally. This means that the chain of events "removed + added"
                    // have to be sent outside the manager for the given service

                    //workaround to update (secure) card in CardTerminalManager
                    LOGGER.debug("try externally updating card informations ...");
                    // Removal must be fired before addition, so that listeners drop the old card
                    // state and then read the service again with the keys now reachable through
                    // the secure context.
                    CardTerminalManager.getInstance(null, null, null).fireGovCSRemoved(cardService);
                    CardTerminalManager.getInstance(null, null, null).fireGovCSAdded(cardService);
                }
                // The key store is used here only to log its aliases after allocation. A
                // KeyStoreException from aliases() ends up in the catch below and is only logged.
                LOGGER.debug("aliases after secure context: " + Collections.list(keystore.aliases()));
            }
            LOGGER.debug("secure card context successfully established");
        } catch (final Exception e) {
            // just log the problem
            LOGGER.debug("secure card context allocation failed: " + e.getMessage());
        }
    }
}
