/*
 * Signs an assertion held as a string with a card-based signer reached through MICA, assembling
 * the XML Signature by string concatenation. signDocument hashes the document and builds a
 * SignedInfo, using findAlgo to choose the algorithm from the card type. signWithMica then hashes
 * the canonical SignedInfo and has MICA sign that hash. The returned signature value and the key
 * data in the response become the SignatureValue and KeyInfo elements, and the whole Signature
 * element is spliced into the document text. A null resourceVitale makes each MICA call use its
 * overload that takes no resource.
 */
package com.raltafen.clm.tools.assertion;

import com.raltafen.clm.mica.MICA;
import com.raltafen.clm.mica.MicaException;
import com.raltafen.clm.mica.MicaResponse;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AssertionSignature {

  private static final Logger log = LogManager.getLogger(AssertionSignature.class);

  /**
   * The reference digest is taken over the UTF-8 bytes of this string exactly as stored.
   */
  private String doc;
  private String id;

  public AssertionSignature(final String document, final String id) {
    this.doc = document;
    this.id = id;
  }

  /**
   * MICA is used twice per call: once to read the card type and once to sign. Either step can fail
   * with MicaException or AssertionException before any text is built.
   */
  public String signDocument(final String resourceVitale) throws AssertionException, MicaException {
    log.debug(">> signDocument");
    byte[] digestValue;
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      digestValue = md.digest(doc.getBytes(StandardCharsets.UTF_8));
    } catch (NoSuchAlgorithmException e) {
      throw new AssertionException("Digest Algorithm SHA-256 non suporté");
    }
    AssertionSignedInfo signedInfo = new AssertionSignedInfo(doc, id, findAlgo(resourceVitale),
      "http://www.w3.org/2001/04/xmlenc#sha256", digestValue);

    log.debug("signedInfo : " + signedInfo.get());

    MicaResponse response = signWithMica(signedInfo.getC14n().getBytes(), resourceVitale);

    // The raw signature bytes from MICA are Base64 encoded into the SignatureValue element.
    final String signatureValue = "<SignatureValue>"
      + Base64.getEncoder().encodeToString(response.getSignature())
      + "</SignatureValue>";
    final String keyInfo = KeyInfoBuilder.buildAssertion(response.getTypeVitale(),
      response.getNature(),
      response.getNumSerieLogique(),
      response.getNumFabricant(),
      response.getCleMere());
    // Child order is SignedInfo, then SignatureValue, then KeyInfo, all in the xmldsig default
    // namespace.
    final String signature = "<Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\">"
      + signedInfo.get()
      + signatureValue
      + keyInfo
      + "</Signature>";
    log.debug("XML Signature : " + signature);

    StringBuilder signedDoc = new StringBuilder(doc);
    // Inserts the Signature just before the first literal "<Subject>". The document must contain
    // that exact unprefixed tag; otherwise indexOf returns -1 and insert throws
    // StringIndexOutOfBoundsException.
    signedDoc.insert(signedDoc.indexOf("<Subject>"), signature);
    log.debug("Document signé : " + signedDoc.toString());
    log.debug("<< signDocument");
    return signedDoc.toString();
  }

  /**
   * The card type is tested for "V1IGEA" first, then "V1SCOT", and anything else selects the V2
   * URI. A type containing both substrings therefore gets the V1IGEA algorithm. MICA errors become
   * TOOLS_ASS_005.
   */
  private String findAlgo(final String resourceVitale) throws AssertionException {
    final String typeCarte;
    try {
      MICA mica = new MICA();
      if (resourceVitale != null) {
        typeCarte = mica.getTypeCarte(resourceVitale);
      } else {
        typeCarte = mica.getTypeCarte();
      }
      String algorithm;
      if (typeCarte.contains("V1IGEA")) {
        algorithm = "http://www.sesam-vitale.fr/xmldsig/2011/06/V1IGEA-SHA256/20";
      } else if (typeCarte.contains("V1SCOT")) {
        algorithm = "http://www.sesam-vitale.fr/xmldsig/2011/06/V1SCOT-SHA256/6";
      } else {
        algorithm = "http://www.sesam-vitale.fr/xmldsig/2011/06/V2-SHA256";
      }
      return algorithm;
    } catch (MicaException e) {
      throw new AssertionException("TOOLS_ASS_005", e, e.getMessage());
    }

  }

  /**
   * The canonical SignedInfo bytes are hashed again with SHA-256, and the resulting 32-byte digest
   * is what MICA signs.
   */
  private MicaResponse signWithMica(final byte[] toSign, final String resourceVitale)
    throws MicaException,
    AssertionException {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      byte[] digestToSign = md.digest(toSign);

      MICA mica = new MICA();
      if (resourceVitale == null) {
        return mica.signeAssertion(digestToSign);
      } else {
        return mica.signeAssertion(resourceVitale, digestToSign);
      }

    } catch (NoSuchAlgorithmException e) {
      throw new AssertionException("TOOLS_ASS_005", e, e.getMessage());
    }
  }
}
