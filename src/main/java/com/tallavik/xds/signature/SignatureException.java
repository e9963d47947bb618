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

    public SignatureException(String arg0, Throwable arg1, int code) {
        super(arg0, arg1);
        setCode(code);
    }

    public SignatureException(String arg0, int code) {
        super(arg0);
        setCode(code);
    }

    public SignatureException(Throwable arg0, int code) {
        super(arg0);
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
