package com.tallavik.xds.signature;

import com.tallavik.xds.signature.mac.CPSSignatureManagerImpl;
import com.tallavik.xds.signature.win.PKCS12SignatureManagerImpl;

/**
 * Factory class for signature manager objects.
 *
 */
public class SignatureManagerFactory {

    /**
     * Creates a signature manager object for CPS smartcard based signature.
     *
     * @return a signature manager object.
     */
    public static SignatureManager createCPSSignatureManager() {
        // Uses the same os.name prefixes as JNIInitializer.setLoadPath, so the manager matches the
        // native library that was loaded.
        String os = System.getProperty("os.name").toLowerCase();
        if (os.startsWith("mac")) {
            // This is the mac implementation, imported by its short name.
            return new CPSSignatureManagerImpl();
        } else if (os.startsWith("win")) {
            return new com.tallavik.xds.signature.win.CPSSignatureManagerImpl();
        } else {
            return new com.tallavik.xds.signature.linux.CPSSignatureManagerImpl();
        }
    }

    /**
     * Creates a signature manager object for PKCS#12 container based signature.
     *
     * @return a signature manager object.
     */
    public static SignatureManager createPKCS12SignatureManager() {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.startsWith("mac")) {
            // PKCS#12 signing has no mac implementation, so callers on mac get this unchecked
            // exception instead of a manager.
            throw new UnsupportedOperationException("not used !");
        } else if (os.startsWith("win")) {
            return new PKCS12SignatureManagerImpl();
        } else {
            return new com.tallavik.xds.signature.linux.PKCS12SignatureManagerImpl();
        }

    }

}
