/*
 * Builds the unsigned assertion text, hands it with the same ID to AssertionSignature, and parses
 * the signed text into a DOM node. The IDs must match, because the signature's Reference URI is
 * '#' followed by the ID passed in.
 */
package com.raltafen.clm.tools.assertion;

import com.raltafen.clm.mica.MicaException;

import java.io.IOException;

import oasis.names.tc.saml._2_0.assertion.AssertionType;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Builds the Vitale assertion and has it signed by the Vitale card through MICA.
 */
public class VitaleAssertionFactory extends AbstractAssertionFactory {

  public VitaleAssertionFactory() throws AssertionException {
  }

  public Node createAssertion(final String nameId, final String numSerie, final String nir,
    final String birthdate) throws AssertionException {
    try {
      // Only the new ID and IssueInstant are taken from the assertion type.
      AssertionType assertionType = initAssertionType();
      // apCVToken is null, so no apCVToken attribute is written.
      String assertion = AssertionBuilder.buildAssertion(assertionType.getID(),
        assertionType.getIssueInstant().toXMLFormat(), numSerie, nameId, nir, birthdate, null);
      // The default reader holds the card.
      String signedAssertion = new AssertionSignature(assertion, assertionType.getID()).signDocument(null);
      return transformToNode(signedAssertion);
    } catch (IOException | SAXException | MicaException e) {
      throw new AssertionException(TOOLS_ASS_000, e, e.getMessage());
    }
  }
}
