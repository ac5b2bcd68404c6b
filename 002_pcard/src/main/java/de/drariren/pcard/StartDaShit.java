/*
 * Registers itself as the callback of a new PCardListener and keeps main running 30 seconds; when
 * onCardAdded is called, it keeps the given keystore and prints each alias to standard error.
 */
package de.drariren.pcard;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Collections;

public class StartDaShit implements PCardCaller
{

  private KeyStore store;

  public static void main(String[] args) throws InterruptedException
  {
    StartDaShit shitty = new StartDaShit();
    new PCardListener(shitty, null);

    // Holds main for 30 seconds so callbacks can arrive.
    Thread.sleep(30000);
  }

  @Override
  public void onCardAdded(KeyStore keystore)
  {
    store = keystore;
    try
    {
      // KeyStore.aliases throws KeyStoreException if the keystore was never loaded.
      Collections.list(store.aliases()).forEach(entry -> System.err.println("-------------->" + entry));
    }
    catch (KeyStoreException e)
    {
      e.printStackTrace();
    }
  }

  @Override
  public KeyStore getKeyStore()
  {
    return null;
  }

}
