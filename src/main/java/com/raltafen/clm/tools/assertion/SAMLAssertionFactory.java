package com.raltafen.clm.tools.assertion;

import com.raltafen.clm.tools.assertion.model.SAMLData;

import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Every method creates a new factory per call and delegates to it, so factory construction, which
 * may throw AssertionException, runs on each call.
 */
@Deprecated
public class SAMLAssertionFactory {

    private static Logger logger = LogManager.getLogger(SAMLAssertionFactory.class);

    /**
     * @deprecated Use new PSAssertionFactory().createAssertion()
     */
    public String createAssertionPS() throws AssertionException {
        return new PSAssertionFactory().createAssertion();
    }

    /**
     * @deprecated Use new PSAssertionFactory().createAssertion(String syncAppId, String cpsId)
     */
    public String createAssertionPS(String syncAppId, String cpsId) throws AssertionException {
        return new PSAssertionFactory().createAssertion(syncAppId, cpsId);
    }

    /**
     * @deprecated Use new PSAssertionFactory().createAssertion(String syncAppId, boolean displayAllErrors)
     */
    public String createAssertionPS(String syncAppId, boolean displayAllErrors) throws AssertionException {
        return new PSAssertionFactory().createAssertion(syncAppId, displayAllErrors);
    }

    /**
     * @deprecated Use new PSAssertionFactory().createAssertionClient(String syncAppId, String clientId)
     */
    public String createAssertionClient(String syncAppId, String clientId) throws AssertionException {
        return new PSAssertionFactory().createAssertionClient(syncAppId, clientId);
    }

    /**
     * @deprecated Use new PSAssertionFactory().createAssertionClient(X509Certificate cert, PrivateKey pk, String cn, String syncAppId)
     */
    public SAMLData createAssertionClient(X509Certificate cert, PrivateKey pk, String cn, String syncAppId,
                                          String client) throws AssertionException {
        // The client argument is not passed on; only cert, pk, cn and syncAppId reach the new
        // factory.
        return new PSAssertionFactory().createAssertionClient(cert, pk, cn, syncAppId);
    }

    /**
     * @deprecated Use new PSAssertionFactory().createAssertion(X509Certificate signatureCertificate, PrivateKey signaturePrivateKey, String syncAppId, String cpsId)
     */
    public SAMLData createAssertionPS(X509Certificate signatureCertificate, PrivateKey signaturePrivateKey,
                                      String syncAppId, String cpsId) throws AssertionException {
        return new PSAssertionFactory().createAssertion(signatureCertificate, signaturePrivateKey, syncAppId, cpsId);
    }

    /**
     * @deprecated Use new PSAssertionFactory().createAssertion(X509Certificate signatureCertificate, Key signaturePrivateKey, String idNat, Map<String,String> attributes)
     */
    public SAMLData createAssertionPS(X509Certificate signatureCertificate, Key signaturePrivateKey,
                                      String cpsId, Map<String, String> attributes) throws AssertionException {
        return new PSAssertionFactory().createAssertion(signatureCertificate, signaturePrivateKey, cpsId, attributes);
    }

    /**
     * @deprecated Use new VitaleAssertionFactory().createAssertion(nameId, numSerie, null, null)
     */
    public Node createAssertionVitale(String nameId, String numSerie) throws AssertionException {
        // nir and birthdate are passed as null, the same as the four-argument overload with both
        // omitted.
        return new VitaleAssertionFactory().createAssertion(nameId, numSerie, null, null);
    }

    /**
     * @deprecated Use new VitaleAssertionFactory().createAssertion(nameId, numSerie, nir, birthdate)
     */
    public Node createAssertionVitale(String nameId, String numSerie, String nir, String birthdate)
            throws AssertionException {
        return new VitaleAssertionFactory().createAssertion(nameId, numSerie, nir, birthdate);
    }

    /**
     * @deprecated Use new ApCVAssertionFactory().createAssertion(nameId, numSerie, apCVToken, nir, birthdate)
     */
    public Node createAssertion(String nameId, String numSerie, String apCVToken, String nir, String birthdate)
            throws AssertionException {
        return new ApCVAssertionFactory().createAssertion(nameId, numSerie, apCVToken, nir, birthdate);
    }

    /**
     * @deprecated Use new ApCVAssertionFactory().createAssertion(nameId, numSerie, apCVToken, null, null)
     */
    public Node createAssertion(String nameId, String numSerie, String apCVToken) throws AssertionException {
        // nir and birthdate are passed as null to the five-argument ApCV call.
        return new ApCVAssertionFactory().createAssertion(nameId, numSerie, apCVToken, null, null);
    }

}
