// Stand-in for the middleware's key store "OCF", which is not to be had: a read-only view of the keys
// whose certificates the stand-in's card readers can read (see CardTerminalManager).
package de.bos_bremen.gov2.jca_provider;

import de.bos_bremen.gov2.jca_provider.ocf.CardTerminalManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

public final class OCFKeyStoreSpi extends KeyStoreSpi {

    private CardTerminalManager manager;

    /**
     * Keeps what is set on the stream, hands the reloader callback a reloader and starts watching the
     * card readers.
     */
    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException {
        if (!(stream instanceof OCFKeyStoreParameterInputStream)) {
            throw new IOException("KeyStore OCF loads from an OCFKeyStoreParameterInputStream");
        }
        OCFKeyStoreParameterInputStream parameters = (OCFKeyStoreParameterInputStream) stream;
        manager = CardTerminalManager.getInstance(parameters.getOCFProperties(), parameters.getCertLoader(),
                parameters.getOCFKeyStoreListener());
        if (parameters.getReloaderCallback() != null) {
            parameters.getReloaderCallback().setReloader(
                    properties -> CardTerminalManager.getInstance(properties, null, null).reload());
        }
        manager.start();
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(manager.aliases());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return manager.aliases().contains(alias);
    }

    @Override
    public int engineSize() {
        return manager.aliases().size();
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return manager.getCertificateChain(alias);
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        Certificate[] chain = manager.getCertificateChain(alias);
        return chain == null ? null : chain[0];
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        for (String alias : manager.aliases()) {
            if (cert.equals(engineGetCertificate(alias))) {
                return alias;
            }
        }
        return null;
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return engineContainsAlias(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return false;
    }

    /**
     * The private keys stay on the cards: the stand-in has none to give.
     */
    @Override
    public Key engineGetKey(String alias, char[] password) {
        return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("KeyStore OCF is read-only");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("KeyStore OCF is read-only");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        throw new KeyStoreException("KeyStore OCF is read-only");
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        throw new KeyStoreException("KeyStore OCF is read-only");
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException {
        throw new IOException("KeyStore OCF is read-only");
    }
}
