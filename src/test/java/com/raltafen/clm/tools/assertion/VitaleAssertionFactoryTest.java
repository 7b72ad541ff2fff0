/*
 * Tests Vitale and ApCV assertions with the MICA stub playing the card, driven by mica system
 * properties that are cleared after each test. Results are checked by their structure, by
 * recomputing the SHA-256 digest, and by comparing the SignedInfo with the canonical form produced
 * by Apache XML Security.
 */
package com.raltafen.clm.tools.assertion;

import static com.raltafen.clm.tools.assertion.TestCards.first;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class VitaleAssertionFactoryTest {

  private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
  private static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";
  /**
   * Namespace of the card's KeyInfo elements such as Type and CleMere.
   */
  private static final String VITALE = "http://www.sesam-vitale.fr/xmldsig/2011/12/vitale";

  @AfterEach
  void removeCard() {
    // An unset mica.typeCarte makes the stub report V2, so clearing gives the next test a V2 card
    // with no KeyInfo values.
    for (String key : new String[] {"mica.typeCarte", "mica.nature", "mica.numSerieLogique", "mica.numFabricant",
      "mica.cleMere"}) {
      System.clearProperty(key);
    }
  }

  /**
   * Base64 of SHA-256 over the UTF-8 bytes, the same form a DigestValue takes.
   */
  private static String base64Sha256(String text) throws Exception {
    return Base64.getEncoder().encodeToString(
      MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * Each card type must select its own SignatureMethod URI, which is a fixed prefix followed by
   * the second column.
   */
  @ParameterizedTest
  @CsvSource({"V2, V2-SHA256", "V1IGEA, V1IGEA-SHA256/20", "V1SCOT, V1SCOT-SHA256/6"})
  void signsVitaleAssertionForCardType(String typeCarte, String algorithm) throws Exception {
    System.setProperty("mica.typeCarte", typeCarte);
    System.setProperty("mica.numSerieLogique", "0001");
    System.setProperty("mica.numFabricant", "42");
    System.setProperty("mica.cleMere", "7");
    Element assertion = (Element) new VitaleAssertionFactory()
      .createAssertion("nom", "123456789", "1800175123456", "19800101");

    // Expected child order: an Issuer holding numSerie, then Signature, then Subject.
    assertEquals("Issuer", assertion.getFirstChild().getLocalName());
    assertEquals("123456789", assertion.getFirstChild().getTextContent());
    Node signature = assertion.getFirstChild().getNextSibling();
    assertEquals("Signature", signature.getLocalName());
    assertEquals("Subject", signature.getNextSibling().getLocalName());
    assertEquals("nom", first(assertion, SAML, "NameID").getTextContent());
    assertEquals("http://www.sesam-vitale.fr/xmldsig/2011/06/" + algorithm,
      first(assertion, DSIG, "SignatureMethod").getAttribute("Algorithm"));
    assertEquals(typeCarte, first(assertion, VITALE, "Type").getTextContent());
    assertEquals("0001", first(assertion, VITALE, "NumSerieLogique").getTextContent());
    assertEquals("42", first(assertion, VITALE, "NumFabricant").getTextContent());
    assertEquals("7", first(assertion, VITALE, "CleMere").getTextContent());
    // One statement each for nir and birthdate, since no apCVToken is passed.
    assertEquals(2, assertion.getElementsByTagNameNS(SAML, "AttributeStatement").getLength());

    String digest = first(assertion, DSIG, "DigestValue").getTextContent();
    // Without the Signature, the assertion is what the enveloped-signature transform sees, so its
    // text must hash to the DigestValue.
    assertion.removeChild(signature);
    assertEquals(base64Sha256(AbstractAssertionFactory.assertionToString(assertion)), digest);
  }

  @Test
  void leavesOutBlankValues() throws Exception {
    // Null nir and birthdate give no AttributeStatement. With the properties cleared, the stub
    // returns only the default V2 type.
    Element assertion = (Element) new VitaleAssertionFactory().createAssertion("nom", "123456789", null, null);
    assertNull(first(assertion, SAML, "AttributeStatement"));
    assertEquals("V2", first(assertion, VITALE, "Type").getTextContent());
    assertNull(first(assertion, VITALE, "NumSerieLogique"));
    assertNull(first(assertion, VITALE, "NumFabricant"));
    assertNull(first(assertion, VITALE, "CleMere"));
  }

  @Test
  void signsAnyDocumentInNamedReader() throws Exception {
    // A document that is not an assertion, with non-ASCII text, checks that any root element, ID
    // and UTF-8 content are handled.
    String document = "<Document xmlns=\"urn:test\" ID=\"_1\"><Subject>Hélène</Subject></Document>";
    String signed = new AssertionSignature(document, "_1").signDocument("lecteur-2");
    // The Signature, in the xmldsig namespace, goes right before Subject, which here is the first
    // child.
    assertTrue(signed.startsWith("<Document xmlns=\"urn:test\" ID=\"_1\"><Signature xmlns=\"" + DSIG + "\">"));
    assertTrue(signed.endsWith("</Signature><Subject>Hélène</Subject></Document>"));

    Element signedInfo = first(TestCards.parse(signed), DSIG, "SignedInfo");
    String digest = first(signedInfo, DSIG, "DigestValue").getTextContent();
    // The digest is taken over the document text exactly as it was passed in.
    assertEquals(base64Sha256(document), digest);
    assertEquals("#_1", first(signedInfo, DSIG, "Reference").getAttribute("URI"));
    // What the card signs is the canonical SignedInfo that a verifier computes from the document.
    Init.init();
    ByteArrayOutputStream canonical = new ByteArrayOutputStream();
    Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS).canonicalizeSubtree(signedInfo, canonical);
    // Rebuilding the SignedInfo from the parsed values must give the same canonical text, byte for
    // byte.
    assertEquals(canonical.toString(StandardCharsets.UTF_8), new AssertionSignedInfo(document, "_1",
      first(signedInfo, DSIG, "SignatureMethod").getAttribute("Algorithm"), "http://www.w3.org/2001/04/xmlenc#sha256",
      Base64.getDecoder().decode(digest)).getC14n());
  }

  @Test
  void refusesWithoutCard() {
    // A blank type makes the stub report no card, which is expected to surface as TOOLS_ASS_005.
    System.setProperty("mica.typeCarte", "");
    AssertionException e = assertThrows(AssertionException.class,
      () -> new VitaleAssertionFactory().createAssertion("nom", "123456789", null, null));
    assertEquals("TOOLS_ASS_005", e.getCode());
  }

  @Test
  void buildsApCVAssertionWithoutCard() throws Exception {
    System.setProperty("mica.typeCarte", "");
    // The same blank type does not stop an ApCV assertion, which this code does not sign.
    Element assertion = (Element) new ApCVAssertionFactory()
      .createAssertion("Hélène", "123456789", "jeton-apcv", null, "19800101");
    assertEquals("Hélène", first(assertion, SAML, "NameID").getTextContent());
    // nir is null, so the first Attribute is birthdate and item(1) is apCVToken.
    assertEquals("apCVToken", assertion.getElementsByTagNameNS(SAML, "Attribute").item(1).getAttributes()
      .getNamedItem("Name").getNodeValue());
    assertEquals("jeton-apcv", assertion.getElementsByTagNameNS(SAML, "AttributeValue").item(1).getTextContent());
    assertNull(first(assertion, DSIG, "Signature"));
  }

  @Test
  @SuppressWarnings("deprecation")
  void deprecatedFactoryDelegates() throws Exception {
    // The deprecated factory must route createAssertionVitale to a signed assertion without
    // attributes, and createAssertion to the ApCV form.
    SAMLAssertionFactory deprecated = new SAMLAssertionFactory();
    Element vitale = (Element) deprecated.createAssertionVitale("nom", "123456789");
    assertEquals("Signature", vitale.getFirstChild().getNextSibling().getLocalName());
    assertNull(first(vitale, SAML, "AttributeStatement"));
    Element apCV = (Element) deprecated.createAssertion("nom", "123456789", "jeton-apcv");
    assertEquals("jeton-apcv", first(apCV, SAML, "AttributeValue").getTextContent());
  }
}
