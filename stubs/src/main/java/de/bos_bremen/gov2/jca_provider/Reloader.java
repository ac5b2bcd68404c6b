// Stand-in for the middleware's reloader, which is not to be had.
package de.bos_bremen.gov2.jca_provider;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Properties;

public interface Reloader {

    /**
     * Forgets all card readers and cards and finds them again; properties that are not null replace
     * the OCF properties.
     */
    void reload(Properties ocfProperties) throws GeneralSecurityException, IOException;
}
