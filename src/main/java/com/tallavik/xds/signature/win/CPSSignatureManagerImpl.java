/*
 * Signs PDF documents and SOAP messages through two native static methods, passing the inherited
 * askForPin flag. Each public method first checks JNIInitializer.isLoaded(), then copies the
 * native Object[] result into a Vector. Element 0 of that Vector is read as an Integer status and
 * element 1 as the signed bytes. Any status other than ST_OK becomes a SignatureException from
 * ExceptionFactory, and any Exception raised inside the try block is logged and rethrown as
 * ST_INTERNAL_ERROR with the original as cause.
 */
package com.tallavik.xds.signature.win;

import com.tallavik.util.TaoLoggerUtil;
import com.tallavik.xds.signature.CPSSignatureManagerAbs;
import com.tallavik.xds.signature.JNIInitializer;
import com.tallavik.xds.signature.SignatureException;
import com.tallavik.xds.signature.SignatureManager;
import com.tallavik.xds.signature.util.ExceptionFactory;

import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class CPSSignatureManagerImpl extends CPSSignatureManagerAbs implements SignatureManager {

    private static final Logger logger = TaoLoggerUtil.getLogger(CPSSignatureManagerImpl.class);


    /**
     * Returns the signed PDF bytes; fieldName and reason go to the native call unchanged. Throws
     * SignatureException with ST_NO_INIT when the native library is not loaded.
     */
    public byte[] signPDF(byte[] docToSign, String fieldName, String reason) throws SignatureException {
        if (logger.isTraceEnabled()) logger.trace("ENTER signerPdf_CPS");
        // Logs only whether the document is present and its length, never its content.
        if (logger.isDebugEnabled()) logger.debug("signerPdf_CPS("+(docToSign!=null)+","+askForPin+","+fieldName+","+reason+")");
        if (logger.isDebugEnabled() && docToSign!=null) logger.debug("fichierPdf!=null, length:"+docToSign.length+")");

        Vector result = new Vector();
        try {
            // When the library is not loaded, result holds only the ST_NO_INIT status, so the
            // check after the try throws before element 1 is ever read.
            if (!JNIInitializer.isLoaded()) {
                result.addElement(new Integer(ST_NO_INIT));
                logger.error("ST_NO_INIT");
                if (logger.isTraceEnabled()) logger.trace("EXIT signerPdf_CPS");
            } else {
                Object[] ret = signerPdf(docToSign, askForPin, fieldName, reason);

                for (int ii = 0; ii < ret.length; ++ii) {
                    result.addElement(ret[ii]);
                }
                if (logger.isDebugEnabled()) logger.debug("ST_OK");
                if (logger.isTraceEnabled()) logger.trace("EXIT signerPdf_CPS");
            }
        } catch (Exception e) {
            result.addElement(new Integer(ST_INTERNAL_ERROR));
            logger.error("signerPdf_CPS:ST_INTERNAL_ERROR", e);
            if (logger.isTraceEnabled()) logger.trace("EXIT signerPdf_CPS");
            throw ExceptionFactory.SignatureExceptionFactory(e,ST_INTERNAL_ERROR);
        }
        // This check sits outside the try, so a status exception thrown here is not rewrapped as
        // ST_INTERNAL_ERROR. For example, a native return whose first element is ST_PDF_NOT_SIGNED
        // yields that code's message with no cause.
        if(((Integer)result.elementAt(0)).intValue()!=ST_OK){
            throw ExceptionFactory.SignatureExceptionFactory(((Integer)result.elementAt(0)).intValue());
        }
        return (byte[])result.elementAt(1);
    }

    /**
     * Implemented in the loaded native library. Callers read index 0 as an Integer status and,
     * when that status is ST_OK, index 1 as a byte[].
     */
    private native static Object[] signerPdf(byte[] fichierPdf, boolean askForPin, String fieldName, String reason);

    /**
     * Signs a SOAP document, optionally together with detached documents given as a flat list.
     * Returns the signed bytes or throws SignatureException in the same way as signPDF.
     */
    public byte[] signSoap(byte[] docToSign, List detachedDocList) throws SignatureException {
        if (logger.isTraceEnabled()) logger.trace("ENTER signerDSig_CPS");
        if (logger.isDebugEnabled()) logger.debug("signerDSig_CPS("+(docToSign!=null)+","+askForPin+","+detachedDocList+")");
        if (logger.isDebugEnabled() && docToSign!=null) logger.debug("fichierXml!=null, length:"+docToSign.length+")");

        Vector result = new Vector();
        try {
            if (!JNIInitializer.isLoaded()) {
                result.addElement(new Integer(ST_NO_INIT));
                logger.error("ST_NO_INIT");
                if (logger.isTraceEnabled()) logger.trace("EXIT signerDSig_CPS");
            } else {
                byte[][] docToSignByte = null;
                String[] docToSignName = null;
                Object[] ret;
                // A null list sends null arrays to native code, whereas an empty list sends
                // zero-length arrays.
                if (detachedDocList != null) {
                    // the list alternates document content and document name
                    docToSignByte = new byte[detachedDocList.size()/2][];
                    docToSignName = new String[detachedDocList.size()/2];
                    // Each pass fills slot j from list positions i and i+1. For example, [bytesA,
                    // "a.xml", bytesB, "b.xml"] becomes {bytesA, bytesB} and {"a.xml", "b.xml"}.
                    // An odd-sized list overruns the arrays on its last pass, and an element of
                    // the wrong type fails its cast; both are caught below as ST_INTERNAL_ERROR.
                    for (int i = 0, j = 0; i < detachedDocList.size(); j++) {
                        docToSignByte[j] = (byte[])detachedDocList.get(i);
                        docToSignName[j] = (String)detachedDocList.get(i+1);
                        i += 2;
                    }
                    ret = signerSoap(docToSign, askForPin, docToSignByte, docToSignName);
                } else {
                    ret = signerSoap(docToSign, askForPin, null, null);
                }
                
                for (int ii = 0; ii < ret.length; ++ii) result.addElement(ret[ii]);
                if (logger.isDebugEnabled()) logger.debug("signerDSig_CPS return:"+result);
                if (logger.isTraceEnabled()) logger.trace("EXIT signerDSig_CPS");
            }
        } catch (Exception e) {
            result.addElement(new Integer(ST_INTERNAL_ERROR));
            logger.error("signerDSig_CPS:ST_INTERNAL_ERROR", e);
            if (logger.isTraceEnabled()) logger.trace("EXIT signerDSig_CPS");
            throw ExceptionFactory.SignatureExceptionFactory(e,ST_INTERNAL_ERROR);
        }
        if(((Integer)result.elementAt(0)).intValue()!=ST_OK){
            throw ExceptionFactory.SignatureExceptionFactory(((Integer)result.elementAt(0)).intValue());
        }
        return (byte[])result.elementAt(1);
    }
    /**
     * Uses the same result layout as signerPdf. The two detached arrays are either both null or of
     * equal length, with name k belonging to content k.
     */
    private native static Object[] signerSoap(byte[] fichierXml, boolean askForPin, byte[][] detachantDocToSignByte, String[] detachantDocToSignName);
}
