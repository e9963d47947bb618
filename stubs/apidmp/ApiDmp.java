/*
 * Each of the four signer entry points pairs open or card, which build a Signer from a PKCS#12
 * file, with signPdf or signSoap. A Signer whose status is not ST_OK makes both return that status
 * before the input is parsed, so a wrong password or PIN is reported ahead of a malformed
 * document. generateDelegationToken only opens the card with the property PIN, never standard
 * input, and returns the status alone.
 */
package apidmp;

import com.tallavik.util.Constantes;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the native API DMP signature library and the CPS smart card: the Java part that
 * stubs/apidmp/apidmp.c hands each native call on to. It signs for real, with the JDK's PKCS12
 * KeyStore and XML-DSig, and PDFBox with Bouncy Castle for CMS. The CPS card, a device, is
 * replaced by the PKCS#12 file named by the system property apidmp.cps.card, whose PIN is the
 * property apidmp.cps.pin, or one line read from standard input when askForPin is true.
 * <p>
 * Each signing method returns {Integer status, byte[] signed}, or {Integer status} on failure,
 * with the status codes of Constantes.
 */
public class ApiDmp implements Constantes {

    private static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
    private static final String RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";

    /**
     * A key entry and its certificate, or the status that opening them gave.
     */
    static class Signer {
        int status;
        PrivateKey key;
        X509Certificate certificate;
    }

    static Object[] signerPdfP12(byte[] pdf, String path, String password, String fieldName, String reason) {
        return signPdf(pdf, open(path, password, ST_PKCS12_ERROR), fieldName, reason);
    }

    static Object[] signerSoapP12(byte[] xml, String path, String password, byte[][] docs, String[] names) {
        return signSoap(xml, open(path, password, ST_PKCS12_ERROR), docs, names);
    }

    static Object[] signerPdf(byte[] pdf, boolean askForPin, String fieldName, String reason) {
        return signPdf(pdf, card(askForPin), fieldName, reason);
    }

    static Object[] signerSoap(byte[] xml, boolean askForPin, byte[][] docs, String[] names) {
        return signSoap(xml, card(askForPin), docs, names);
    }

    static int generateDelegationToken() {
        return card(false).status;
    }

    /**
     * Opens the card stand-in with its PIN; a missing card or a wrong PIN gives ST_AUTH_FAILED.
     */
    static Signer card(boolean askForPin) {
        String pin = System.getProperty("apidmp.cps.pin");
        if (askForPin) {
            try {
                pin = new BufferedReader(new InputStreamReader(System.in)).readLine();
            }
            catch (Exception e) {
                pin = null;
            }
        }
        return open(System.getProperty("apidmp.cps.card"), pin, ST_AUTH_FAILED);
    }

