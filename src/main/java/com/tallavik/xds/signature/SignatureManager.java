/*
 * init takes an option list, and signSoap and signPDF return signed bytes. Failures are reported
 * as SignatureException carrying a status code.
 */
package com.tallavik.xds.signature;

import java.util.List;

/**
 * Interface to be implemented by signature managers.
 *
 */
public interface SignatureManager {

    void init(List options) throws SignatureException;

    byte[] signSoap(byte[] soapDocument, List options) throws SignatureException;


    byte[] signPDF(byte[] pdfBytes, String stamp, String sigAlgo) throws SignatureException;
}
