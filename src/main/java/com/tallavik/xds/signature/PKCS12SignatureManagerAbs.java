package com.tallavik.xds.signature;

import com.tallavik.util.Constantes;

import java.util.List;

/**
 * Base class for the PKCS#12 signature managers.<br>
 * The implemented methods are
 * <ul>
 * <li><code>init(List list)</code>
 * </ul>
 */
public abstract class PKCS12SignatureManagerAbs implements SignatureManager, Constantes {
    /**
     * path of the PKCS#12 keystore
     */
    protected String keystorePath;
    /**
     * password of the PKCS#12 keystore
     */
    protected String keystorePassword;


    /**
     * Initialize the signature manager.
     *
     * @param list a list containing :
     *             <ul>
     *             <li>(String) keystore path
     *             <li>(String) keystore password
     *             </ul>
     */
    public void init(List list) throws SignatureException {
        // Exactly two elements are required; any other size gives ST_INVALID_PARAMETER.
        if (list.size() == 2) {
            keystorePath = (String) list.get(0);
            keystorePassword = (String) list.get(1);
        } else {
            throw (new SignatureException(ST_INVALID_PARAMETER));
        }
    }
}
