package com.tallavik.xds.signature.linux;

import com.tallavik.xds.signature.CPSSignatureManagerAbs;
import com.tallavik.xds.signature.SignatureException;
import com.tallavik.xds.signature.SignatureManager;

import java.util.List;

/**
 * Both methods throw UnsupportedOperationException, which is unchecked, so callers catching only
 * SignatureException will not handle it.
 */
public class CPSSignatureManagerImpl extends CPSSignatureManagerAbs implements SignatureManager
{
	public byte[] signPDF(byte[] fichierPdf, String typeSignature, String details) throws SignatureException
	{
		throw new UnsupportedOperationException("TODO ! ");
	}

	public byte[] signSoap(byte[] fichierXml, List xPathNodeToSignList) throws SignatureException 
	{
		throw new UnsupportedOperationException("TODO ! ");
	}
}
