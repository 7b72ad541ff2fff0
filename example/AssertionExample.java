/*
 * Example of a caller: prints the PS token read from the CPS card, then the Vitale assertion signed
 * by the Vitale card, as XML.
 * Arguments: syncAppId cpsId nameId numSerie nir birthdate
 */
import com.raltafen.clm.tools.assertion.PSAssertionFactory;
import com.raltafen.clm.tools.assertion.VitaleAssertionFactory;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public class AssertionExample {

  /**
   * Expects six arguments. args[0] and args[1] feed the PS token; args[2] to args[5] feed the
   * Vitale assertion as nameId, numSerie, nir, birthdate. With two to five arguments, the PS token
   * is still printed before the read of args[2] to args[5] fails.
   */
  public static void main(final String[] args) throws Exception {
    System.out.println("PS token:");
    System.out.println(new PSAssertionFactory().createAssertion(args[0], args[1]));

    Node vitale = new VitaleAssertionFactory().createAssertion(args[2], args[3], args[4], args[5]);
    // A transformer made without a stylesheet copies the DOM node unchanged into text, here with
    // no XML declaration.
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    StringWriter xml = new StringWriter();
    transformer.transform(new DOMSource(vitale), new StreamResult(xml));
    System.out.println("Vitale assertion:");
    System.out.println(xml);
  }
}
