/*
 * Checks what works without a native library: the list sizes init accepts, status 11 and its
 * message from every signing call and from the delegation token, and the errors setLoadPath gives
 * for a null or wrong folder.
 */
package com.tallavik.xds.signature;

import static com.tallavik.xds.signature.Signatures.assertCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * What the library does before the native library is loaded.
 */
public class NotLoadedTest {

    @Test
    public void initTakesItsListAndRefusesAnotherSize() throws Exception {
        final SignatureManager p12 = SignatureManagerFactory.createPKCS12SignatureManager();
        p12.init(Arrays.asList("keystore.p12", "secret"));
        // A one-element list fails the size check in PKCS12SignatureManagerAbs.init, which needs
        // exactly two elements.
        assertCode(10, () -> p12.init(Arrays.asList("keystore.p12")));

        final SignatureManager cps = SignatureManagerFactory.createCPSSignatureManager();
        cps.init(Arrays.asList(Boolean.TRUE));
        // A one-element list holding Boolean.TRUE sets the flag that isAskForPin() reads back.
        assertTrue(((CPSSignatureManagerAbs) cps).isAskForPin());
        assertCode(10, () -> cps.init(new ArrayList()));
    }

    /**
     * Status 11 is expected here, so these calls pass only while no setLoadPath has succeeded in
     * this JVM.
     */
    @Test
    public void signingBeforeLoadingGivesNoInit() throws Exception {
        final SignatureManager p12 = SignatureManagerFactory.createPKCS12SignatureManager();
        p12.init(Arrays.asList("keystore.p12", "secret"));
        SignatureException e = assertCode(11, () -> p12.signPDF(new byte[1], "Signature", "test"));
        assertEquals("Le code JNI n'a pas été initialisé", e.getMessage());
        assertCode(11, () -> p12.signSoap(new byte[1], null));
        assertCode(11, () -> SignatureManagerFactory.createCPSSignatureManager().signSoap(new byte[1], null));
        assertCode(11, () -> CPSSignatureManagerAbs.preparerJetonDeDelegation());
    }

    @Test
    public void loadPathMustNameTheLibraryFolder() throws Exception {
        assertCode(10, () -> JNIInitializer.setLoadPath(null));
        // A folder without the library makes loading throw UnsatisfiedLinkError, which setLoadPath
        // keeps as the cause of status 14.
        SignatureException e = assertCode(14, () -> JNIInitializer.setLoadPath("target/no-such-folder"));
        assertTrue(e.getCause() instanceof UnsatisfiedLinkError);
        assertEquals("Erreur lors du chargement de la librairie", e.getMessage());
    }
}
