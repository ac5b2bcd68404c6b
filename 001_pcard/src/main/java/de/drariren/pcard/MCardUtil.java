/*
 * Decides whether a card needs a secure signing context and establishes it.
 * allocateSecureCardContext asks SecureCardContext.getSecureCardContext for the first enum entry
 * whose card types, terminal environment and security protocol match the card and that finds
 * qualified-signature keys on it. If any of those keys lacks an X.509 certificate, it allocates
 * the entry's protocol on the SecureCard service. For entries that do not update themselves, it
 * then fires removed and added events through CardTerminalManager. The PACE parameters, key filter
 * and environment checks are static objects built at class load and shared by the enum constants.
 * The terminal test accepts only PC/SC terminals that report the PACE eSign capability.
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MCardUtil
{

    /**
     * Logger used only by the static block; LOGGER below serves the other methods.
     */
    private static final Logger  LOG                                                   = LogManager.getLogger(MCardUtil.class);

    /**
     * Accepts a key when every bit of the qualified-signature type value is also set in the key's
     * type value. For example, if that value were binary 100, keys of type 110 or 100 pass and 010
     * fails. Both enum constants use this filter.
     */
    private static final Filter<CardKey>    FILTER_KEYS_QUALIFIED_SIGNATURE                 = new de.bos_bremen.common.Filter<CardKey>()
                                                                                            {

                                                                                                public Class<CardKey> getFilterClass()
                                                                                                {
                                                                                                    return CardKey.class;
                                                                                                }

                                                                                                @Override
                                                                                                public boolean accept(CardKey key)
                                                                                                {
                                                                                                    return (key.getTypeValue() & CardKey.CardKeyTypeEnum.QUALIFIED_SIGNATURE
                                                                                                            .getTypeValue()) == CardKey.CardKeyTypeEnum.QUALIFIED_SIGNATURE
                                                                                                            .getTypeValue();
                                                                                                }

                                                                                            };


    /** The logger instance. */
    private static final Logger  LOGGER                                                = LogManager.getLogger(MCardUtil.class);

    /**
     * PACE parameters for the nPA signing context. They are assigned in the static block and stay
     * null when the signature-terminal CHAT cannot be built.
     */
    private static final SecureCard.SecurityProtocolParameter      NPA_SECURE_CARD_SIGNING_CONTEXT_PARAMETER;

    /**
     * PACE with the CAN key and no further inputs, used for the TCOS SC20 card types.
     */
    private static final SecureCard.SecurityProtocolParameter      TCOS_SC20_SECURE_CARD_SIGNING_CONTEXT_PARAMETER = new PaceInputParameters(
            PACE.USE_CAN_KEY, null, null, null);


    /**
     * Allows the nPA context only for a non-null card whose terminal passes isRFIDComfortTerminal.
     */
    private static final SecureCardEnvironment          SECURE_CARD_SIGNING_ENVIRONMENT_NPA             = new SecureCardEnvironment()
                                                                                                        {

                                                                                                            @Override
                                                                                                            public boolean isSecureContextSupported(
                                                                                                                    Card card)
                                                                                                            {
                                                                                                                boolean result = false;
                                                                                                                if (card != null)
                                                                                                                {
                                                                                                                    result = isRFIDComfortTerminal(card
                                                                                                                            .getTerminal());
                                                                                                                }
                                                                                                                return result;
                                                                                                            }
                                                                                                        };

    /**
     * Places no terminal requirement, so matching depends only on card type, protocol and keys.
     */
    private static final SecureCardEnvironment          SECURE_CARD_ENVIRONMENT_ALWAYS                  = new SecureCardEnvironment()
                                                                                                        {

                                                                                                            @Override
                                                                                                            public boolean isSecureContextSupported(
                                                                                                                    Card card)
                                                                                                            {
                                                                                                                return true;
                                                                                                            }
                                                                                                        };

    static
    {
        // PACE with CAN and a signature terminal CHAT; stays null if the CHAT cannot be built
        PaceInputParameters tmpNPAPaceInputParameters = null;
        // Any exception from building the CHAT or the parameters is logged at debug with its
        // message only. The final field is still assigned afterwards, so class loading does not
        // fail.
        try
        {
            tmpNPAPaceInputParameters = new PaceInputParameters(
                    PACE.USE_CAN_KEY,
                    null,
                    CertificateHolderAuthorizationTemplate.createFromOIDAndChatMatrix(
                            SignatureTerminals.OID_SIGNATURE_TERMINAL,
                            new byte[] { 3 }),
                    null);
        }
        catch (Exception e)
        {
            LOG.debug(e.getMessage());
        }
        NPA_SECURE_CARD_SIGNING_CONTEXT_PARAMETER = tmpNPAPaceInputParameters;
    }

    /**
     * Callback that lets getSecureCardContext ask whether the card's current terminal allows a
     * context.
     */
    private interface SecureCardEnvironment
    {

        boolean isSecureContextSupported(Card card);

    }

    /**
     * Declaration order is the search order in getSecureCardContext, so NPA_SIGN is tried before
     * TELESEC_SC20_SIGN. Each constant fixes its card types, environment, application names,
     * protocol with parameters, key filter, and whether the card updates its own data.
     */
    private enum SecureCardContext
    {

        /**
         * nPA entry: uses EAC2 PACE-plus and needs a comfort terminal. Its parameter may be null
         * if the static block failed.
         */
        NPA_SIGN(Card.CardTypeEnum.NPA,
                MCardUtil.SECURE_CARD_SIGNING_ENVIRONMENT_NPA,
                "MF",
                SecureCard.SecurityProtocol.EAC2_PACEPLUS,
                MCardUtil.NPA_SECURE_CARD_SIGNING_CONTEXT_PARAMETER,
                MCardUtil.FILTER_KEYS_QUALIFIED_SIGNATURE,
                false),

        /**
         * Covers two TCOS card types on any terminal, using plain EAC2 PACE with CAN.
         */
        TELESEC_SC20_SIGN(new Card.CardTypeEnum[] {
                Card.CardTypeEnum.TCOS30_SC20M_RFID,
                Card.CardTypeEnum.TCOS30_SC20_RFID },
                MCardUtil.SECURE_CARD_ENVIRONMENT_ALWAYS,
                new String[] { "MF" },
                SecureCard.SecurityProtocol.EAC2_PACE,
                MCardUtil.TCOS_SC20_SECURE_CARD_SIGNING_CONTEXT_PARAMETER,
                MCardUtil.FILTER_KEYS_QUALIFIED_SIGNATURE,
                false);

        private final List<String>        listApplicationNames;

        private final List<Card.CardTypeEnum>          listCardTypes;

        private final Filter<CardKey>                  filterKeys;

        /**
         * Integer forms of listCardTypes, precomputed so matching can test card.getTypeValue()
         * with contains.
         */
        private final List<Integer>  listCardTypeValues;

        private final SecureCard.SecurityProtocol      securityProtocol;

        private final boolean                 cardInternallyUpdating;

        private final SecureCardEnvironment    environment;

        private final SecureCard.SecurityProtocolParameter securityProtocolParameter;

        /**
         * Single-type constructor; wraps its card type and application name in one-element
         * fixed-size lists.
         */
        SecureCardContext(
                Card.CardTypeEnum cardType,
                SecureCardEnvironment environment,
                String applicationName,
                SecureCard.SecurityProtocol securityProtocol,
                SecureCard.SecurityProtocolParameter securityProtocolParameter,
                Filter<CardKey> filterKeys,
                boolean cardInternallyUpdating)
        {
            this(Arrays.asList(
                    cardType),
                    environment,
                    Arrays.asList(applicationName),
                    securityProtocol,
                    securityProtocolParameter,
                    filterKeys,
                    cardInternallyUpdating);
        }

        /**
         * Array constructor; Arrays.asList wraps the arrays as fixed-size lists backed by them.
         */
        SecureCardContext(
                Card.CardTypeEnum[] cardTypes,
                SecureCardEnvironment environment,
                String[] applicationNames,
                SecureCard.SecurityProtocol securityProtocol,
                SecureCard.SecurityProtocolParameter securityProtocolParameter,
                Filter<CardKey> filterKeys,
                boolean cardInternallyUpdating)
        {
            this(Arrays.asList(cardTypes),
                    environment,
                    Arrays.asList(applicationNames),
                    securityProtocol,
                    securityProtocolParameter,
                    filterKeys,
                    cardInternallyUpdating);
        }

        /**
         * Main constructor that the other two delegate to. The card type list is kept as passed,
         * and its type values are copied into a new ArrayList.
         */
        SecureCardContext(
                List<Card.CardTypeEnum> listCardTypes,
                SecureCardEnvironment environment,
                List<String> listApplicationNames,
                SecureCard.SecurityProtocol securityProtocol,
                SecureCard.SecurityProtocolParameter securityProtocolParameter,
                Filter<CardKey> filterKeys,
                boolean cardInternallyUpdating)
        {
            this.listCardTypes = listCardTypes;
            this.listCardTypeValues = new ArrayList<Integer>();
            for (Card.CardTypeEnum cardTypeEnum : listCardTypes)
            {
                this.listCardTypeValues.add(cardTypeEnum.getTypeValue());
            }
            this.environment = environment;
            this.listApplicationNames = listApplicationNames;
            this.securityProtocol = securityProtocol;
            this.securityProtocolParameter = securityProtocolParameter;
            this.filterKeys = filterKeys;
            this.cardInternallyUpdating = cardInternallyUpdating;
        }

        /**
         * Returns the first constant in declaration order that meets all four conditions. It
         * returns null for a null card, a card service that is not a SecureCard, or no match. The
         * conditions short-circuit, so getKeys is queried only after the type, environment and
         * protocol checks pass. A constant is chosen only when the service's current protocol
         * differs from its own, so a card already running that protocol is not matched.
         */
        public static SecureCardContext getSecureCardContext(Card card)
        {
            SecureCardContext result = null;
            if (card != null)
            {
                GovCS cardService = card.getCardService();
                if (SecureCard.class.isInstance(cardService))
                {
                    for (SecureCardContext secureCardContext : SecureCardContext
                            .values())
                    {
                        if (secureCardContext.listCardTypeValues.contains(card.getTypeValue())
                                && secureCardContext.environment.isSecureContextSupported(card)
                                && ((SecureCard) cardService)
                                        .getSecurityProtocol() != secureCardContext.securityProtocol
                                && !secureCardContext.getKeys(card).isEmpty())
                        {
                            result = secureCardContext;
                            break;
                        }
                    }
                }
            }
            return result;
        }

        public List<String> getListApplicationNames()
        {
            return listApplicationNames;
        }

        public List<Card.CardTypeEnum> getListCardTypes()
        {
            return listCardTypes;
        }

        public Filter<CardKey> getFilterKeys()
        {
            return filterKeys;
        }

        public List<Integer> getListCardTypeValues()
        {
            return listCardTypeValues;
        }

        public SecureCard.SecurityProtocol getSecurityProtocol()
        {
            return securityProtocol;
        }

        public boolean isCardInternallyUpdating()
        {
            return cardInternallyUpdating;
        }

        public SecureCardEnvironment getEnvironment()
        {
            return environment;
        }

        public SecureCard.SecurityProtocolParameter getSecurityProtocolParameter()
        {
            return securityProtocolParameter;
        }

        /**
         * Reads the keys that this constant's filter accepts from the card, with the same count
         * argument for both constants. A null card gives an empty immutable list.
         */
        public Collection<CardKey> getKeys(Card card)
        {
            if (card != null)
            {
                return card.getKeyCollection(
                        filterKeys,
                        1);
            }
            return Collections.emptyList();
        }

        /**
         * Appends every field after the constant name, one per line, for logging.
         */
        @Override
        public String toString()
        {
            return super.toString()
                    + "\n  CardTypes: " + this.getListCardTypes()
                    + "\n  CardTypesValues: " + this.getListCardTypeValues()
                    + "\n  Applications: " + this.getListApplicationNames()
                    + "\n  Environment: " + this.getEnvironment()
                    + "\n  SecurityProtocol: " + this.getSecurityProtocol()
                    + "\n  SecurityProtocolParameter: "
                    + this.getSecurityProtocolParameter()
                    + "\n  KeyFilter: " + this.getFilterKeys()
                    + "\n  CardInternallyUpdating: "
                    + this.isCardInternallyUpdating();
        }
    }

    /**
     * avoid utility class instantiantion
     */
    private MCardUtil()
    {

    }

    /**
     * Logs the provider version and the configured card service factory at debug level.
     */
    public static void logMCardVersion()
    {
        LOGGER.debug("Version of MCard: " + OCFProvider.getVersionString());
        LOGGER.debug("MCard uses as CardServiceFactory: "
                + OCFProvider.Settings.getInstance().getCardServiceFactory());
    }

    /**
     * Null-safe bridge from the model Terminal to its OCF CardTerminal; a null terminal gives
     * false.
     */
    public static boolean isRFIDComfortTerminal(Terminal terminal)
    {
        boolean result = false;
        if (terminal != null)
        {
            result = isRFIDComfortTerminal(terminal.getCardTerminal());
        }
        return result;
    }

    /**
     * Returns true only for a JPCSCCardTerminal whose PC/SC 2.0 features report a PACE capability
     * list containing ESIGN. A null at any step, including a null or non-PC/SC terminal, gives
     * false.
     */
    public static boolean isRFIDComfortTerminal(CardTerminal terminal)
    {
        boolean result = false;
        if (JPCSCCardTerminal.class.isInstance(terminal))
        {
            JPCSCCardTerminal pcscCardTerminal = JPCSCCardTerminal.class
                    .cast(terminal);

            Pcsc20Features pcsc20Features = pcscCardTerminal
                    .getPcsc20Features();
            if (pcsc20Features != null)
            {
                PaceCapabilities paceCapabilities = pcsc20Features
                        .getPaceCapabilities();
                if (paceCapabilities != null)
                {
                    List<PaceConstants.PaceCapabilityEnum> listPaceCapabilities;
                    listPaceCapabilities = paceCapabilities.getCapabilitiesList();
                    if (listPaceCapabilities != null)
                    {
                        LOGGER.debug("pace capabilities of terminal '"
                                + terminal.getName()
                                + "': "
                                + listPaceCapabilities);
                        result = listPaceCapabilities
                                .contains(PaceConstants.PaceCapabilityEnum.ESIGN);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Does nothing for a null card, when no context matches, or when every matching key already
     * has an X.509 certificate.
     */
    public static void allocateSecureCardContext(Card card, KeyStore keystore)
    {
        LOGGER.info("allocateSecureCardContext()");
        if (card == null)
        {
            return;
        }
        SecureCardContext secureCardContext = SecureCardContext
                .getSecureCardContext(card);
        LOGGER.info("required secure card context for application present: "
                + (secureCardContext != null));
        if (secureCardContext == null)
        {
            return;
        }
        Collection<CardKey> collectionKeys = secureCardContext
                .getKeys(card);
        boolean allocate = false;
        // Sets the flag if at least one qualified-signature key lacks a certificate. The loop
        // continues after the first hit without changing the outcome.
        for (CardKey cardKey : collectionKeys)
        {
            if (cardKey.getInfo().getX509Certificate() == null)
            {
                allocate = true;
            }
        }
        if (!allocate)
        {
            return;
        }
        try
        {
            GovCS cardService = card.getCardService();
            // getSecureCardContext returned non-null only after checking that this card's service
            // is a SecureCard.
            SecureCard secureCard = SecureCard.class.cast(cardService);
            // Establishes the constant's protocol with its parameters. Only a successful
            // allocation leads to the events and the alias logging.
            SecureCard.SecurityProtocolResult<? extends Object> secureContextAllocationResult = secureCard
                    .allocateSecureContext(
                            secureCardContext.securityProtocol,
                            secureCardContext.securityProtocolParameter);
            if (secureContextAllocationResult
                    .isSecurityProtocolSuccessfulAllocated())
            {
                // When the card does not refresh its own data, the same service is announced as
                // removed and then added again on the CardTerminalManager instance. Both constants
                // set this flag to false, so this branch runs after every successful allocation.
                if (!secureCardContext.cardInternallyUpdating)
                {
                    LOGGER.debug("try externally updating card informations ...");
                    CardTerminalManager.getInstance(
                            null,
                            null,
                            null).fireGovCSRemoved(cardService);
                    CardTerminalManager.getInstance(
                            null,
                            null,
                            null).fireGovCSAdded(cardService);
                }
                // Lists the keystore aliases after allocation, so the effect on the keystore shows
                // in the debug log.
                LOGGER.debug("aliases after secure context: "
                        + Collections.list(keystore.aliases()));
            }
            LOGGER.debug("secure card context successfully established");
        }
        catch (Exception e)
        {
            // Every failure in the allocation path is swallowed and logged at debug with its
            // message only; the caller gets no signal.
            LOGGER.debug("secure card context allocation failed: "
                    + e.getMessage());
        }
    }


}
