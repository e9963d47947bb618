/*
 * Signs PDF and XML documents through two static native routines that receive the keystorePath and
 * keystorePassword inherited from PKCS12SignatureManagerAbs. Each public method checks
 * JNIInitializer.isLoaded(), calls its native routine and copies the returned array into a Vector
 * whose first element is an Integer status and whose second is the signed document. A status other
 * than ST_OK, or any Exception during the call, is converted into a SignatureException by
 * ExceptionFactory. For XML, a flat list alternating node bytes and prefixes is first split into
 * two parallel arrays.
 */
package com.tallavik.xds.signature.linux;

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

/**
 * classe de signature des documents xml et pdf avec une cle privee
 * contenue dans un conteneur P12.
 */
public class PKCS12SignatureManagerImpl extends PKCS12SignatureManagerAbs implements SignatureManager, Constantes
{

	private static final Logger logger = TaoLoggerUtil.getLogger(PKCS12SignatureManagerImpl.class);

	/**
	 * Returns the signed PDF from index 1 of the native result, or throws a SignatureException
	 * with the status that differed from ST_OK.
	 */
	public byte[] signPDF(byte[] fichierPdf, String typeSignature, String details) throws SignatureException
	{
		if (logger.isTraceEnabled())
			logger.trace("ENTER signerPdf_pkcs12");
		if (logger.isDebugEnabled())
			logger.debug(
				"signerPdf_pkcs12("
					+ (fichierPdf != null)
					+ ","
					+ keystorePath
					+ ",(keystorePassword!=null):"
					+ (keystorePassword != null)
					+ ","
					+ typeSignature
					+ ","
					+ details
					+ ")");
		if (logger.isDebugEnabled() && fichierPdf != null)
			logger.debug("fichierPdf!=null, length:" + fichierPdf.length + ")");
		// Only the password's presence and length are logged, never its characters.
		if (logger.isDebugEnabled() && keystorePassword != null)
			logger.debug("keystorePassword!=null, length:" + keystorePassword.length() + ")");
		// premier element : code retour (0 = ok), second : document signe
		Vector res = new Vector();
		try
		{
			// The static native methods can be used only once the library is loaded; an unlinked
			// call would throw UnsatisfiedLinkError, which catch (Exception) does not catch.
			if (!JNIInitializer.isLoaded())
			{
				logger.error("ST_NO_INIT");
				if (logger.isTraceEnabled())
					logger.trace("EXIT signerPdf_pkcs12");
				// No document element is added on this path; only the status reaches the check
				// after the try.
				res.addElement(new Integer(ST_NO_INIT));
			}
			else
			{
				Object[] tmp = signerPdfP12(fichierPdf, keystorePath, keystorePassword, typeSignature, details);
				for (int i = 0; i < tmp.length; ++i)
					res.addElement(tmp[i]);
				if (logger.isTraceEnabled())
					logger.trace("signerPdf_pkcs12: " + res);
				if (logger.isTraceEnabled())
					logger.trace("EXIT signerPdf_pkcs12");
			}
		}
		catch (Exception ex)
		{
			res.addElement(new Integer(ST_INTERNAL_ERROR));
			logger.error("signerPdf_pkcs12:ST_INTERNAL_ERROR", ex);
			if (logger.isTraceEnabled())
				logger.trace("EXIT signerPdf_pkcs12");
			// The cause is wrapped with ST_INTERNAL_ERROR and rethrown, so the status check below
			// never runs after an exception.
			throw ExceptionFactory.SignatureExceptionFactory(ex, ST_INTERNAL_ERROR);
		}
		// Outside the try, so an empty result array or a status that is not an Integer surfaces as
		// a runtime exception instead of a SignatureException.
		if (((Integer) res.elementAt(0)).intValue() != ST_OK)
		{
			throw ExceptionFactory.SignatureExceptionFactory(((Integer) res.elementAt(0)).intValue());
		}
		return (byte[]) res.elementAt(1);
	}

	/**
	 * Returns the signed XML bytes; the keystore fields and the optional node list go to the
	 * native routine, with the same status handling as signPDF.
	 */
	public byte[] signSoap(byte[] fichierXml, List xPathNodeToSignList) throws SignatureException
	{
		if (logger.isTraceEnabled())
			logger.trace("ENTER signerDSig_pkcs12");
		if (logger.isDebugEnabled())
			logger.debug(
				"signerDSig_pkcs12("
					+ (fichierXml != null)
					+ ","
					+ keystorePath
					+ ",(keystorePass!=null):"
					+ (keystorePassword != null)
					+ ","
					+ xPathNodeToSignList
					+ ")");
		if (logger.isDebugEnabled() && fichierXml != null)
			logger.debug("fichierXml!=null, length:" + fichierXml.length + ")");

		Vector res = new Vector();
		try
		{
			if (!JNIInitializer.isLoaded())
			{
				res.addElement(new Integer(ST_NO_INIT));
				logger.error("ST_NO_INIT");
				if (logger.isTraceEnabled())
					logger.trace("EXIT signerDSig_pkcs12");
			}
			else
			{
				Object[] tmp = null;
				byte[][] nodes = null;
				String[] prefixes = null;
				if (xPathNodeToSignList != null)
				{
					// la liste alterne noeud (byte[]) et prefixe (String)
					nodes = new byte[xPathNodeToSignList.size() / 2][];
					prefixes = new String[xPathNodeToSignList.size() / 2];
					// Each iteration consumes one pair: [n0, "ds", n1, "wsu"] of size 4 gives
					// nodes {n0, n1} and prefixes {"ds", "wsu"}. With an odd size such as 3 the
					// arrays have length 1 and the i = 2 step writes out of bounds; that
					// exception, like a failed cast, is reported as ST_INTERNAL_ERROR.
					for (int i = 0, ind = 0; i < xPathNodeToSignList.size(); i += 2, ind++)
					{
						nodes[ind] = (byte[]) xPathNodeToSignList.get(i);
						prefixes[ind] = (String) xPathNodeToSignList.get(i + 1);
					}
					tmp = signerSoapP12(fichierXml, keystorePath, keystorePassword, nodes, prefixes);
				}
				else
					tmp = signerSoapP12(fichierXml, keystorePath, keystorePassword, null, null);

				// A null native result throws a NullPointerException here, inside the try, and is
				// reported as ST_INTERNAL_ERROR.
				for (int i = 0; i < tmp.length; i++)
					res.addElement(tmp[i]);
				if (logger.isDebugEnabled())
					logger.debug("signerDSig_pkcs12 return:" + res);
				if (logger.isTraceEnabled())
					logger.trace("EXIT signerDSig_pkcs12");
			}
		}
		catch (Exception ex)
		{
			res.addElement(new Integer(ST_INTERNAL_ERROR));
			logger.error("signerDSig_pkcs12:ST_INTERNAL_ERROR", ex);
			if (logger.isTraceEnabled())
				logger.trace("EXIT signerDSig_pkcs12");
			throw ExceptionFactory.SignatureExceptionFactory(ex, ST_INTERNAL_ERROR);
		}
		if (((Integer) res.elementAt(0)).intValue() != ST_OK)
		{
			throw ExceptionFactory.SignatureExceptionFactory(((Integer) res.elementAt(0)).intValue());
		}
		return (byte[]) res.elementAt(1);
	}

	private static native Object[] signerPdfP12(byte[] buffer, String keystorePath, String keystorePassword, String typeSignature, String details);

	private static native Object[] signerSoapP12(
		byte[] fichierXml,
		String keystorePath,
		String keystorePassword,
		byte[][] nodes,
		String[] prefixes);
}
