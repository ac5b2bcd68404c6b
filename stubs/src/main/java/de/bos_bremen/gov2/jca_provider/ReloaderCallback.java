// Stand-in for the middleware's reloader callback, which is not to be had: the key store hands it the
// reloader when it is loaded.
package de.bos_bremen.gov2.jca_provider;

public interface ReloaderCallback {

    Reloader getReloader();

    void setReloader(Reloader reloader);
}