    /**
     * Opens a PKCS#12 file and takes its first key entry; any failure gives the status failed.
     */
    static Signer open(String path, String password, int failed) {
        Signer signer = new Signer();
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(path);
            try {
                keyStore.load(in, password.toCharArray());
            }
            finally {
                in.close();
            }
            for (Enumeration aliases = keyStore.aliases(); aliases.hasMoreElements(); ) {
                String alias = (String) aliases.nextElement();
                if (keyStore.isKeyEntry(alias)) {
                    signer.key = (PrivateKey) keyStore.getKey(alias, password.toCharArray());
                    signer.certificate = (X509Certificate) keyStore.getCertificate(alias);
                    return signer;
                }
            }
            signer.status = failed;
        }
        catch (Exception e) {
            signer.status = failed;
        }
        return signer;
    }

    /**
     * Adds a signature field named fieldName and signs it with a detached CMS signature, saved as
     * an incremental update.
     */
    static Object[] signPdf(byte[] pdf, final Signer signer, String fieldName, String reason) {
        if (signer.status != ST_OK)
            return new Object[] {new Integer(signer.status)};
        if (pdf == null)
            return new Object[] {new Integer(ST_PDF_NO_INPUT_FILE)};
        PDDocument document;
        try {
            document = Loader.loadPDF(pdf);
        }
        catch (InvalidPasswordException e) {
            return new Object[] {new Integer(ST_PDF_SECURITY)};
        }
        catch (Exception e) {
            return new Object[] {new Integer(ST_PDF_FILE_FORMAT)};
        }
        try {
            if (document.isEncrypted())
                return new Object[] {new Integer(ST_PDF_SECURITY)};
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            signature.setReason(reason);
            signature.setSignDate(Calendar.getInstance());
            document.addSignature(signature, content -> {
                try {
                    CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
                    generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                        new JcaDigestCalculatorProviderBuilder().build())
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.key), signer.certificate));
                    generator.addCertificates(new JcaCertStore(Collections.singletonList(signer.certificate)));
                    return generator.generate(new CMSProcessableByteArray(IOUtils.toByteArray(content)), false).getEncoded();
                }
                catch (Exception e) {
                    throw new IOException(e);
                }
            });
            for (PDSignatureField field : document.getSignatureFields())
                if (field.getCOSObject().getDictionaryObject(COSName.V) == signature.getCOSObject())
                    field.setPartialName(fieldName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.saveIncremental(out);
            return new Object[] {new Integer(ST_OK), out.toByteArray()};
        }
        catch (Exception e) {
            return new Object[] {new Integer(ST_PDF_NOT_SIGNED)};
        }
        finally {
            try {
                document.close();
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Puts an enveloped XML signature into the SOAP Header, with one reference to the envelope and
     * one detached reference per (docs[i], names[i]) pair.
     */
    static Object[] signSoap(byte[] xml, Signer signer, byte[][] docs, String[] names) {
        if (signer.status != ST_OK)
            return new Object[] {new Integer(signer.status)};
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        }
        catch (Exception e) {
            return new Object[] {new Integer(ST_XMLSIGN_PARSING_NON_CORRECT)};
        }
        Element envelope = document.getDocumentElement();
        String soap = envelope.getNamespaceURI();
        if (!"Envelope".equals(envelope.getLocalName()) || !(SOAP11.equals(soap) || SOAP12.equals(soap)))
            return new Object[] {new Integer(ST_SIGN_BAD_DATA_FORMAT_NODENOTFOUND)};
        if (document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").getLength() > 0)
            return new Object[] {new Integer(ST_SIGN_BAD_DATA_FORMAT_SIGNEDDOC)};
        try {
            Element header = null;
            for (Node n = envelope.getFirstChild(); n != null && header == null; n = n.getNextSibling())
                if (n instanceof Element && soap.equals(n.getNamespaceURI()) && "Header".equals(n.getLocalName()))
                    header = (Element) n;
            if (header == null) {
                String prefix = envelope.getPrefix();
                header = document.createElementNS(soap, prefix == null ? "Header" : prefix + ":Header");
                envelope.insertBefore(header, envelope.getFirstChild());
            }
            XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
            DigestMethod sha256 = fac.newDigestMethod(DigestMethod.SHA256, null);
            List references = new ArrayList();
            List transforms = new ArrayList();
            transforms.add(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));
            transforms.add(fac.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null));
            references.add(fac.newReference("", sha256, transforms, null, null));
            for (int i = 0; docs != null && i < docs.length; i++)
                references.add(fac.newReference(names[i], sha256, null, null, null,
                    MessageDigest.getInstance("SHA-256").digest(docs[i])));
            SignedInfo signedInfo = fac.newSignedInfo(
                fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                fac.newSignatureMethod(RSA_SHA256, null), references);
            KeyInfoFactory keyInfos = fac.getKeyInfoFactory();
            DOMSignContext context = new DOMSignContext(signer.key, header);
            context.setDefaultNamespacePrefix("ds");
            fac.newXMLSignature(signedInfo, keyInfos.newKeyInfo(Collections.singletonList(
                keyInfos.newX509Data(Collections.singletonList(signer.certificate))))).sign(context);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
            return new Object[] {new Integer(ST_OK), out.toByteArray()};
        }
        catch (Exception e) {
            return new Object[] {new Integer(ST_XMLSIGN_SIGN_ERROR)};
        }
    }
}
