// Stand-in for the middleware's key store parameter stream, which is not to be had: an empty stream
// that carries the callbacks and settings to KeyStore "OCF".load.
package de.bos_bremen.gov2.jca_provider;

import de.bos_bremen.gov2.jca_provider.ocf.CertificateLoader;
import de.bos_bremen.gov2.jca_provider.ocf.ProgressSessionListener;

import java.awt.Frame;
import java.io.InputStream;
import java.util.Properties;

public class OCFKeyStoreParameterInputStream extends InputStream {

    // The stand-in shows no progress and no dialog: these two are kept only.
    private ProgressSessionListener progressSessionListener;
    private OCFKeyStoreListener keyStoreListener;
    private Frame ownerWindow;
    private Properties ocfProperties;
    private CertificateLoader certLoader;
    private ReloaderCallback reloaderCallback;

    @Override
    public int read() {
        return -1;
    }

    public void setProgressSessionListener(ProgressSessionListener progressSessionListener) {
        this.progressSessionListener = progressSessionListener;
    }

    public void setOCFKeyStoreListener(OCFKeyStoreListener keyStoreListener) {
        this.keyStoreListener = keyStoreListener;
    }

    public OCFKeyStoreListener getOCFKeyStoreListener() {
        return keyStoreListener;
    }

    public void setOwnerWindow(Frame ownerWindow) {
        this.ownerWindow = ownerWindow;
    }

    public void setOCFProperties(Properties ocfProperties) {
        this.ocfProperties = ocfProperties;
    }

    public Properties getOCFProperties() {
        return ocfProperties;
    }

    public void setCertLoader(CertificateLoader certLoader) {
        this.certLoader = certLoader;
    }

    public CertificateLoader getCertLoader() {
        return certLoader;
    }

    public void setReloaderCallback(ReloaderCallback reloaderCallback) {
        this.reloaderCallback = reloaderCallback;
    }

    public ReloaderCallback getReloaderCallback() {
        return reloaderCallback;
    }
}
