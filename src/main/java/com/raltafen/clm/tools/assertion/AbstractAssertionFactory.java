/*
 * Builds SAML 2.0 assertions as JAXB objects, turns them into DOM documents, and turns DOM nodes
 * into text or Base64 text. The constructor prepares the shared pieces: a marshaller that writes
 * the assertion namespace with the "saml" prefix, a namespace-aware DocumentBuilderFactory that
 * rejects DOCTYPE, one reusable DocumentBuilder, and a default AssertionSigner. The protected
 * helpers initAssertionType, getIssuer, getSubject and getAttribute fill in an AssertionType.
 * marshall then renders it into a new Document, and assertionToString or assertionToBase64String
 * serialize the result. transformToNode goes the other way, parsing assertion text back into a
 * root Element.
 */
package com.raltafen.clm.tools.assertion;

import com.sun.xml.bind.marshaller.NamespacePrefixMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oasis.names.tc.saml._2_0.assertion.AssertionType;
import oasis.names.tc.saml._2_0.assertion.AttributeType;
import oasis.names.tc.saml._2_0.assertion.NameIDType;
import oasis.names.tc.saml._2_0.assertion.ObjectFactory;
import oasis.names.tc.saml._2_0.assertion.SubjectType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Class used as ancestor of Assertion Factories.
 */
public class AbstractAssertionFactory {
  /**
   * Error code used for every AssertionException this class raises, both from the constructor and
   * from marshall.
   */
  protected static final String TOOLS_ASS_000 = "TOOLS_ASS_000";
  private static Logger logger = LogManager.getLogger(AbstractAssertionFactory.class);

  /**
   * One marshaller, configured once in the constructor, is reused by every marshall call on this
   * factory.
   */
  private Marshaller m;

  private DocumentBuilderFactory dbf;
  /**
   * Used only by transformToNode, so parsing shares the DOCTYPE rejection set on dbf; marshall
   * creates its own builder on each call instead.
   */
  private final DocumentBuilder dbuild;

  private final ObjectFactory oasisFactory = new ObjectFactory();

  private AssertionSigner assertionSigner;

  public Marshaller getM() {
    return m;
  }

  public DocumentBuilderFactory getDbf() {
    return dbf;
  }

  public ObjectFactory getOasisFactory() {
    return oasisFactory;
  }

  public AssertionSigner getAssertionSigner() {
    return assertionSigner;
  }

  public void setAssertionSigner(AssertionSigner assertionSigner) {
    this.assertionSigner = assertionSigner;
  }

  /**
   * Any failure while building the JAXB context, marshaller, prefix mapper or parser is wrapped in
   * an AssertionException with code TOOLS_ASS_000, so a constructed factory is always fully
   * initialised.
   */
  public AbstractAssertionFactory() throws AssertionException {

    try {
      assertionSigner = new AssertionSigner();
      JAXBContext jc = JAXBContext.newInstance("oasis.names.tc.saml._2_0.assertion");
      m = jc.createMarshaller();
      // Maps the SAML assertion namespace to the "saml" prefix, so output reads saml:Assertion,
      // saml:Subject and so on; every other namespace keeps the prefix the marshaller suggests.
      NamespacePrefixMapper mapper = new NamespacePrefixMapper() {
        @Override
        public String getPreferredPrefix(final String namespaceUri, final String suggestion,
          final boolean requirePrefix) {

          final String preferredPrefix;
          if ("urn:oasis:names:tc:SAML:2.0:assertion".equals(namespaceUri)) {
            preferredPrefix = "saml";
          } else {
            preferredPrefix = suggestion;
          }
          return preferredPrefix;
        }

      };
      // This property name is understood by the JAXB reference implementation; an implementation
      // that rejects it throws here, and the constructor reports that as TOOLS_ASS_000.
      m.setProperty("com.sun.xml.bind.namespacePrefixMapper", mapper);
      dbf = DocumentBuilderFactory.newInstance();
      // Namespace awareness is needed for namespace-qualified lookups on parsed assertions, such
      // as finding NameID by its SAML namespace.
      dbf.setNamespaceAware(true);
      dbf.setExpandEntityReferences(false);
      // Reject DOCTYPE declarations to prevent XML external entity attacks
      dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      // Created after the features are set, so the builder inherits the DOCTYPE rejection and
      // entity settings.
      dbuild = dbf.newDocumentBuilder();
    } catch (Exception e) {
      throw new AssertionException(TOOLS_ASS_000, e, e.getMessage());
    }
  }

