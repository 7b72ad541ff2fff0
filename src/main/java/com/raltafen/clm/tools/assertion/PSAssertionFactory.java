/*
 * Builds SAML 2.0 assertions for a signing certificate and key, either signed here or left
 * unsigned to be signed elsewhere. The String-returning createAssertion overloads set a
 * CryptoLibWrapper mode, fetch the signature certificate and key, check the certificate CN against
 * cpsId, and return the signed XML as Base64. createAssertionClient instead loads its key and
 * certificate from the keystore named by javax.net.ssl system properties. For signing elsewhere,
 * an unsigned assertion from createUnsignedAssertion or createUnsignedAssertionPS is hashed with
 * computeDigest. prepareDataToSign and applySignature then build the same SignedInfo around that
 * digest, and applySignature inserts the finished Signature into a copy of the assertion.
 */
package com.raltafen.clm.tools.assertion;

import com.raltafen.clm.cryptolib.CryptoLibException;
import com.raltafen.clm.cryptolib.CryptoLibWrapper;
import com.raltafen.clm.tools.assertion.model.SAMLData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oasis.names.tc.saml._2_0.assertion.AssertionType;
import oasis.names.tc.saml._2_0.assertion.AttributeStatementType;
import oasis.names.tc.saml._2_0.assertion.NameIDType;
import oasis.names.tc.saml._2_0.assertion.SubjectType;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Assertion building, marshalling, signing and Base64 output are inherited: initAssertionType,
 * getIssuer, getSubject, getAttribute, marshall, getAssertionSigner, assertionToBase64String,
 * getDbf and transformToNode are used here but declared in the parent.
 */
public class PSAssertionFactory extends AbstractAssertionFactory {


	private static final Logger logger = LogManager.getLogger(PSAssertionFactory.class);

	/**
	 * Every issuer built in this class uses this format, whether the issuer comes from a
	 * certificate subject DN or from a caller string.
	 */
	public static final String X_509_SUBJECT_NAME = "urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName";

	public PSAssertionFactory() throws AssertionException {
	}

	


	/**
	 * Permet de créer une assertion à l'aide de la librairie de chiffrement "CryptoLib"
	 *
	 * @return le token d'authentification
	 * @throws AssertionException
	 */
	public String createAssertion() throws AssertionException {
		// With both ids null, no SyncAppId attribute is added and the CN check in verifyUser only
		// requires a non-blank CN.
		return createAssertion(null, null, CryptoLibWrapper.Mode.DISPLAY_ALL_ERRORS);
	}

	/**
	* Permet de créer une assertion à partir d'un identifiant de synchronisation et d'un identifiant professionnel de santé, à l'aide de la librairie de chiffrement "CryptoLib".
	* Cet identifiant professionnel doit correspondre au certificat de signature.
	*
	* @param syncAppId l'identifiant de synchronisation
	* @param cpsId l'identifiant professionnel de santé
	* @return le token d'authentification
	* @throws AssertionException
	*/
	public String createAssertion(String syncAppId, String cpsId) throws AssertionException {
		return createAssertion(syncAppId, cpsId, CryptoLibWrapper.Mode.DISPLAY_ALL_ERRORS);
	}

	/**
     * Permet de créer une assertion à partir d'un identifiant de synchronisation
     *
     * @param syncAppId l'identifiant de synchronisation
     * @param displayAllErrors l'option d'affiche des codes d'erreurs
     * @return le token d'authentification
     * @throws AssertionException
     */
	public String createAssertion(String syncAppId, boolean displayAllErrors) throws AssertionException {
		// Goes through the private boolean overload, where true selects DISPLAY_ALL_ERRORS and
		// false selects DISPLAY_UNSIGNED_ERRORS; cpsId is null, so any non-blank CN passes.
		return createAssertion(syncAppId, null, displayAllErrors);
	}

