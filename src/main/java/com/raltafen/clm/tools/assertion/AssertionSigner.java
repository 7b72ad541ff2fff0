/*
 * Signs a DOM assertion element in place with an enveloped XML Signature through the standard XML
 * digital signature API. The constructor tries three provider class names in a fixed order and
 * builds one DOM XMLSignatureFactory from the first that loads. signAssertion builds a SHA-256
 * Reference to "#id", a SignedInfo using exclusive canonicalization and the caller's signature
 * algorithm, and a KeyInfo holding the certificate. It then signs so that the Signature element
 * lands inside the assertion, just before the Subject that holds the first NameID.
 */
package com.raltafen.clm.tools.assertion;

import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Service to digitally sign.
 */
public class AssertionSigner {

  private static final Logger logger = LogManager.getLogger(AssertionSigner.class);

  private static final String JDK_SIGNATURE_FACTORY_PROVIDER_CLASS = "org.jcp.xml.dsig.internal.dom.XMLDSigRI";
  private static final String APACHE_SIGNATURE_FACTORY_PROVIDER_CLASS = "org.apache.xml.dsig.internal.dom.XMLDSigRI";
  private static final String APACHE_JCP_SIGNATURE_FACTORY_PROVIDER_CLASS =
    "org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI";

  /**
   * Shared by every signAssertion call; all transforms, digests and key info are created through
   * it.
   */
  private final XMLSignatureFactory fac;

  /**
   * If none of the candidate classes loads, provider is null and XMLSignatureFactory.getInstance
   * throws NullPointerException, so construction fails.
   */
  public AssertionSigner() {
    Provider provider = initProvider();
    logger.debug("provider : {} ", null != provider ? provider.getInfo() : "null");
    fac = XMLSignatureFactory.getInstance("DOM", provider);
  }

  /**
   * Sign Assertion element (with private key from the signature certificate). The Signature element is added to the
   * assertion element, before the Subject tag containing NameID.
   *
   * @param signatureCertificate X509 signatureCertificate.
   * @param signaturePrivateKey Private key belonging to the signatureCertificate.
   * @param id Assertion id
   * @param assertionElement Xml assertion to sign.
   * @param signatureAlgorithm Signature Method Algorithm URI
   */
  public void signAssertion(final X509Certificate signatureCertificate, final Key signaturePrivateKey,
    final String id, final Element assertionElement, final String signatureAlgorithm)
    throws AssertionException {
    // @formatter:off
    try {
      final String digestMethod = "http://www.w3.org/2001/04/xmlenc#sha256";
      // A same-document reference; it resolves only because the assertion's ID attribute is
      // registered as an XML ID further down.
      final Reference ref = prepareReference("#" + id, digestMethod);
      SignedInfo signedInfo = prepareSignedInfo(ref, signatureAlgorithm);
      final KeyInfo keyInfo = prepareKeyInfo(signatureCertificate);
      logger.debug(keyInfo.getId());
      // Only the first NameID in the SAML assertion namespace is used. Without one, item(0) is
      // null and getParentNode throws NullPointerException.
      NodeList nodeList = assertionElement.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "NameID");
      Element elNameID = (Element) nodeList.item(0);
      // Marks the "ID" attribute as an XML ID so "#" + id can be dereferenced during signing. The
      // element must carry an ID attribute, or a DOMException is thrown, which is reported as
      // TOOLS_ASS_005.
      assertionElement.setIdAttribute("ID", true);

      // The signature is appended to assertionElement and inserted before NameID's parent, the
      // Subject, so Subject must be a direct child of the assertion.
      DOMSignContext signContext = new DOMSignContext(signaturePrivateKey, assertionElement,
          elNameID.getParentNode());

      XMLSignature sig = fac.newXMLSignature(signedInfo, keyInfo);
      // Computes the digest and signature value and writes the Signature element into the caller's
      // DOM, changing assertionElement in place.
      sig.sign(signContext);
      // @formatter:on
    } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | DOMException | XMLSignatureException
        | MarshalException e) {
      throw new AssertionException("TOOLS_ASS_005", e, e.getMessage());
    }
  }

  /**
   * Tries the Apache JCP class first, then the Apache class, then the JDK class; it returns null
   * if all three fail.
   */
  private Provider initProvider() {
    Provider provider = getProviderInstance(APACHE_JCP_SIGNATURE_FACTORY_PROVIDER_CLASS);
    if (provider == null) {
      provider = getProviderInstance(APACHE_SIGNATURE_FACTORY_PROVIDER_CLASS);
    }
    if (provider == null) {
      provider = getProviderInstance(JDK_SIGNATURE_FACTORY_PROVIDER_CLASS);
    }
    return provider;
  }

  private Provider getProviderInstance(final String providerClassName) {
    // When the jsr105Provider system property is set, its value replaces every candidate name, so
    // all three attempts load that same class. The log messages still name the candidate.
    String providerName = System.getProperty("jsr105Provider", providerClassName);
    Provider provider = null;
    try {
      // Any failure to load or instantiate the class is logged and turns into a null return,
      // letting initProvider move on to the next name.
      provider = (Provider) Class.forName(providerName).getDeclaredConstructor().newInstance();
      logger.debug("Provider loaded : {}}", providerClassName);
    } catch (Exception e) {
      logger.error("Error loading {}}", providerClassName);
    }

    return provider;
  }

  /**
   * The enveloped transform leaves the Signature element out of what is digested, and exclusive
   * canonicalization is applied afterwards. Both transforms take no parameters.
   */
  private Reference prepareReference(final String uri, final String digest)
    throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
    List<Transform> transforms = new ArrayList<>();
    transforms.add(fac.newTransform(CanonicalizationMethod.ENVELOPED, (TransformParameterSpec) null));
    transforms.add(fac.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null));
    return fac.newReference(uri, fac.newDigestMethod(digest, null), transforms, null, null);
  }

  /**
   * SignedInfo is canonicalized with exclusive canonicalization without an inclusive namespace
   * list, and it carries exactly one reference.
   */
  private SignedInfo prepareSignedInfo(final Reference ref, final String signatureAlgorithm)
    throws InvalidAlgorithmParameterException,
    NoSuchAlgorithmException {
    CanonicalizationMethod canoMethod =
      fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null);
    SignatureMethod signMethod = fac.newSignatureMethod(signatureAlgorithm, null);

    return fac.newSignedInfo(canoMethod, signMethod, Collections.singletonList(ref));
  }

  /**
   * KeyInfo holds a single X509Data with only the signing certificate, and no chain.
   */
  private KeyInfo prepareKeyInfo(final X509Certificate signatureCertificate) {
    KeyInfoFactory keyInfoFactory = fac.getKeyInfoFactory();
    X509Data x509Data = keyInfoFactory.newX509Data(Collections.singletonList(signatureCertificate));
    return keyInfoFactory.newKeyInfo(Collections.singletonList(x509Data));
  }
}
