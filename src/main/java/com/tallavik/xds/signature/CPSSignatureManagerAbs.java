package com.tallavik.xds.signature;

import com.tallavik.util.Constantes;
import com.tallavik.util.TaoLoggerUtil;
import com.tallavik.xds.signature.util.ExceptionFactory;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Base class for the CPS signature managers.<br>
 * The implemented methods are
 * <ul>
 * <li><code>init(List list)</code>
 * <li><code>setAskForPin(boolean)</code>
 * <li><code>preparerJetonDeDelegation()</code>
 * </ul>
 */
public abstract class CPSSignatureManagerAbs implements SignatureManager, Constantes {
    /**
     * indicates whether user is asked for pin
     */
    protected boolean askForPin = false;
    /**
     * Static initialisation calls TaoLogger.getLogger, which sets up console logging if nothing
     * has configured TaoLogger yet.
     */
    private static Logger logger = TaoLoggerUtil.getLogger(CPSSignatureManagerAbs.class);


    /**
     * Generates the delegation token through the native library.
     *
     * @throws SignatureException if the library is not loaded or the generation fails
     */
    public static void preparerJetonDeDelegation() throws SignatureException {
        if (logger.isTraceEnabled()) logger.trace("ENTER preparerJetonDeDelegation");
        try {
            // The native method must not run before JNIInitializer has loaded the library, so this
            // case becomes ST_NO_INIT.
            if (!JNIInitializer.isLoaded()) {
                logger.error("preparerJetonDeDelegation: ST_NO_INIT");
                if (logger.isTraceEnabled()) logger.trace("EXIT preparerJetonDeDelegation");
                throw (ExceptionFactory.SignatureExceptionFactory(ST_NO_INIT));
            } else {
                int status = generateDelegationToken();
                // A non-zero native status is passed on unchanged as the exception code.
                if (status != ST_OK) {
                    throw (ExceptionFactory.SignatureExceptionFactory(status));
                }
            }
        }
        catch (SignatureException e) {
            throw e;
        }
        catch (Exception e) {
            logger.error("preparerJetonDeDelegation:ST_INTERNAL_ERROR", e);
            if (logger.isTraceEnabled()) logger.trace("EXIT preparerJetonDeDelegation");
            throw (ExceptionFactory.SignatureExceptionFactory(e, ST_INTERNAL_ERROR));
        }
    }


    /**
     * Gets Pin caching parameter for this manager.
     */
    public boolean isAskForPin() {
        return askForPin;
    }


    /**
     * Sets Pin caching parameter for this manager.
     *
     * @param askForPin The new value for caching askForPin
     */
    public void setAskForPin(boolean askForPin) {
        this.askForPin = askForPin;
    }


    /**
     * Initialize the signature manager.
     *
     * @param list a list containing :
     *             <ul>
     *             <li>(Boolean) askforpin flag
     *             </ul>
     */
    public void init(List list) throws SignatureException {
        // Exactly one element is required; an empty or longer list gives ST_INVALID_PARAMETER. A
        // null or non-Boolean element throws a runtime exception instead.
        if (list.size() == 1) {
            setAskForPin(((Boolean) list.get(0)).booleanValue());
        } else {
            throw (new SignatureException(ST_INVALID_PARAMETER));
        }
    }

    /**
     * generates the delegation token
     *
     * @return the status code (0 on success)
     */
    private static native int generateDelegationToken();
}
