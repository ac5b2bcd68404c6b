// Stand-in for the middleware's key store listener, which is not to be had.
package de.bos_bremen.gov2.jca_provider;

public interface OCFKeyStoreListener {

    void aliasAdded(String alias);

    void aliasRemoved(String alias);
}
