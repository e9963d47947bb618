/*
 * Helpers shared by the signature tests. load sets the system properties and loads the library
 * once per test class, and pkcs12 and cps build initialised managers. signsPdf and signsSoap sign
 * fixed input, then verify the result on their own with PDFBox, Bouncy Castle and the JDK XML
 * signature API against the test keystore's certificate. assertCode wraps assertThrows and returns
 * the exception so that a test can also check its message or cause.
 */
package com.tallavik.xds.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.function.ThrowingRunnable;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Loads the stand-in library and checks the signatures that the managers return, with the test
 * keystore, which also stands in for the CPS card.
 */
public class Signatures {

    /**
     * The path comes from the classpath resource's URL. The same file serves as the PKCS#12
     * keystore and, through apidmp.cps.card in load, as the CPS card.
     */
    static final String KEYSTORE = Signatures.class.getResource("/keystore.p12").getPath();
    static final String PASSWORD = "secret";
    static final byte[] SOAP = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
        + "<soap:Body><ping xmlns=\"urn:test\">tao</ping></soap:Body></soap:Envelope>").getBytes();
    /**
     * PAIRS alternates document bytes and names. signSoap receives it as is, and signsSoap finds
     * each reference URI in it and takes the element just before it as that document's bytes.
     */
    static final List PAIRS = Arrays.asList("first".getBytes(), "doc1", "second".getBytes(), "doc2");

    /**
     * Runs call, which must fail with the status code.
     */
    static SignatureException assertCode(int code, ThrowingRunnable call) {
        SignatureException e = assertThrows(SignatureException.class, call);
        assertEquals(code, e.getCode());
        return e;
    }

    /**
     * Loads the stand-in for the OS named osName and points the card stand-in at the keystore.
     */
    static void load(String osName) throws Exception {
        // os.name is set before setLoadPath so that loading and the factory see the requested OS.
        // ApiDmp.card reads the card path and PIN properties again at each signing call.
        System.setProperty("os.name", osName);
        System.setProperty("apidmp.cps.card", KEYSTORE);
        System.setProperty("apidmp.cps.pin", PASSWORD);
        JNIInitializer.setLoadPath(new File("target/apidmp").getAbsolutePath());
    }

    static SignatureManager pkcs12() throws Exception {
        SignatureManager manager = SignatureManagerFactory.createPKCS12SignatureManager();
        manager.init(Arrays.asList(KEYSTORE, PASSWORD));
        return manager;
    }

    static SignatureManager cps() throws Exception {
        SignatureManager manager = SignatureManagerFactory.createCPSSignatureManager();
        manager.init(Arrays.asList(Boolean.FALSE));
        return manager;
    }

    static X509Certificate certificate() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(KEYSTORE), PASSWORD.toCharArray());
        return (X509Certificate) keyStore.getCertificate(keyStore.aliases().nextElement());
    }

    /**
     * Builds a blank one-page PDF in memory, so each PDF check starts from a document with no
     * signature field.
     */
    static byte[] pdf() throws Exception {
        PDDocument document = new PDDocument();
        document.addPage(new PDPage());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        document.save(out);
        document.close();
        return out.toByteArray();
    }

    /**
     * Signs a new PDF and checks the field name and the CMS signature over the ByteRange.
     */
    static void signsPdf(SignatureManager manager) throws Exception {
        byte[] signed = manager.signPDF(pdf(), "Signature CPS", "test");
        PDDocument document = Loader.loadPDF(signed);
        // The new PDF has no other field, so the first signature field must be the one named by
        // the manager.
        assertEquals("Signature CPS", document.getSignatureFields().get(0).getPartialName());
        PDSignature signature = document.getLastSignatureDictionary();
        assertEquals("test", signature.getReason());
        // getSignedContent takes the bytes covered by the ByteRange, and getContents takes the CMS
        // blob. The detached signature is therefore checked against exactly the signed bytes.
        CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(signed)),
            new ByteArrayInputStream(signature.getContents(signed)));
        SignerInformation signer = (SignerInformation) cms.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate())));
        document.close();
    }

    /**
     * Signs the envelope with the (bytes, name) pairs and validates the XML signature, its
     * detached references read from the pairs.
     */
    static void signsSoap(SignatureManager manager) throws Exception {
        byte[] signed = manager.signSoap(SOAP, PAIRS);
        DocumentBuilderFactory builders = DocumentBuilderFactory.newInstance();
        builders.setNamespaceAware(true);
        Document document = builders.newDocumentBuilder().parse(new ByteArrayInputStream(signed));
        NodeList signatures = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        assertEquals("Header", signatures.item(0).getParentNode().getLocalName());
        DOMValidateContext context = new DOMValidateContext(certificate().getPublicKey(), signatures.item(0));
        final XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        // An empty URI is the enveloped reference and goes to the default dereferencer. Any other
        // URI is a document name whose bytes are the element before it: "doc2" is at index 3, so
        // index 2 gives the bytes of "second".
        context.setURIDereferencer((reference, c) -> reference.getURI().isEmpty()
            ? factory.getURIDereferencer().dereference(reference, c)
            : new OctetStreamData(new ByteArrayInputStream((byte[]) PAIRS.get(PAIRS.indexOf(reference.getURI()) - 1))));
        XMLSignature signature = factory.unmarshalXMLSignature(context);
        // One reference covers the envelope and one covers each of the two documents in PAIRS.
        assertEquals(3, signature.getSignedInfo().getReferences().size());
        assertTrue(signature.validate(context));
    }
}
