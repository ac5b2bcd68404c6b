/*
 * Callback that receives a key store when a card is added and supplies one on request.
 */
package de.drariren.pcard;

import java.security.KeyStore;

public interface PCardCaller {

    void onCardAdded(KeyStore keystore);    
    
    KeyStore getKeyStore();
}
