/*
 * Loads the library once for os.name "Linux" and runs the PKCS#12 and CPS managers against it. It
 * checks signed PDF and SOAP output, the status codes that failures return, PIN entry from
 * standard input and the delegation token.
 */
package com.tallavik.xds.signature;

import static com.tallavik.xds.signature.Signatures.assertCode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Linux managers, with the stand-in library.
 */
public class LinuxSignatureTest {

    @BeforeClass
    public static void load() throws Exception {
        Signatures.load("Linux");
    }

    @Test
    public void pkcs12SignsPdf() throws Exception {
        Signatures.signsPdf(Signatures.pkcs12());
    }

    @Test
    public void pkcs12SignsSoap() throws Exception {
        Signatures.signsSoap(Signatures.pkcs12());
    }

    @Test
    public void failuresOfTheLibraryGiveTheirStatus() throws Exception {
        final SignatureManager manager = SignatureManagerFactory.createPKCS12SignatureManager();
        // init only stores the path and password, so the wrong password is accepted here and fails
        // only when signPDF opens the keystore.
        manager.init(Arrays.asList(Signatures.KEYSTORE, "wrong"));
        assertCode(16, () -> manager.signPDF(Signatures.pdf(), "Signature", "test"));
        assertCode(33, () -> Signatures.pkcs12().signSoap("<Envelope/>".getBytes(), null));
        // A second setLoadPath on the folder already loaded in load() is expected to give 15.
        assertCode(15, () -> JNIInitializer.setLoadPath(new File("target/apidmp").getAbsolutePath()));
    }

    @Test
    public void cpsSignsPdfAndSoap() throws Exception {
        Signatures.signsPdf(Signatures.cps());
        Signatures.signsSoap(Signatures.cps());
    }

    @Test
    public void askForPinReadsThePinFromTheUser() throws Exception {
        SignatureManager manager = Signatures.cps();
        manager.init(Arrays.asList(Boolean.TRUE));
        InputStream in = System.in;
        // The property PIN is made wrong, so the signature succeeds only if the PIN typed on
        // standard input is used. The finally block restores System.in and the property, which
        // other tests rely on.
        System.setProperty("apidmp.cps.pin", "wrong");
        System.setIn(new ByteArrayInputStream((Signatures.PASSWORD + "\n").getBytes()));
        try {
            Signatures.signsPdf(manager);
        }
        finally {
            System.setIn(in);
            System.setProperty("apidmp.cps.pin", Signatures.PASSWORD);
        }
    }

    @Test
    public void delegationTokenNeedsTheCardPin() throws Exception {
        // With the right PIN the token must succeed first, so the 20 below comes from the wrong
        // PIN alone.
        CPSSignatureManagerAbs.preparerJetonDeDelegation();
        System.setProperty("apidmp.cps.pin", "wrong");
        try {
            assertCode(20, () -> CPSSignatureManagerAbs.preparerJetonDeDelegation());
        }
        finally {
            System.setProperty("apidmp.cps.pin", Signatures.PASSWORD);
        }
    }
}
