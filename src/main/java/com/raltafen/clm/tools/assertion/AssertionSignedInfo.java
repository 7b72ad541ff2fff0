/*
 * Fills a fixed SignedInfo template with the signature and digest algorithms, the referenced ID
 * and the digest value. It serves the result in two forms: get() for embedding inside a Signature
 * element, and getC14n() as the canonical text that a verifier computes and that is therefore what
 * gets signed.
 */
package com.raltafen.clm.tools.assertion;

import java.util.Base64;

/**
 * SignedInfo of the signature made by the Vitale card. Explicit end tags, as exclusive
 * canonicalization writes them, so that get() and getC14n() differ only by the namespace.
 */
public class AssertionSignedInfo {

  private static final String SIGNED_INFO = "<SignedInfo>"
+ "<CanonicalizationMethod Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\"></CanonicalizationMethod>"
+ "<SignatureMethod Algorithm=\"$SignatureMethod$\"></SignatureMethod>"
+ "<Reference URI=\"#$ID$\"><Transforms>"
+ "<Transform Algorithm=\"http://www.w3.org/2000/09/xmldsig#enveloped-signature\"></Transform>"
+ "<Transform Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\"></Transform>"
+ "</Transforms>"
+ "<DigestMethod Algorithm=\"$DigestMethod$\"></DigestMethod>"
+ "<DigestValue>$DigestValue$</DigestValue>"
+ "</Reference></SignedInfo>";

  private final String signedInfo;

  /**
   * The text is built once, here. The digest bytes are Base64-encoded, so a 32-byte digest such as
   * SHA-256 gives becomes 44 characters ending in one '='. The ID follows '#' in the Reference
   * URI, pointing at the element whose ID attribute holds it.
   */
  public AssertionSignedInfo(final String doc, final String id, final String signatureAlgorithm,
    final String digestAlgorithm, final byte[] digestValue) {
    final StringBuilder builder = new StringBuilder(SIGNED_INFO);
    AssertionBuilder.remplace(builder, "$SignatureMethod$", signatureAlgorithm);
    AssertionBuilder.remplace(builder, "$ID$", id);
    AssertionBuilder.remplace(builder, "$DigestMethod$", digestAlgorithm);
    AssertionBuilder.remplace(builder, "$DigestValue$", Base64.getEncoder().encodeToString(digestValue));
    this.signedInfo = builder.toString();
  }

  /**
   * The SignedInfo element, without namespace: it takes the one of the enclosing Signature.
   */
  public String get() {
    return signedInfo;
  }

  /**
   * The exclusive canonical form of the SignedInfo as it stands inside the Signature, with the
   * namespace of the Signature declared on it.
   */
  public String getC14n() {
    // replaceFirst reads its first argument as a regular expression. The tag contains no special
    // characters, so only the opening SignedInfo tag changes.
    return signedInfo.replaceFirst("<SignedInfo>",
      "<SignedInfo xmlns=\"http://www.w3.org/2000/09/xmldsig#\">");
  }
}
