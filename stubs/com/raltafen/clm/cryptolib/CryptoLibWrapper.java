/*
 * Stand-in of the CryptoLib card library, a device this machine lacks. It plays the inserted CPS
 * card: the signature certificate and private key are the first key entry of the PKCS#12 file
 * named by the system property cryptolib.cardFile, whose password is cryptolib.cardPassword.
 * The real library replaces it; it is not packaged in the jar.
 */
package com.raltafen.clm.cryptolib;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;

public final class CryptoLibWrapper {

  public enum Mode {
    DISPLAY_ALL_ERRORS,
    DISPLAY_UNSIGNED_ERRORS
  }

  private static Mode mode = Mode.DISPLAY_ALL_ERRORS;

  private CryptoLibWrapper() {
  }

  public static void setMode(final Mode newMode) {
    mode = newMode;
  }

  public static X509Certificate getSignatureCertificate() throws CryptoLibException {
    return (X509Certificate) readCard().getCertificate();
  }

  public static PrivateKey getSignaturePrivateKey() throws CryptoLibException {
    return readCard().getPrivateKey();
  }

  private static KeyStore.PrivateKeyEntry readCard() throws CryptoLibException {
    final String cardFile = System.getProperty("cryptolib.cardFile");
    final char[] password = System.getProperty("cryptolib.cardPassword", "").toCharArray();
    try (InputStream in = new FileInputStream(cardFile)) {
      final KeyStore card = KeyStore.getInstance("PKCS12");
      card.load(in, password);
      for (String alias : Collections.list(card.aliases())) {
        if (card.isKeyEntry(alias)) {
          return (KeyStore.PrivateKeyEntry) card.getEntry(alias, new KeyStore.PasswordProtection(password));
        }
      }
      throw new IllegalStateException("no key on the card");
    } catch (Exception e) {
      throw new CryptoLibException("CPS card unreadable (" + mode + "): " + cardFile, e);
    }
  }
}
