/*
 * Produces the Vitale assertion as a plain string. The four markers of the fixed start template
 * are replaced first, then one AttributeStatement is appended for each non-blank value, then the
 * closing tag. remplace is shared with AssertionSignedInfo, which fills its own template the same
 * way.
 */
package com.raltafen.clm.tools.assertion;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the Vitale assertion text from templates whose $Marker$ are replaced by the values.
 */
public class AssertionBuilder {

  /**
   * The default namespace keeps a bare Subject tag, before which AssertionSignature inserts the
   * Signature.
   */
  private static final String ASSERTION_START = "<Assertion xmlns=\"urn:oasis:names:tc:SAML:2.0:assertion\""
+ " ID=\"$ID$\" IssueInstant=\"$IssueInstant$\" Version=\"2.0\">"
+ "<Issuer>$Issuer$</Issuer>"
+ "<Subject><NameID>$NameID$</NameID></Subject>";

  private static final String ATTRIBUTE = "<AttributeStatement><Attribute Name=\"$Name$\">"
+ "<AttributeValue>$Value$</AttributeValue></Attribute></AttributeStatement>";

  private static final String ASSERTION_END = "</Assertion>";

  /**
   * Replaces only the first occurrence of the marker. A missing marker leaves the builder
   * unchanged, and null becomes the empty string, so a null numSerie yields an empty Issuer
   * element.
   */
  protected static void remplace(final StringBuilder builder, final String marker, final String value) {
    final int start = builder.indexOf(marker);
    if (start >= 0) {
      builder.replace(start, start + marker.length(), value != null ? value : "");
    }
  }

  public static String buildAssertion(final String id, final String issueInstant, final String numSerie,
    final String nameId, final String nir, final String birthdate, final String apCVToken) {

    final StringBuilder assertion = new StringBuilder(ASSERTION_START);
    remplace(assertion, "$ID$", id);
    remplace(assertion, "$IssueInstant$", issueInstant);
    remplace(assertion, "$Issuer$", numSerie);
    remplace(assertion, "$NameID$", nameId);
    // A null or blank value leaves out its whole AttributeStatement.
    appendAttribute(assertion, "nir", nir);
    appendAttribute(assertion, "birthdate", birthdate);
    appendAttribute(assertion, "apCVToken", apCVToken);
    assertion.append(ASSERTION_END);
    return assertion.toString();
  }

  /**
   * Each call appends a fresh template, so the first remaining $Name$ and $Value$ are the ones
   * just added, because earlier ones were already replaced. For nir "", birthdate "x" and
   * apCVToken null, only the birthdate statement is written.
   */
  private static void appendAttribute(final StringBuilder assertion, final String name, final String value) {
    if (StringUtils.isNotBlank(value)) {
      assertion.append(ATTRIBUTE);
      remplace(assertion, "$Name$", name);
      remplace(assertion, "$Value$", value);
    }
  }
}
