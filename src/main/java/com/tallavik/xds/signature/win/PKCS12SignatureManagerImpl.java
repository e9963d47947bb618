/*
 * Signs PDF documents and SOAP messages with a key store file through two native static methods,
 * passing the inherited keystorePath and keystorePassword. Both public methods follow one flow:
 * check JNIInitializer.isLoaded(), copy the native Object[] into a Vector, then read element 0 as
 * an Integer status and element 1 as the signed bytes. A status other than ST_OK is turned into a
 * SignatureException by ExceptionFactory. Any Exception inside the try block is logged and
 * rethrown as ST_INTERNAL_ERROR carrying the cause. The SOAP path also splits a list of detached
 * documents into parallel content and name arrays.
 */
package com.tallavik.xds.signature.win;

import com.tallavik.util.Constantes;
import com.tallavik.util.TaoLoggerUtil;
import com.tallavik.xds.signature.JNIInitializer;
import com.tallavik.xds.signature.PKCS12SignatureManagerAbs;
import com.tallavik.xds.signature.SignatureException;
import com.tallavik.xds.signature.SignatureManager;
import com.tallavik.xds.signature.util.ExceptionFactory;

import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class PKCS12SignatureManagerImpl extends PKCS12SignatureManagerAbs implements SignatureManager, Constantes {

	   private static final Logger logger = TaoLoggerUtil.getLogger(PKCS12SignatureManagerImpl.class);


	    /**
	     * Returns the signed PDF bytes for the key store at keystorePath; fieldName and reason go
	     * to native code unchanged.
	     */
	    public byte[] signPDF(byte[] docToSign, String fieldName, String reason) throws SignatureException {
	        if (logger.isTraceEnabled()) logger.trace("ENTER signerPdf_pkcs12");
	        // The password itself is never logged, only whether it is set and, on the next lines,
	        // its length.
	        if (logger.isDebugEnabled()) logger.debug("signerPdf_pkcs12("+(docToSign!=null)+","+keystorePath+",(keystorePassword!=null):"+(keystorePassword!=null)+","+fieldName+","+reason+")");
	        if (logger.isDebugEnabled() && docToSign!=null) logger.debug("fichierPdf!=null, length:"+docToSign.length+")");
	        if (logger.isDebugEnabled() && keystorePassword!=null) logger.debug("keystorePassword!=null, length:"+keystorePassword.length()+")");
	        
	        Vector result = new Vector();
	        try {
	            Object[] ret = null;
	            // If the library is not loaded, result holds just ST_NO_INIT, which the status
	            // check after the try turns into an exception.
	            if(!JNIInitializer.isLoaded()){
	                logger.error("ST_NO_INIT");
	                if (logger.isTraceEnabled()) logger.trace("EXIT signerPdf_pkcs12");
	                result.addElement(new Integer(ST_NO_INIT));
	            }else{
	                // Path and password are passed exactly as held. A null returned array would
	                // raise NullPointerException in the copy loop, and the catch reports it as
	                // ST_INTERNAL_ERROR.
	                ret = signerPdfP12(docToSign, keystorePath, keystorePassword, fieldName, reason);
	    
	                for (int ii = 0; ii < ret.length; ++ii) {
	                	result.addElement(ret[ii]);
	                }
	                if (logger.isTraceEnabled()) logger.trace("signerPdf_pkcs12: "+result);
	                if (logger.isTraceEnabled()) logger.trace("EXIT signerPdf_pkcs12");
	            }
	        } catch (Exception e) {
	        	result.addElement(new Integer(ST_INTERNAL_ERROR));
	            logger.error("signerPdf_pkcs12:ST_INTERNAL_ERROR", e);
	            if (logger.isTraceEnabled()) logger.trace("EXIT signerPdf_pkcs12");
	            throw ExceptionFactory.SignatureExceptionFactory(e,ST_INTERNAL_ERROR);
	        }
	        // Checked outside the try, so codes reported by native code, such as ST_PKCS12_ERROR
	        // or ST_AUTH_FAILED, reach the caller with their own message rather than as
	        // ST_INTERNAL_ERROR.
	        if(((Integer)result.elementAt(0)).intValue()!=ST_OK){
	            throw ExceptionFactory.SignatureExceptionFactory(((Integer)result.elementAt(0)).intValue());
	        }
	        return (byte[])result.elementAt(1);
	    }

	    /**
	     * Native entry point. The returned array holds an Integer status at index 0 and, on ST_OK,
	     * the signed byte[] at index 1, which is how signPDF reads it.
	     */
	    private native static Object[] signerPdfP12(byte[] fichierPdf, String path, String password, String fieldName, String reason);

	    /**
	     * Signs a SOAP document with the key store, optionally along with detached documents
	     * supplied as alternating content and name entries.
	     */
	    public byte[] signSoap(byte[] docToSign, List detachedDocList) throws SignatureException {
	        Vector result = new Vector();
	    	 if (logger.isTraceEnabled()) logger.trace("ENTER signerDSig_pkcs12");
	        if (logger.isDebugEnabled()) logger.debug("signerDSig_pkcs12("+(docToSign!=null)+","+keystorePath+",(keystorePass!=null):"+(keystorePassword!=null)+","+detachedDocList+")");
	        if (logger.isDebugEnabled() && docToSign!=null) logger.debug("fichierXml!=null, length:"+docToSign.length+")");
	        try {
	            if(!JNIInitializer.isLoaded()){
	            	result.addElement(new Integer(ST_NO_INIT));
	                logger.error("ST_NO_INIT");
	                if (logger.isTraceEnabled()) logger.trace("EXIT signerDSig_pkcs12");
	            }else{
	                byte[][] docToSignByte = null;
                    String[] docToSignName = null;
                    Object[] ret;
                    // A null list gives native code null arrays, while an empty list gives it
                    // zero-length arrays.
                    if (detachedDocList != null) {
                        // the list alternates document content and document name
                        docToSignByte = new byte[detachedDocList.size()/2][];
                        docToSignName = new String[detachedDocList.size()/2];
                        // Pairs list positions i and i+1 into slot j, so a six-element list yields
                        // three contents and three names. An odd size overruns the arrays and a
                        // wrong element type fails its cast; both end as ST_INTERNAL_ERROR in the
                        // catch.
                        for (int i = 0, j = 0; i < detachedDocList.size(); j++) {
                            docToSignByte[j] = (byte[])detachedDocList.get(i);
                            docToSignName[j] = (String)detachedDocList.get(i+1);
                            i += 2;
                        }
                        ret = signerSoapP12(docToSign, keystorePath, keystorePassword, docToSignByte, docToSignName);
                    } else {
                        ret = signerSoapP12(docToSign, keystorePath, keystorePassword, null, null);
                    }
	            	
	                for (int ii = 0; ii < ret.length; ++ii) {
	                    result.addElement(ret[ii]);
	                }
	                if (logger.isDebugEnabled()) logger.debug("signerDSig_pkcs12 return:"+result);
	                if (logger.isTraceEnabled()) logger.trace("EXIT signerDSig_pkcs12");
	            }
	        } catch (Exception e) {
	            result.addElement(new Integer(ST_INTERNAL_ERROR));
	            logger.error("signerDSig_pkcs12:ST_INTERNAL_ERROR", e);
	            if (logger.isTraceEnabled()) logger.trace("EXIT signerDSig_pkcs12");
	            throw ExceptionFactory.SignatureExceptionFactory(e,ST_INTERNAL_ERROR);
	        }
	        // Same conversion as in signPDF: any status other than ST_OK becomes a
	        // SignatureException built from that code alone, with no cause.
	        if(((Integer)result.elementAt(0)).intValue()!=ST_OK){
	            throw ExceptionFactory.SignatureExceptionFactory(((Integer)result.elementAt(0)).intValue());
	        }
	        return (byte[])result.elementAt(1);
	    }
	    /**
	     * The detached arrays are either both null or of equal length, and entry k of the names
	     * names entry k of the contents.
	     */
	    private native static Object[] signerSoapP12(byte[] fichierXml, String path, String password, byte[][] detachantDocToSignByte, String[] detachantDocToSignName);

}
