package com.tallavik.xds.signature;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Windows managers, with os.name set before the stand-in library is loaded.
 */
public class WindowsSignatureTest {

    @BeforeClass
    public static void load() throws Exception {
        Signatures.load("Windows 10");
    }

    @Test
    public void pkcs12Signs() throws Exception {
        Signatures.signsPdf(Signatures.pkcs12());
        Signatures.signsSoap(Signatures.pkcs12());
    }

    @Test
    public void cpsSigns() throws Exception {
        Signatures.signsPdf(Signatures.cps());
        Signatures.signsSoap(Signatures.cps());
    }
}
