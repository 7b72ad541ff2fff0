/*
 * Helpers that make throwaway RSA keys, self-signed certificates and PKCS#12 files for the card
 * stub and the client keystore. They also provide the XML parsing, element lookup and signature
 * checks used by both test classes.
 */
package com.raltafen.clm.tools.assertion;

import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Keys, certificates and keystores that the tests make themselves, and the JDK's signature check.
 */
final class TestCards {

  /**
   * Used as both the store password and the key-entry password, so one value opens the file and
   * the key.
   */
  static final char[] PASSWORD = "changeit".toCharArray();

  private TestCards() {
  }

  static KeyPair keyPair() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    return generator.generateKeyPair();
  }

  /** Self-signed certificate; cardType, when not null, is the last byte of the card-type extension. */
  static X509Certificate certificate(KeyPair keyPair, String subject, Integer cardType) throws Exception {
    X500Name name = new X500Name(subject);
    // Issuer equals subject and the serial is always 1. Validity starts a minute back and ends an
    // hour (3,600,000 ms) ahead, so the certificate is valid when a test checks it.
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
      new Date(System.currentTimeMillis() - 60_000), new Date(System.currentTimeMillis() + 3_600_000), name,
      keyPair.getPublic());
    if (cardType != null) {
      // A non-critical extension holding a plain ASN.1 INTEGER. When cardType is null, the
      // certificate has no such extension at all.
      builder.addExtension(new ASN1ObjectIdentifier("1.2.250.1.71.1.2.2"), false, new ASN1Integer(cardType));
    }
    return new JcaX509CertificateConverter()
      .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
  }

  static Path keystore(Path dir, String alias, KeyPair keyPair, X509Certificate certificate) throws Exception {
    KeyStore keystore = KeyStore.getInstance("PKCS12");
    // Loading with null initializes an empty keystore; entries cannot be set before that.
    keystore.load(null, null);
    keystore.setKeyEntry(alias, keyPair.getPrivate(), PASSWORD, new Certificate[] {certificate});
    // The file is named after the alias, so the card and client files in one directory do not
    // clash.
    Path file = dir.resolve(alias + ".p12");
    try (OutputStream out = Files.newOutputStream(file)) {
      keystore.store(out, PASSWORD);
    }
    return file;
  }

  /** Validates the assertion's enveloped signature with the JDK's own XMLSignature validator. */
  static boolean validates(Element assertion, X509Certificate certificate) throws Exception {
    // Marks ID as an ID attribute so the Reference URI '#' plus ID resolves. A namespace-aware
    // parse with no schema knows no ID attributes.
    assertion.setIdAttribute("ID", true);
    Element signature = (Element) assertion.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#",
      "Signature").item(0);
    XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM", "XMLDSig");
    // Only the first Signature is checked. With none, the context constructor throws instead of
    // returning false.
    DOMValidateContext context = new DOMValidateContext(certificate.getPublicKey(), signature);
    // True only when the SignatureValue and every Reference digest verify.
    return factory.unmarshalXMLSignature(context).validate(context);
  }

  static Element parse(String xml) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Needed for the getElementsByTagNameNS lookups and the getLocalName checks in the tests.
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
  }

  static Element parseToken(String token) throws Exception {
    return parse(new String(Base64.getDecoder().decode(token), StandardCharsets.UTF_8));
  }

  static Element first(Element parent, String namespace, String localName) {
    // Null when no such element exists, which the tests use to assert absence.
    return (Element) parent.getElementsByTagNameNS(namespace, localName).item(0);
  }
}
