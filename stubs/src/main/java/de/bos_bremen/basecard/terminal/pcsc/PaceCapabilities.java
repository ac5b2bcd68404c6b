// Stand-in for the middleware's PACE capabilities of a PC/SC reader, which are not to be had.
package de.bos_bremen.basecard.terminal.pcsc;

import java.util.List;

public class PaceCapabilities {

    private final List<PaceConstants.PaceCapabilityEnum> capabilities;

    public PaceCapabilities(List<PaceConstants.PaceCapabilityEnum> capabilities) {
        this.capabilities = List.copyOf(capabilities);
    }

    public List<PaceConstants.PaceCapabilityEnum> getCapabilitiesList() {
        return capabilities;
    }
}