  /**
   * Serializes with an identity transformer and omits the XML declaration, so the result starts
   * directly with the element's own tag, for example "<saml:Assertion ...>".
   */
  protected static String assertionToString(Node n) throws TransformerException {
    // Transformer
    TransformerFactory tf = TransformerFactory.newInstance();
    Transformer transformer = tf.newTransformer();
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    StringWriter writer = new StringWriter();
    transformer.transform(new DOMSource(n), new StreamResult(writer));
    return writer.getBuffer().toString();
  }

  /**
   * Encodes the UTF-8 bytes of the serialized node with the standard Base64 alphabet, padded and
   * without line breaks; the output is pure ASCII.
   */
  protected static String assertionToBase64String(Node n)
    throws TransformerFactoryConfigurationError, TransformerException {
    String output = assertionToString(n);
    return new String(Base64.getEncoder().encode(output.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
  }

  /**
   * Wrapping the object in a JAXBElement gives the root its Assertion element name; each call
   * marshals into a new, empty Document.
   */
  protected Document marshall(AssertionType assertionType) throws AssertionException {
    try {
      JAXBElement<AssertionType> assertion = oasisFactory.createAssertion(assertionType);

      DocumentBuilder db = dbf.newDocumentBuilder();

      Document doc = db.newDocument();
      doc.normalize();
      m.marshal(assertion, doc);
      return doc;
    } catch (Exception e) {
      throw new AssertionException(TOOLS_ASS_000, e, e.getMessage());
    }
  }

  /**
   * Starts an assertion carrying only ID, IssueInstant and Version 2.0. The ID is "_" plus a
   * random UUID, for example "_3b1c...". The underscore keeps the ID a valid XML ID even when the
   * UUID starts with a digit.
   */
  protected AssertionType initAssertionType() {
    AssertionType assertionType = getOasisFactory().createAssertionType();

    UUID uuid = UUID.randomUUID();
    String id = "_" + uuid.toString();

    assertionType.setID(id);
    assertionType.setIssueInstant(DateUtils.INSTANCE.currentXMLDateUTC());
    assertionType.setVersion("2.0");
    return assertionType;
  }

  /**
   * The Format attribute is left absent when format is null; the value is set as given.
   */
  protected NameIDType getIssuer(String value, String format) {
    NameIDType issuer = getOasisFactory().createNameIDType();
    if (format != null) {
      issuer.setFormat(format);
    }
    issuer.setValue(value);
    return issuer;
  }

  /**
   * Null qualifiers are left out of the NameID. The NameID is wrapped in its JAXB element and
   * added as the Subject's only content entry.
   */
  protected SubjectType getSubject(String NameIDType_NameQualifier, String NameIDType_SP_NameQualifier,
    String NameIDType_Subject_Value) {
    SubjectType subject = getOasisFactory().createSubjectType();

    NameIDType nameIDType = getOasisFactory().createNameIDType();
    if (NameIDType_NameQualifier != null) {
      nameIDType.setNameQualifier(NameIDType_NameQualifier);
    }

    if (NameIDType_SP_NameQualifier != null) {
      nameIDType.setSPNameQualifier(NameIDType_SP_NameQualifier);
    }

    nameIDType.setValue(NameIDType_Subject_Value);

    JAXBElement<NameIDType> nameID = getOasisFactory().createNameID(nameIDType);
    subject.getContent().add(nameID);

    return subject;
  }

  /**
   * Builds an attribute with exactly one value; no NameFormat is set.
   */
  protected AttributeType getAttribute(String assertionType_Attribute, String assertionType_AttributeValue) {
    AttributeType attribute = new AttributeType();
    attribute.setName(assertionType_Attribute);
    attribute.getAttributeValue().add(assertionType_AttributeValue);
    return attribute;
  }

  /**
   * Parses the text as UTF-8 with the shared builder and returns the document's root element.
   * Input that carries a DOCTYPE fails with SAXException.
   */
  protected Element transformToNode(final String assertion) throws IOException, SAXException {
    return dbuild.parse(new ByteArrayInputStream(assertion.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
  }

}