	/**
	 * Permet de créer une assertion à partir d'un certificat client
	 *
	 * @return le token d'authentification
	 * @throws AssertionException
	 */
	public String createAssertionClient(String syncAppId, String clientId) throws AssertionException {
		logger.debug("createAssertionClient, syncAppId : {}", syncAppId);

        // The keystore path, its password, the key password and the key alias all come from system
        // properties and must be set. A missing one ends in a NullPointerException, which is not
        // among the caught types and so is not wrapped.
        try (InputStream keyStoreIn = new FileInputStream(new File(System.getProperty("javax.net.ssl.keyStore")))) {

			// The keystore file must be in the JVM's default keystore type.
			KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
			keystore.load(keyStoreIn, System.getProperty("javax.net.ssl.keyStorePassword").toCharArray());
			KeyStore.PasswordProtection keyPassParam = new KeyStore.PasswordProtection(
					System.getProperty("javax.net.ssl.privateKeyPassword").toCharArray());
			// The alias must name a private key entry, or the cast fails; an unknown alias makes
			// getEntry return null, and the next line then throws.
			KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry) keystore.getEntry(
					System.getProperty("javax.net.ssl.key.alias"), keyPassParam);

			PrivateKey pk = pkEntry.getPrivateKey();
			X509Certificate certificate = (X509Certificate) pkEntry.getCertificate();
			X500Principal principal = certificate.getSubjectX500Principal();
			// Takes the first CN in the RFC 2253 string order. A subject without any CN gives an
			// empty array, and indexing it throws.
			X500Name x500name = new X500Name(principal.getName());
			RDN rCn = x500name.getRDNs(BCStyle.CN)[0];
			String cn = IETFUtils.valueToString(rCn.getFirst().getValue());
			// The CN must match clientId when it is given; without it any certificate CN is
			// accepted as subject.
			if (StringUtils.isNotEmpty(clientId) && !cn.equals(clientId)) {
				throw new AssertionException("TOOLS_ASS_002");
			}
			// The signed DOM is serialized without an XML declaration, then the UTF-8 bytes are
			// Base64-encoded.
			SAMLData assertion = createAssertionClient(certificate, pk, cn, syncAppId);
			byte[] encoded = Base64.getEncoder()
					.encode(transformNode(assertion.getAssertionPS()).getBytes(StandardCharsets.UTF_8));
			return new String(encoded, StandardCharsets.UTF_8 );

		} catch (TransformerException | NoSuchAlgorithmException | CertificateException | IOException
				| KeyStoreException | UnrecoverableEntryException e) {
			// AssertionException is not in this list, so TOOLS_ASS_002 and errors from the
			// overload below pass through unchanged.
			throw new AssertionException(TOOLS_ASS_000, e, e.getMessage());
		}


	}

	/**
	 * Signs with the supplied key; the subject is built from "Software" and the given cn, not from
	 * the card-type extension. Any failure, including an AssertionException, is rewrapped as
	 * TOOLS_ASS_000.
	 */
	public SAMLData createAssertionClient(X509Certificate cert, PrivateKey pk, String cn, String syncAppId ) throws AssertionException{
		try{
			long t1 = System.currentTimeMillis();
			AssertionType assertionType = initAssertionType();
			assertionType.setIssuer(getIssuer(cert.getSubjectDN().getName(),X_509_SUBJECT_NAME));
			assertionType.setSubject(getSubject("Software", null, cn));

			// A null or empty syncAppId adds no attribute statement at all.
			if (StringUtils.isNotEmpty(syncAppId)) {
				AttributeStatementType attributeStatement = new AttributeStatementType();
				attributeStatement.getAttributeOrEncryptedAttribute().add(getAttribute("SyncAppId", syncAppId));
                assertionType.getStatementOrAuthnStatementOrAuthzDecisionStatement().add(attributeStatement);
			}

			Document doc = marshall(assertionType);

			// Signing runs on the marshalled DOM, with the assertion ID as the reference target
			// and RSA-SHA256 as the method. The returned SAMLData below wraps this same document
			// element.
			getAssertionSigner().signAssertion(cert, pk, assertionType.getID(), doc.getDocumentElement(),
					"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");

			long t2 = System.currentTimeMillis();
			logger.debug("assertion creation took {} ms", t2 - t1);
			return getSAMLData(doc, assertionType);
		}catch (Exception e) {
			throw new AssertionException(TOOLS_ASS_000, e, e.getMessage());
		}
	}


	/*
	* Creates a signed assertion without need for CryptoLibWrapper.
	*/
	public SAMLData createAssertion(X509Certificate signatureCertificate, PrivateKey signaturePrivateKey,
									String syncAppId, String cpsId) throws AssertionException {
		// Holds at most one entry, so the delegate below adds at most one attribute statement.
		Map<String, String> attributes = new HashMap<>();
		if (StringUtils.isNotEmpty(syncAppId)) {
			attributes.put("SyncAppId", syncAppId);
		}
		// cpsId becomes the subject NameID value, but only when the certificate carries a
		// recognised card type.
		return createAssertion(signatureCertificate, signaturePrivateKey, cpsId, attributes);
	}

	/*
	 * Creates an unsigned assertion without need for CryptoLibWrapper.
	 */
	public String createUnsignedAssertionPS(String issuer, String idNat, Map<String, String> attributes) throws AssertionException {
		// The issuer string is used verbatim and the subject has no card type. A serialization
		// failure is logged and yields null, while a marshalling failure still throws
		// AssertionException, so callers must handle both.
		try {
			NameIDType issuerType = getIssuer(issuer, X_509_SUBJECT_NAME);
			SubjectType subjectType = getSubject(null, null, idNat);

			SAMLData samlData = produceUnsignedAssertion(issuerType, subjectType, attributes);
			return transformNode(samlData.getAssertionPS());
		} catch (TransformerException e) {
			logger.warn(e.getMessage());
			return null;
		}
	}

	public SAMLData createUnsignedAssertion(X509Certificate signatureCertificate, String idNat,
											Map<String, String> attributes) throws AssertionException {
		// The subject is left out when the certificate has no recognised card type, because
		// prepareSubjectType returns null and getUnsignedAssertion skips it.
		try {
			NameIDType issuerType = getIssuer(signatureCertificate.getSubjectDN().toString(), X_509_SUBJECT_NAME);
			SubjectType subjectType = prepareSubjectType(signatureCertificate, idNat);
			return produceUnsignedAssertion(issuerType, subjectType, attributes);
		} catch (Exception e) {
			throw new AssertionException(TOOLS_ASS_000, e, e.getMessage());
		}
	}

	/**
	 * Signed counterpart of createUnsignedAssertion, with the same issuer, subject and attribute
	 * rules. The signature is applied to the marshalled DOM before SAMLData is built from it.
	 */
	public SAMLData createAssertion(X509Certificate signatureCertificate, Key signaturePrivateKey, String idNat,
									Map<String, String> attributes) throws AssertionException {
		try {
			long t1 = System.currentTimeMillis();
			NameIDType issuer = getIssuer(signatureCertificate.getSubjectDN().toString(), X_509_SUBJECT_NAME);
			SubjectType subjectType = prepareSubjectType(signatureCertificate, idNat);
			AssertionType assertionType = getUnsignedAssertion(issuer, subjectType, attributes);
			Document doc = marshall(assertionType);
			getAssertionSigner().signAssertion(signatureCertificate, signaturePrivateKey, assertionType.getID(), doc.getDocumentElement(),
                                            "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");

			long t2 = System.currentTimeMillis();
			logger.debug("assertion created in {} ms", t2 - t1);
			return getSAMLData(doc, assertionType);
		} catch (Exception e) {
			throw new AssertionException(TOOLS_ASS_000, e, e.getMessage());
		}

	}

	/**
	 * Returns the Base64 of the SignedInfo text that an external signer must sign. Empty elements
	 * are written as start and end tag pairs, the form exclusive canonicalization produces. The
	 * same elements, written self-closed in prepareSignatureNode, parse to the same tree.
	 */
	public String prepareDataToSign(String id, String digest) {
		String signedInfoToSign = "<SignedInfo xmlns=\"http://www.w3.org/2000/09/xmldsig#\"><CanonicalizationMethod Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\"></CanonicalizationMethod><SignatureMethod Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256\"></SignatureMethod><Reference URI=\"#[REF_URI]\"><Transforms><Transform Algorithm=\"http://www.w3.org/2000/09/xmldsig#enveloped-signature\"></Transform><Transform Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\"></Transform></Transforms><DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"></DigestMethod><DigestValue>[DIGEST_VALUE]</DigestValue></Reference></SignedInfo>";
		// id and digest are inserted without XML escaping, so they must not contain markup
		// characters. For example, id "_a1" and digest "Qk0=" give Reference URI="#_a1" and
		// DigestValue Qk0=.
		signedInfoToSign = signedInfoToSign.replace("[REF_URI]", id);
		signedInfoToSign = signedInfoToSign.replace("[DIGEST_VALUE]", digest);

		return Base64.getEncoder().encodeToString(signedInfoToSign.getBytes(StandardCharsets.UTF_8));
	}

    /*
   *	Method that creates the signature for an assertion, and adds the nodes to the unsigned assertion produced. 
   *	Returns the assertion enriched with the signature
   */
	public SAMLData applySignature(SAMLData samlData, String digest, String signatureB64,
                                   X509Certificate x509Certificate) throws AssertionException {
		try {
			// The assertion is deep-imported into a fresh document, so the node passed in keeps
			// its owner document.
			Document doc = getDbf().newDocumentBuilder().newDocument();
			Node node = samlData.getAssertionPS();
			Node mainNode = doc.importNode(node, true);
			doc.appendChild(mainNode);
			Element signNode = prepareSignatureNode(samlData.getId(), digest, signatureB64, x509Certificate);
			// Index 1 places the Signature just after the first child, which is the Issuer when
			// there are no whitespace text nodes. With only one child, item(1) is null and
			// insertBefore appends the Signature at the end.
			Node subject = doc.getDocumentElement().getChildNodes().item(1);
			// transformToNode yields an element owned by another document, so it must be imported
			// before insertion.
			Node signing = doc.importNode(signNode, true);

			doc.getDocumentElement().insertBefore(signing, subject);
			// The given SAMLData is modified in place and also returned.
			samlData.setAssertionPS(doc.getDocumentElement());
			return samlData;
		} catch (ParserConfigurationException | IOException | SAXException | CertificateException e) {
			throw new AssertionException("33", e.getMessage());
		}
	}

	/**
	 * Serializes the assertion with transformNode, removes fixed namespace declarations, then
	 * returns the Base64 SHA-256 of the UTF-8 text. Each removed string includes its trailing
	 * space, so a matching declaration that is last in its tag, followed by '>', stays in the
	 * hashed text.
	 */
	public String computeDigest(Node assertion) throws AssertionException {
		try {
			String serializedAssertion = transformNode(assertion);
			serializedAssertion = serializedAssertion.replace("xmlns:ns2=\"http://www.w3.org/2001/04/xmlenc#\" ", "");
			serializedAssertion = serializedAssertion.replace("xmlns:ns3=\"http://www.w3.org/2001/04/xmlenc#\" ", "");
			serializedAssertion = serializedAssertion.replace("xmlns:ns3=\"http://www.w3.org/2000/09/xmldsig#\" ", "");
			serializedAssertion = serializedAssertion.replace("xmlns:ns2=\"http://www.w3.org/2000/09/xmldsig#\" ", "");
			serializedAssertion = serializedAssertion.replace("xmlns:ns5=\"http://www.w3.org/2001/XMLSchema\" ", "");
			// SHA-256 matches the DigestMethod written in both SignedInfo templates.
			MessageDigest md = MessageDigest.getInstance("SHA-256");

			md.update(serializedAssertion.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(md.digest());
		} catch (TransformerException | NoSuchAlgorithmException e) {
			// The cause is dropped; only the code and a fixed message are kept.
			throw new AssertionException("TOOLS_ASS_006", "digest invalide");
		}
	}

	private String createAssertion(String syncAppId, String cpsId, boolean displayAllErrors)
			throws AssertionException {
		if (displayAllErrors) {
			return createAssertion(syncAppId, cpsId, CryptoLibWrapper.Mode.DISPLAY_ALL_ERRORS);
		}

		return createAssertion(syncAppId, cpsId, CryptoLibWrapper.Mode.DISPLAY_UNSIGNED_ERRORS);
	}

	private String createAssertion(String syncAppId, String cpsId, CryptoLibWrapper.Mode mode) throws AssertionException {
		try {
			// The mode is set before the certificate and key are fetched.
			CryptoLibWrapper.setMode(mode);
			X509Certificate signatureCertificate = CryptoLibWrapper.getSignatureCertificate();

			PrivateKey signaturePrivateKey = CryptoLibWrapper.getSignaturePrivateKey();
			// The CN check runs before any assertion is built, so a mismatch fails with
			// TOOLS_ASS_001 without signing anything.
			verifyUser(signatureCertificate, cpsId);

			SAMLData assertion = createAssertion(signatureCertificate, signaturePrivateKey, syncAppId, cpsId);
			return assertionToBase64String(assertion.getAssertionPS());
		} catch (TransformerException | CryptoLibException e) {
			throw new AssertionException(TOOLS_ASS_000, e, e.getMessage());
		}
	}

	/**
	 * Any exception, including one from a null issuer in getSAMLData, is wrapped as TOOLS_ASS_000.
	 */
	private SAMLData produceUnsignedAssertion(NameIDType issuerType, SubjectType subjectType, Map<String, String> attributes) throws AssertionException {
		try {
			AssertionType assertionType = getUnsignedAssertion(issuerType, subjectType, attributes);
			Document doc = marshall(assertionType);
			return getSAMLData(doc, assertionType);
		} catch (Exception e) {
			throw new AssertionException(TOOLS_ASS_000, e, e.getMessage());
		}
	}

	/**
	 * A null issuer or subject is simply left unset. Each map entry gets its own
	 * AttributeStatement holding a single Attribute, in the map's iteration order, which a HashMap
	 * does not fix.
	 */
	private AssertionType getUnsignedAssertion(NameIDType issuer, SubjectType subjectType, Map<String, String> attributes) {
		AssertionType assertionType = initAssertionType();
		if (issuer != null) {
			assertionType.setIssuer(issuer);
		}
		if (subjectType != null) {
			assertionType.setSubject(subjectType);
		}

		if (attributes != null) {
			for (Map.Entry<String, String> entry : attributes.entrySet()) {
				AttributeStatementType attributeStatement = new AttributeStatementType();
				attributeStatement.getAttributeOrEncryptedAttribute().add(getAttribute(entry.getKey(), entry.getValue()));
				assertionType.getStatementOrAuthnStatementOrAuthzDecisionStatement().add(attributeStatement);
			}
		}
		return assertionType;
	}

	/**
	 * Returns null for an unrecognised card type; the card type is passed as getSubject's first
	 * argument and cpsId as the NameID value.
	 */
	private SubjectType prepareSubjectType(X509Certificate signatureCertificate, String cpsId) {
		String gipCardType = getGIPCardType(signatureCertificate);
		return gipCardType != null ? getSubject(gipCardType, null, cpsId) : null;
	}

	/**
	 * assertionType must have an issuer, or getIssuer().getValue() throws a NullPointerException
	 * here.
	 */
	private SAMLData getSAMLData(Document doc, AssertionType assertionType) {
		SAMLData samlData = new SAMLData();
		samlData.setAssertionPS(doc.getDocumentElement());
		samlData.setAssertionPSDate(assertionType.getIssueInstant().toGregorianCalendar());
		samlData.setAssertionPSIssuer(assertionType.getIssuer().getValue());
		samlData.setId(assertionType.getID());
		
		return samlData;
	}

	/**
	 * getExtensionValue returns the DER OCTET STRING that wraps the extension, so only a 5-byte
	 * encoding is accepted and its last byte picks the type: 0x00 CPS, 0x01 CPF, 0x02 CDE-CPE,
	 * 0x03 CPA. A missing extension, another length or another byte gives null.
	 */
	private String getGIPCardType(X509Certificate signatureCertificate) {
		byte[] bytes = signatureCertificate.getExtensionValue("1.2.250.1.71.1.2.2");
		if (bytes != null && bytes.length == 5) {
			switch (bytes[4]) {
				case 0x00:
					return "CPS";
				case 0x01:
					return "CPF";
				case 0x02:
					return "CDE-CPE";
				case 0x03:
					return "CPA";
			}
		}

		return null;
	}

	/**
	 * Uses a new identity transformer on each call, with no XML declaration and default output
	 * settings; computeDigest hashes exactly this output.
	 */
	private String transformNode(Node node) throws TransformerException {
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(node), new StreamResult(writer));
		return writer.getBuffer().toString();
	}

	private void verifyUser(X509Certificate signatureCertificate, String cpsId) throws AssertionException {
		try {

			// LdapName indexes RDNs from the rightmost one, so findFirst picks the CN nearest the
			// end of the name string.
			LdapName ln = new LdapName(signatureCertificate.getSubjectDN().getName());

			String cn = ln.getRdns().stream()
					.filter(rdn -> "CN".equalsIgnoreCase(rdn.getType()))
					.map(Rdn::getValue)
					.findFirst()
					.map(Object::toString)
					.orElse(null);

			// A blank or missing CN always fails. With a non-empty cpsId the match must be exact,
			// so cn "123" against cpsId "456" throws TOOLS_ASS_001, while a null cpsId accepts cn
			// "123".
			if (StringUtils.isBlank(cn)	|| (StringUtils.isNotEmpty(cpsId) && !cn.equals(cpsId))) {
				throw new AssertionException("TOOLS_ASS_001");
			}
		} catch (InvalidNameException e) {
			throw new AssertionException(TOOLS_ASS_000, "Certificat X509 invalide");
		}
	}

	/**
	 * Builds the full enveloped Signature: SignedInfo with the same algorithms and reference as
	 * prepareDataToSign, the supplied SignatureValue, and the certificate in KeyInfo.
	 */
	private Element prepareSignatureNode(String id, String digest, String signatureB64, X509Certificate x509Certificate)
            throws IOException, SAXException, CertificateException {

		String signature = "<Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\">"
				+ "<SignedInfo>" +

				"<CanonicalizationMethod Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\"/>" +

				"<SignatureMethod Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256\"/>" +

				"<Reference URI=\"#[REF_URI]\">" +

				"<Transforms>" +

				"<Transform Algorithm=\"http://www.w3.org/2000/09/xmldsig#enveloped-signature\"/>" +
				"<Transform Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\"/>" +

				"</Transforms>" +

				"<DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"/>" +

				"<DigestValue>[DIGEST_VALUE]</DigestValue>" +

				"</Reference>" +

				"</SignedInfo>" +

				"<SignatureValue>[SIGNATURE_VALUE]</SignatureValue>" +

				"<KeyInfo><X509Data>" +

				"<X509Certificate>[CERTIFICATE_X509]</X509Certificate>" +

				"</X509Data></KeyInfo>" +

				"</Signature>";

        // Values are substituted without escaping, so the id, digest and signature must be plain
        // URI-fragment or Base64 text.
        signature = signature.replace("[REF_URI]", id);
		signature = signature.replace("[DIGEST_VALUE]", digest);
		signature = signature.replace("[SIGNATURE_VALUE]", signatureB64);
		// The certificate goes in as the Base64 of its DER encoding.
		signature = signature.replace("[CERTIFICATE_X509]", Base64.getEncoder().encodeToString(x509Certificate.getEncoded()));

		// The string is parsed into an Element by the parent class's transformToNode.
		return transformToNode(signature);
	}

}
