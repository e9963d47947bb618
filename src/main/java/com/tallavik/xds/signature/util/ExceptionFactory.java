package com.tallavik.xds.signature.util;

import com.tallavik.util.Constantes;
import com.tallavik.xds.signature.SignatureException;

public class ExceptionFactory implements Constantes {
    /**
     * Same as the two-argument form with no cause.
     */
    public static SignatureException SignatureExceptionFactory(int code) {
        return ExceptionFactory.SignatureExceptionFactory(null, code);
    }

    /**
     * Codes listed below get a fixed French message; any other code, 0 included, gets none. The
     * code is always stored on the exception, so callers can still tell cases apart by number.
     */
    public static SignatureException SignatureExceptionFactory(Throwable e,
                                                               int code) {
        String message = null;
        // The numbering has gaps, such as 17 to 19 or 21 to 30; a code in a gap falls through with
        // no message.
        switch (code) {
        case 10:
            message = "Paramètre d'entrée invalide";
            break;
        case 11:
            message = "Le code JNI n'a pas été initialisé";
            break;
        case 12:
            message = "Erreur interne";
            break;
        case 13:
            message = "Méthode non implémenté";
            break;
        case 14:
            message = "Erreur lors du chargement de la librairie";
            break;
        case 15:
            message = "JNI déja chargée";
            break;
        case 16:
            message = "Erreur lors de l'ouverture du fichier PKCS12 ou de son interprétation";
            break;

        case 20:
            message = "Erreur d'authentification";
            break;
        case 31:
            message = "Le document SOAP ne constitue pas un XML valide";
            break;
        case 32:
            message = "Le document contient une signature";
            break;
        case 33:
            message = "Le document XML ne constitue pas une enveloppe SOAP";
            break;
        case 34:
            message = "Erreur lors de la construction de la signature";
            break;
        case 35:
            message = "Erreur lors de la signature";
            break;
        case 36:
            message = "La signature est annulée";
            break;
        case 41:
            message = "Erreur d'initialisation du PDF";
            break;
        case 42:
            message = "Le fichier pdf en entrée n'a pas pu être lu";
            break;
        case 43:
            message = "La signature n'a pas la taille attendue";
            break;
        case 44:
            message = "Le fichier PDF n'a pas le format attendu";
            break;
        case 45:
            message = "Le fichier PDF est chiffré ou la signature est interdite";
            break;
        case 46:
            message = "Le fichier PDF n'a pas été signé";
            break;
        }

        // One of four constructors is picked so that a null message or a null cause is never
        // passed on.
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
