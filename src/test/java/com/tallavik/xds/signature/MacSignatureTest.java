/*
 * Loads the library with os.name "Mac OS X", checks that the CPS manager signs PDF and SOAP, and
 * checks that the factory refuses a PKCS#12 manager.
 */
package com.tallavik.xds.signature;

import static org.junit.Assert.assertThrows;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Mac manager, with os.name set before the stand-in library is loaded.
 */
public class MacSignatureTest {

    @BeforeClass
    public static void load() throws Exception {
        Signatures.load("Mac OS X");
    }

    @Test
    public void cpsSigns() throws Exception {
        Signatures.signsPdf(Signatures.cps());
        Signatures.signsSoap(Signatures.cps());
    }

    @Test
    public void thereIsNoPkcs12Manager() {
        assertThrows(UnsupportedOperationException.class, () -> SignatureManagerFactory.createPKCS12SignatureManager());
    }
}
