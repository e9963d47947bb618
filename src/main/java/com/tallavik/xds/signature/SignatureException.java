package com.tallavik.xds.signature;

/**
 * The exception thrown by signature operation.<br>
 * Signature operations may fail in many ways so we throw only one type of
 * exception, identified by a status code.
 */
public class SignatureException extends Exception {
    /**
     * Holds a status from Constantes, or the raw non-zero status returned by the native library.
     */
    private int code;
    private static final long serialVersionUID = -806275094034583541L;

    public SignatureException(String message, Throwable cause, int code) {
        super(message, cause);
        setCode(code);
    }

    public SignatureException(String message, int code) {
        super(message);
        setCode(code);
    }

    public SignatureException(Throwable cause, int code) {
        super(cause);
        setCode(code);
    }

    /**
     * No message and no cause; the code is the only detail the exception carries.
     */
    public SignatureException(int code) {
        super();
        setCode(code);
    }

    /**
     * Returns the exception code.
     *
     * @return The exception code
     */
    public int getCode() {
        return code;
    }

    /**
     * Sets the exception code.
     *
     * @param code The exception code
     */
    public void setCode(int code) {
        this.code = code;
    }
}
