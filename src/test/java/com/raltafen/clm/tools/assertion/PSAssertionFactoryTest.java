/*
 * Tests PSAssertionFactory through three sources of key: a CPS card read by the CryptoLib stub, a
 * client keystore named by javax.net.ssl properties, and a key and certificate passed in directly.
 * One RSA key pair and one certificate serve every test. A test that needs a card writes it into a
 * temporary PKCS#12 file, and the system properties are cleared after each test so none reaches
 * the next.
 */
package com.raltafen.clm.tools.assertion;

import static com.raltafen.clm.tools.assertion.TestCards.first;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltafen.clm.tools.assertion.model.SAMLData;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.w3c.dom.Element;

class PSAssertionFactoryTest {

  private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
  /**
   * The CN of the test certificate, which the factory compares with the user id it is given.
   */
  private static final String CPS_ID = "899700218896";

  private static KeyPair keys;
  private static X509Certificate cps;

  /**
   * A new directory for each test, so every keystore file is fresh.
   */
  @TempDir
  Path dir;

  @BeforeAll
  static void makeCard() throws Exception {
    keys = TestCards.keyPair();
    cps = TestCards.certificate(keys, "CN=" + CPS_ID + ",O=Test", 0);
  }

  @AfterEach
  void clearSettings() {
    // Clears both the card stub's properties and the client keystore ones, since a leftover
    // cardFile would let the no-card test find a card.
    for (String key : new String[] {"cryptolib.cardFile", "cryptolib.cardPassword", "javax.net.ssl.keyStore",
      "javax.net.ssl.keyStorePassword", "javax.net.ssl.privateKeyPassword", "javax.net.ssl.key.alias"}) {
      System.clearProperty(key);
    }
  }

  /**
   * The stub reads the first key entry of this file, so inserting a card means writing the shared
   * key and the given certificate into it.
   */
  private void insertCard(X509Certificate certificate) throws Exception {
    System.setProperty("cryptolib.cardFile", TestCards.keystore(dir, "card", keys, certificate).toString());
    System.setProperty("cryptolib.cardPassword", "changeit");
  }

  /**
   * Checks the signature against the CPS certificate, then the Issuer (the certificate's subject
   * DN), the NameID with qualifier CPS, and the SyncAppId attribute.
   */
  private static void assertPSAssertion(Element assertion, String syncAppId) throws Exception {
    assertTrue(TestCards.validates(assertion, cps));
    assertEquals(cps.getSubjectDN().toString(), first(assertion, SAML, "Issuer").getTextContent());
    Element nameId = first(assertion, SAML, "NameID");
    assertEquals(CPS_ID, nameId.getTextContent());
    assertEquals("CPS", nameId.getAttribute("NameQualifier"));
    assertEquals(syncAppId, first(assertion, SAML, "AttributeValue").getTextContent());
    assertEquals("SyncAppId", first(assertion, SAML, "Attribute").getAttribute("Name"));
  }

  @Test
  void signsWithGivenCertificateAndKey() throws Exception {
    SAMLData data = new PSAssertionFactory().createAssertion(cps, keys.getPrivate(), "SYNC-1", CPS_ID);
    assertPSAssertion((Element) data.getAssertionPS(), "SYNC-1");
  }

  @Test
  void signsTokenWithCpsCard() throws Exception {
    insertCard(cps);
    // The card path returns the token as Base64-encoded XML, hence parseToken.
    assertPSAssertion(TestCards.parseToken(new PSAssertionFactory().createAssertion("SYNC-1", CPS_ID)), "SYNC-1");
    // Without ids any card with a CN is taken, and no attribute is added.
    Element anyUser = TestCards.parseToken(new PSAssertionFactory().createAssertion());
    assertTrue(TestCards.validates(anyUser, cps));
    assertNull(first(anyUser, SAML, "Attribute"));
  }

  @Test
  void refusesCardOfAnotherUserOrNoCard() throws Exception {
    // No cryptolib.cardFile is set yet, so the stub cannot read a card and TOOLS_ASS_000 is
    // expected. After insertion, a user id that differs from the card's CN gives TOOLS_ASS_001.
    AssertionException noCard = assertThrows(AssertionException.class,
      () -> new PSAssertionFactory().createAssertion("SYNC-1", CPS_ID));
    assertEquals("TOOLS_ASS_000", noCard.getCode());
    insertCard(cps);
    AssertionException otherUser = assertThrows(AssertionException.class,
      () -> new PSAssertionFactory().createAssertion("SYNC-1", "810001234567"));
    assertEquals("TOOLS_ASS_001", otherUser.getCode());
  }

  @Test
  void refusesToSignWithoutCardTypeExtension() throws Exception {
    // Same key and CN but no card-type extension, so signing is refused with TOOLS_ASS_000.
    X509Certificate noCardType = TestCards.certificate(keys, "CN=" + CPS_ID, null);
    AssertionException e = assertThrows(AssertionException.class,
      () -> new PSAssertionFactory().createAssertion(noCardType, keys.getPrivate(), "SYNC-1", CPS_ID));
    assertEquals("TOOLS_ASS_000", e.getCode());
  }

