/*
 * Turns an integer status code from Constantes into a SignatureException, attaching a fixed French
 * message for each code it knows and an optional cause. The one-argument overload passes a null
 * cause to the two-argument one. That method picks a message in a switch, then calls one of four
 * SignatureException constructors depending on whether a message was found and whether a cause was
 * given. The signing managers below use it both for status codes returned by native code and for
 * wrapping caught exceptions as ST_INTERNAL_ERROR.
 */
package com.tallavik.xds.signature.util;

import com.tallavik.util.Constantes;
import com.tallavik.xds.signature.SignatureException;

public class ExceptionFactory implements Constantes {
    /**
     * Used for a status with no underlying exception; it behaves exactly like the two-argument
     * form with e set to null.
     */
    public static SignatureException SignatureExceptionFactory(int code) {
        return ExceptionFactory.SignatureExceptionFactory(null, code);
    }

    public static SignatureException SignatureExceptionFactory(Throwable e,
                                                               int code) {
        // Stays null for any code not listed in the switch, including ST_OK, which then selects
        // one of the message-less constructors below.
        String message = null;
        // Case labels must be distinct compile-time constants, so two Constantes entries sharing a
        // value would stop this switch from compiling.
        switch (code) {
        case ST_INVALID_PARAMETER:
            message = "Paramètre d'entrée invalide";
            break;
        case ST_NO_INIT:
            message = "Le code JNI n'a pas été initialisé";
            break;
        case ST_INTERNAL_ERROR:
            message = "Erreur interne";
            break;
        case ST_UNIMPLEMENTED:
            message = "Méthode non implémenté";
            break;
        case ST_INIT_ERROR:
            message = "Erreur lors du chargement de la librairie";
            break;
        case ST_ALREADY_LOADED:
            message = "JNI déja chargée";
            break;
        case ST_PKCS12_ERROR:
            message = "Erreur lors de l'ouverture du fichier PKCS12 ou de son interprétation";
            break;

        case ST_AUTH_FAILED:
            message = "Erreur d'authentification";
            break;
        case ST_XMLSIGN_PARSING_NON_CORRECT:
            message = "Le document SOAP ne constitue pas un XML valide";
            break;
        case ST_SIGN_BAD_DATA_FORMAT_SIGNEDDOC:
            message = "Le document contient une signature";
            break;
        case ST_SIGN_BAD_DATA_FORMAT_NODENOTFOUND:
            message = "Le document XML ne constitue pas une enveloppe SOAP";
            break;
        case ST_XMLSIGN_ERROR_BUILD_SIGNATURE:
            message = "Erreur lors de la construction de la signature";
            break;
        case ST_XMLSIGN_SIGN_ERROR:
            message = "Erreur lors de la signature";
            break;
        case ST_XMLSIGN_CANCEL:
            message = "La signature est annulée";
            break;
        case ST_PDF_INIT:
            message = "Erreur d'initialisation du PDF";
            break;
        case ST_PDF_NO_INPUT_FILE:
            message = "Le fichier pdf en entrée n'a pas pu être lu";
            break;
        case ST_PDF_SIG_SIZE:
            message = "La signature n'a pas la taille attendue";
            break;
        case ST_PDF_FILE_FORMAT:
            message = "Le fichier PDF n'a pas le format attendu";
            break;
        case ST_PDF_SECURITY:
            message = "Le fichier PDF est chiffré ou la signature est interdite";
            break;
        case ST_PDF_NOT_SIGNED:
            message = "Le fichier PDF n'a pas été signé";
            break;
        }

        // The code is kept in all four branches. For example, ST_PDF_NOT_SIGNED with no cause
        // gives SignatureException(message, code), while an unlisted code with a cause gives
        // SignatureException(e, code).
        if (message != null) {
            if (e != null) {
                return new SignatureException(message, e, code);
            } else {
                return new SignatureException(message, code);
            }
        } else {

            if (e != null) {
                return new SignatureException(e, code);
            } else {
                return new SignatureException(code);
            }
        }
    }

}
