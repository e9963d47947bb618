/*
 * Signs PDF and XML documents through two static native routines, passing them the askForPin flag
 * inherited from CPSSignatureManagerAbs. Each public method checks JNIInitializer.isLoaded()
 * before any native call, then copies the returned array into a Vector read as an Integer status
 * followed by the signed bytes. A status other than ST_OK, or any Exception raised on the way,
 * ends in a SignatureException built by ExceptionFactory. The XML path first splits a flat list of
 * node/prefix pairs into two parallel arrays.
 */
package com.tallavik.xds.signature.mac;

import com.tallavik.util.TaoLoggerUtil;
import com.tallavik.xds.signature.CPSSignatureManagerAbs;
import com.tallavik.xds.signature.JNIInitializer;
import com.tallavik.xds.signature.SignatureException;
import com.tallavik.xds.signature.SignatureManager;
import com.tallavik.xds.signature.util.ExceptionFactory;

import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class CPSSignatureManagerImpl extends CPSSignatureManagerAbs implements SignatureManager
{
	/**
	 * Logger
	 */
	private static final Logger logger = TaoLoggerUtil.getLogger(CPSSignatureManagerImpl.class);

	/**
	 * Returns the signed PDF found at index 1 of the native result, or throws a SignatureException
	 * carrying the status that was not ST_OK.
	 */
	public byte[] signPDF(byte[] fichierPdf, String typeSignature, String details) throws SignatureException
	{
		if (logger.isTraceEnabled())
			logger.trace("ENTER signerPdf_CPS");
		if (logger.isDebugEnabled())
			logger.debug("signerPdf_CPS(" + (fichierPdf != null) + "," + askForPin + "," + typeSignature + "," + details + ")");
		if (logger.isDebugEnabled() && fichierPdf != null)
			logger.debug("fichierPdf!=null, length:" + fichierPdf.length + ")");
		// premier element : code retour (0 = ok), second : document signe
		Vector v = new Vector();
		try
		{
			// An unlinked native method would throw UnsatisfiedLinkError, an Error that catch
			// (Exception) does not intercept, so the load state is checked up front and reported
			// as ST_NO_INIT instead.
			if (!JNIInitializer.isLoaded())
			{
				v.addElement(new Integer(ST_NO_INIT));
				logger.error("ST_NO_INIT");
				if (logger.isTraceEnabled())
					logger.trace("EXIT signerPdf_CPS");
			}
			else
			{
				// A null result fails at o.length inside the try and is therefore reported as
				// ST_INTERNAL_ERROR.
				Object[] o = signerPdf(fichierPdf, askForPin, typeSignature, details);
				for (int i = 0; i < o.length; i++)
				{
					v.addElement(o[i]);
				}
				if (logger.isDebugEnabled())
					logger.debug("ST_OK");
				if (logger.isTraceEnabled())
					logger.trace("EXIT signerPdf_CPS");
			}
		}
		catch (Exception ex)
		{
			v.addElement(new Integer(ST_INTERNAL_ERROR));
			logger.error("signerPdf_CPS:ST_INTERNAL_ERROR", ex);
			if (logger.isTraceEnabled())
				logger.trace("EXIT signerPdf_CPS");
			// The cause is wrapped with ST_INTERNAL_ERROR and rethrown, so the status check below
			// is never reached after an exception.
			throw ExceptionFactory.SignatureExceptionFactory(ex, ST_INTERNAL_ERROR);
		}
		// This runs outside the try: an empty result array or a first element that is not an
		// Integer raises a runtime exception here instead of a SignatureException.
		if (((Integer) v.elementAt(0)).intValue() != ST_OK)
		{
			throw ExceptionFactory.SignatureExceptionFactory(((Integer) v.elementAt(0)).intValue());
		}
		return (byte[]) v.elementAt(1);
	}

	/**
	 * Returns the signed XML bytes; the optional list chooses what the native routine signs, and
	 * status handling matches signPDF.
	 */
	public byte[] signSoap(byte[] fichierXml, List xPathNodeToSignList) throws SignatureException
	{
		if (logger.isTraceEnabled())
			logger.trace("ENTER signerDSig_CPS");
		if (logger.isDebugEnabled())
			logger.debug("signerDSig_CPS(" + (fichierXml != null) + "," + askForPin + "," + xPathNodeToSignList + ")");
		if (logger.isDebugEnabled() && fichierXml != null)
			logger.debug("fichierXml!=null, length:" + fichierXml.length + ")");

		Vector v = new Vector();
		try
		{
			if (!JNIInitializer.isLoaded())
			{
				v.addElement(new Integer(ST_NO_INIT));
				logger.error("ST_NO_INIT");
				if (logger.isTraceEnabled())
					logger.trace("EXIT signerDSig_CPS");
			}
			else
			{
				Object[] o = null;
				byte[][] nodes = null;
				String[] prefixes = null;
				if (xPathNodeToSignList != null)
				{
					// la liste alterne noeud (byte[]) et prefixe (String)
					nodes = new byte[xPathNodeToSignList.size() / 2][];
					prefixes = new String[xPathNodeToSignList.size() / 2];
					// Pairs are read two at a time: a list [n0, "ds", n1, "wsu"] of size 4 gives
					// nodes {n0, n1} and prefixes {"ds", "wsu"}. An odd size such as 3 gives
					// arrays of length 1, so the i = 2 step stores out of bounds, and that
					// exception, like a failed cast, ends as ST_INTERNAL_ERROR.
					for (int i = 0, ind = 0; i < xPathNodeToSignList.size(); i += 2, ind++)
					{
						nodes[ind] = (byte[]) xPathNodeToSignList.get(i);
						prefixes[ind] = (String) xPathNodeToSignList.get(i + 1);
					}
					o = signerSoap(fichierXml, askForPin, nodes, prefixes);
				}
				else
					o = signerSoap(fichierXml, askForPin, null, null);
				for (int i = 0; i < o.length; i++)
				{
					v.addElement(o[i]);
				}
				if (logger.isDebugEnabled())
					logger.debug("signerDSig_CPS return:" + v);
				if (logger.isTraceEnabled())
					logger.trace("EXIT signerDSig_CPS");
			}
		}
		catch (Exception ex)
		{
			v.addElement(new Integer(ST_INTERNAL_ERROR));
			logger.error("signerDSig_CPS:ST_INTERNAL_ERROR", ex);
			if (logger.isTraceEnabled())
				logger.trace("EXIT signerDSig_CPS");
			throw ExceptionFactory.SignatureExceptionFactory(ex, ST_INTERNAL_ERROR);
		}
		if (((Integer) v.elementAt(0)).intValue() != ST_OK)
		{
			throw ExceptionFactory.SignatureExceptionFactory(((Integer) v.elementAt(0)).intValue());
		}
		return (byte[]) v.elementAt(1);
	}

	private static native Object[] signerPdf(byte[] buffer, boolean askForPin, String typeSignature, String details);

	private static native Object[] signerSoap(byte[] buffer, boolean askForPin, byte[][] nodes, String[] prefixes);
}
