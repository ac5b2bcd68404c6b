// Stand-in for the middleware's PC/SC card terminal, which is not to be had, with no device behind it:
// a folder is the reader. Its optional reader.properties lists the PACE capabilities (pace=...), and
// card.properties is there while a card is in the reader.
package de.bos_bremen.opencard.terminal.pcsc;

import de.bos_bremen.basecard.terminal.pcsc.PaceCapabilities;
import de.bos_bremen.basecard.terminal.pcsc.PaceConstants.PaceCapabilityEnum;
import de.bos_bremen.basecard.terminal.pcsc.Pcsc20Features;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;

public class JPCSCCardTerminal extends CardTerminal {

    private final File folder;

    public JPCSCCardTerminal(File folder) {
        super(folder.getName(), folder.getPath());
        this.folder = folder;
    }

    public File getFolder() {
        return folder;
    }

    @Override
    public String getCardID(int slotID) throws CardTerminalException {
        Properties card = slotID == 0 ? getCardProperties() : null;
        if (card == null) {
            throw new CardTerminalException("no card in slot " + slotID + " of " + getName());
        }
        return card.getProperty("atr");
    }

    /**
     * Null when the reader has no reader.properties: it offers no PC/SC 2.0 features.
     */
    public Pcsc20Features getPcsc20Features() {
        Properties reader = read("reader.properties");
        if (reader == null) {
            return null;
        }
        List<PaceCapabilityEnum> capabilities = new ArrayList<>();
        for (String name : reader.getProperty("pace", "").split(",")) {
            if (!name.isBlank()) {
                capabilities.add(PaceCapabilityEnum.valueOf(name.trim()));
            }
        }
        return new Pcsc20Features(new PaceCapabilities(capabilities));
    }

    /**
     * The card in the reader as its card.properties describe it; null while there is none.
     */
    public Properties getCardProperties() {
        return read("card.properties");
    }

    private Properties read(String fileName) {
        File file = new File(folder, fileName);
        if (!file.isFile()) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return properties;
    }
}
