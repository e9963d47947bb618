/*
 * Return status codes shared by the signature classes, which implement this interface to use the
 * names unqualified. ST_OK (0) means success; a nonzero status from the native delegation-token
 * call is passed to ExceptionFactory to build the SignatureException that is thrown.
 */
package com.tallavik.util;

/**
 * This interface presents every return status.
 */
public interface Constantes {

    int ST_OK = 0;
    /**
     * Codes are grouped by tens: 10s for parameter and initialization failures, 20 for
     * authentication, 30s for XML signing, 40s and 50s for PDF, 60s for encryption and 70s for AVS
     * calls.
     */
    int ST_INVALID_PARAMETER = 10;
    int ST_NO_INIT = 11;
    int ST_INTERNAL_ERROR = 12;
    int ST_UNIMPLEMENTED = 13;
    int ST_INIT_ERROR = 14;
    int ST_ALREADY_LOADED = 15;
    int ST_PKCS12_ERROR = 16;
    int ST_AUTH_FAILED = 20;
    int ST_XMLSIGN_PARSING_NON_CORRECT = 31;
    int ST_SIGN_BAD_DATA_FORMAT_SIGNEDDOC = 32;
    int ST_SIGN_BAD_DATA_FORMAT_NODENOTFOUND = 33;
    int ST_XMLSIGN_ERROR_BUILD_SIGNATURE = 34;
    int ST_XMLSIGN_SIGN_ERROR = 35;
    int ST_XMLSIGN_CANCEL = 36;
    int ST_PDF_INIT = 41;
    int ST_PDF_NO_INPUT_FILE = 42;
    int ST_PDF_SIG_SIZE = 43;
    int ST_PDF_FILE_FORMAT = 44;
    int ST_PDF_SECURITY = 45;
    int ST_PDF_NOT_SIGNED = 46;
    int ST_SIG_CANCEL = 47;
    int ST_PDF_GET_SIGNATURE = 48;
    int ST_PDF_PARSE_SIGNATURE = 49;
    int ST_PDF_VERIFY_SIGNATURE = 50;
    int ST_PDF_COMPUTE_HASH = 51;
    int ST_PDF_ALLOC = 52;
    int ST_ENCRYPT_ERROR = 60;
    int ST_DECRYPT_ERROR = 61;
    int ST_AVSCALL_ERROR = 70;
    int ST_AVS_VERIFY_ERROR = 71;

}
