/*
 * Builds, as text, a nested KeyInfo fragment: an unprefixed outer KeyInfo wraps an inner KeyInfo
 * in the vitale xmldsig namespace. Type and Nature are always written. NumSerieLogique,
 * NumFabricant and CleMere are added in that fixed order, and only when non-blank. Each template
 * is appended first and its placeholder is then filled by the inherited remplace.
 */
package com.raltafen.clm.tools.assertion;

import org.apache.commons.lang3.StringUtils;

public class KeyInfoBuilder extends AssertionBuilder {

  /**
   * Opening of both KeyInfo levels; the inner one declares the namespace that its child elements
   * inherit.
   */
  private static final String KEY_INFO_START = "<KeyInfo>\n"
+ "        <KeyInfo xmlns=\"http://www.sesam-vitale.fr/xmldsig/2011/12/vitale\">\n";

  private static final String KEY_INFO_MANDATORY = "                <Type>$Type$</Type>\n"
+ "                <Nature>$Nature$</Nature>\n";

  private static final String KEY_NUM_SERIE = "                <NumSerieLogique>$Num_serie$</NumSerieLogique>\n";

  private static final String KEY_NUM_FABRICANT = "                <NumFabricant>$Num_fabricant$</NumFabricant>\n";

  private static final String KEY_CLE_MERE = "                <CleMere>$clef_mere$</CleMere>\n";

  private static final String KEY_INFO_END = "        </KeyInfo>\n</KeyInfo>";

  /**
   * With numSerie "12", numFabricant "" and cle_mere null, the result holds Type, Nature and
   * NumSerieLogique, followed by the closing tags.
   */
  public static String buildAssertion(final String type, final String nature, final String numSerie,
    final String numFabricant, final String cle_mere) {

    final StringBuilder assertion = new StringBuilder(KEY_INFO_START).append(KEY_INFO_MANDATORY);
    remplace(assertion, "$Type$", type);
    remplace(assertion, "$Nature$", nature);
    // isNotBlank treats null, empty and whitespace-only values alike, so any of them leaves the
    // element out entirely.
    if (StringUtils.isNotBlank(numSerie)) {

      assertion.append(KEY_NUM_SERIE);
      remplace(assertion, "$Num_serie$", numSerie);
    }
    if (StringUtils.isNotBlank(numFabricant)) {
      assertion.append(KEY_NUM_FABRICANT);
      remplace(assertion, "$Num_fabricant$", numFabricant);
    }
    if (StringUtils.isNotBlank(cle_mere)) {
      assertion.append(KEY_CLE_MERE);
      remplace(assertion, "$clef_mere$", cle_mere);
    }
    assertion.append(KEY_INFO_END);
    return assertion.toString();
  }


}