  /**
   * Card types 0 to 3 map to CPS, CPF, CDE-CPE and CPA. In CsvSource an empty field is null, so
   * type 4 and a missing extension both expect no NameID at all.
   */
  @ParameterizedTest
  @CsvSource({"0, CPS", "1, CPF", "2, CDE-CPE", "3, CPA", "4,", ","})
  void qualifiesSubjectWithCardType(Integer cardType, String qualifier) throws Exception {
    X509Certificate certificate = TestCards.certificate(keys, "CN=" + CPS_ID, cardType);
    // Unsigned, so no card or key is involved and only the certificate's extension matters.
    Element assertion = (Element) new PSAssertionFactory().createUnsignedAssertion(certificate, CPS_ID, null)
      .getAssertionPS();
    Element nameId = first(assertion, SAML, "NameID");
    if (qualifier == null) {
      assertNull(nameId);
    } else {
      assertEquals(qualifier, nameId.getAttribute("NameQualifier"));
    }
  }

  @Test
  void signsClientTokenFromKeystore() throws Exception {
    X509Certificate client = TestCards.certificate(keys, "CN=client-1,O=Test", null);
    // The keystore path, store password, key password and alias all come from these properties.
    // The certificate has no card-type extension, yet the NameQualifier is expected to be
    // Software.
    System.setProperty("javax.net.ssl.keyStore", TestCards.keystore(dir, "client", keys, client).toString());
    System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
    System.setProperty("javax.net.ssl.privateKeyPassword", "changeit");
    System.setProperty("javax.net.ssl.key.alias", "client");

    Element assertion = TestCards.parseToken(new PSAssertionFactory().createAssertionClient("SYNC-1", "client-1"));
    assertTrue(TestCards.validates(assertion, client));
    assertEquals("Software", first(assertion, SAML, "NameID").getAttribute("NameQualifier"));
    assertEquals("client-1", first(assertion, SAML, "NameID").getTextContent());
    assertEquals("SYNC-1", first(assertion, SAML, "AttributeValue").getTextContent());
    assertEquals("SyncAppId", first(assertion, SAML, "Attribute").getAttribute("Name"));

    // With no syncAppId and a client id other than the certificate's CN, TOOLS_ASS_002 is
    // expected.
    AssertionException e = assertThrows(AssertionException.class,
      () -> new PSAssertionFactory().createAssertionClient(null, "client-2"));
    assertEquals("TOOLS_ASS_002", e.getCode());
  }

  @Test
  void appliesSignatureMadeElsewhere() throws Exception {
    // External signing, in call order: build the unsigned assertion, compute the digest, get the
    // data to sign, sign it outside the factory, then apply that signature with the same digest.
    PSAssertionFactory factory = new PSAssertionFactory();
    String unsignedPS = factory.createUnsignedAssertionPS("issuer-1", CPS_ID, Map.of("SyncAppId", "SYNC-1"));
    Element parsed = TestCards.parse(unsignedPS);
    assertEquals("issuer-1", first(parsed, SAML, "Issuer").getTextContent());
    assertEquals(CPS_ID, first(parsed, SAML, "NameID").getTextContent());

    SAMLData data = factory.createUnsignedAssertion(cps, CPS_ID, Map.of("SyncAppId", "SYNC-1"));
    String digest = factory.computeDigest(data.getAssertionPS());
    Signature signer = Signature.getInstance("SHA256withRSA");
    signer.initSign(keys.getPrivate());
    // prepareDataToSign returns Base64. Its decoded bytes are what SHA256withRSA signs, and that
    // algorithm hashes them itself.
    signer.update(Base64.getDecoder().decode(factory.prepareDataToSign(data.getId(), digest)));
    String signature = Base64.getEncoder().encodeToString(signer.sign());

    Element signed = (Element) factory.applySignature(data, digest, signature, cps).getAssertionPS();
    // The Signature must sit right after Issuer, as the first two children show.
    assertEquals("Issuer", signed.getChildNodes().item(0).getLocalName());
    assertEquals("Signature", signed.getChildNodes().item(1).getLocalName());
    assertTrue(TestCards.validates(signed, cps));
  }

  @Test
  @SuppressWarnings("deprecation")
  void deprecatedFactoryDelegates() throws Exception {
    insertCard(cps);
    // The deprecated SAMLAssertionFactory must give the same results on both the card path and the
    // key-and-certificate path.
    SAMLAssertionFactory deprecated = new SAMLAssertionFactory();
    assertPSAssertion(TestCards.parseToken(deprecated.createAssertionPS("SYNC-1", CPS_ID)), "SYNC-1");
    assertPSAssertion((Element) deprecated.createAssertionPS(cps, keys.getPrivate(), "SYNC-1", CPS_ID)
      .getAssertionPS(), "SYNC-1");
  }
}
