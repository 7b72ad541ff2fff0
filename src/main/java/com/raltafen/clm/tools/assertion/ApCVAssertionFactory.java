/*
 * Builds an unsigned assertion for an ApCV. It takes a fresh ID and IssueInstant from
 * initAssertionType, has AssertionBuilder write the text with apCVToken as an extra attribute, and
 * parses that text back into a DOM node. Nothing here calls a card or MICA.
 */
package com.raltafen.clm.tools.assertion;

import java.io.IOException;

import oasis.names.tc.saml._2_0.assertion.AssertionType;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Builds the assertion of an ApCV, the phone form of the Vitale card: no card is in a reader, so
 * it is not signed through MICA.
 */
public class ApCVAssertionFactory extends AbstractAssertionFactory {

  public ApCVAssertionFactory() throws AssertionException {
  }

  public Node createAssertion(final String nameId, final String numSerie, final String apCVToken,
    final String nir, final String birthdate) throws AssertionException {
    try {
      AssertionType assertionType = initAssertionType();
      // The arguments are reordered for buildAssertion: numSerie becomes the Issuer and nameId
      // becomes the NameID.
      return transformToNode(AssertionBuilder.buildAssertion(assertionType.getID(),
        assertionType.getIssueInstant().toXMLFormat(), numSerie, nameId, nir, birthdate, apCVToken));
    } catch (IOException | SAXException e) {
      throw new AssertionException(TOOLS_ASS_000, e, e.getMessage());
    }
  }
}
