/*
 * Stand-in of the MICA Vitale card-reader library, a device this machine lacks. It plays one card
 * inserted in every reader: its type is the system property mica.typeCarte (V2 when unset, no
 * card when blank), its KeyInfo values are mica.nature, mica.numSerieLogique, mica.numFabricant
 * and mica.cleMere. It signs the digest it is given with an RSA key of its own, made at start.
 * The real library replaces it; it is not packaged in the jar.
 */
package com.raltafen.clm.mica;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;

public class MICA {

  private static final KeyPair CARD_KEY = newCardKey();

  public String getTypeCarte() throws MicaException {
    final String typeCarte = System.getProperty("mica.typeCarte", "V2");
    if (typeCarte.isBlank()) {
      throw new MicaException("Pas de carte Vitale dans le lecteur");
    }
    return typeCarte;
  }

  public String getTypeCarte(final String resource) throws MicaException {
    return getTypeCarte();
  }

  public MicaResponse signeAssertion(final byte[] digest) throws MicaException {
    final String typeCarte = getTypeCarte();
    try {
      final Signature signature = Signature.getInstance("NONEwithRSA");
      signature.initSign(CARD_KEY.getPrivate());
      signature.update(digest);
      return new MicaResponse(signature.sign(), typeCarte, System.getProperty("mica.nature"),
        System.getProperty("mica.numSerieLogique"), System.getProperty("mica.numFabricant"),
        System.getProperty("mica.cleMere"));
    } catch (GeneralSecurityException e) {
      throw new MicaException(e.getMessage(), e);
    }
  }

  public MicaResponse signeAssertion(final String resource, final byte[] digest) throws MicaException {
    return signeAssertion(digest);
  }

  private static KeyPair newCardKey() {
    try {
      final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      return generator.generateKeyPair();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
