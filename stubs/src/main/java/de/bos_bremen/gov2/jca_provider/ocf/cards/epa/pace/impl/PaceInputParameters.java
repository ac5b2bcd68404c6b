// Stand-in for the middleware's PACE input parameters, which are not to be had.
package de.bos_bremen.gov2.jca_provider.ocf.cards.epa.pace.impl;

import de.bos_bremen.common.asn1.cvc.CertificateHolderAuthorizationTemplate;
import de.bos_bremen.gov2.jca_provider.ocf.SecureCard;

public class PaceInputParameters implements SecureCard.SecurityProtocolParameter {

    private final int passwordReference;
    private final String password;
    private final CertificateHolderAuthorizationTemplate chat;
    private final byte[] certificateDescription;

    /**
     * A null password is asked for by the middleware; a null CHAT asks for no terminal rights.
     */
    public PaceInputParameters(int passwordReference, String password, CertificateHolderAuthorizationTemplate chat,
            byte[] certificateDescription) {
        this.passwordReference = passwordReference;
        this.password = password;
        this.chat = chat;
        this.certificateDescription = certificateDescription;
    }

    @Override
    public String toString() {
        return "PACE password " + passwordReference + (password == null ? " (asked for)" : "") + ", " + chat
                + (certificateDescription == null ? "" : ", with certificate description");
    }
}
