/*
 * Loads the native signature library at most once per JVM, picking file names by operating system,
 * and records success in a static flag that CPSSignatureManagerAbs checks through isLoaded before
 * calling native code. setLoadPath chooses a private loader from the os.name prefix. Each loader
 * refuses a second load with ST_ALREADY_LOADED and rejects a null path with ST_INVALID_PARAMETER.
 * It turns any other Throwable, including the UnsatisfiedLinkError that System.load throws, into a
 * SignatureException with ST_INIT_ERROR.
 */
package com.tallavik.xds.signature;

import com.tallavik.util.Constantes;
import com.tallavik.util.TaoLoggerUtil;
import com.tallavik.xds.signature.util.ExceptionFactory;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * This class loads the native libraries used for CPS signature.
 */
public class JNIInitializer implements Constantes {

    /**
     * Set to true only after every System.load of a branch returns, and never reset. A failed load
     * can be attempted again, but a successful one cannot be repeated.
     */
    private static boolean isLoaded = false;
    /**
     * Used only in debug messages, which report the library as "APIDMP Linux V2.2" and the like.
     */
    private static final int major = 2;
    private static final int minor = 2;


    /**
     * Getting the logger through TaoLoggerUtil runs TaoLogger's console setup if logging was not
     * yet configured.
     */
    private static Logger logger = TaoLoggerUtil.getLogger(JNIInitializer.class);

    /**
     * Sets the JNI initialization path.
     *
     * @param jniPath path used to find the signature JNI library
     * @throws SignatureException if an error occured during initialization
     */
    public static void setLoadPath(String jniPath) throws SignatureException {
        // os.name is lowercased before the prefix test, so "Mac OS X" becomes "mac os x" and takes
        // the Mac branch. Any name that starts with neither "mac" nor "win" goes to the Linux
        // loader.
        String os = System.getProperty("os.name").toLowerCase();
        if (os.startsWith("mac")) setLoadPathMac(jniPath);
        else if (os.startsWith("win")) setLoadPathWindows(jniPath);
        else setLoadPathLinux(jniPath);
    }

    /**
     * Initializes the signature JNI library in the specified path.
     * <p>
     * Uses the API DMP library.
     *
     * @param jniPath path used to find the signature JNI library
     */
    private static void setLoadPathLinux(String jniPath) throws SignatureException {
        if (logger.isTraceEnabled()) logger.trace("ENTER setLoadPathLinux");
        if (logger.isDebugEnabled()) logger.debug("APIDMP Linux V" + major + "." + minor);
        if (logger.isDebugEnabled()) logger.debug("setLoadPathLinux(" + jniPath + ")");
        // A repeated call fails instead of being ignored, so callers that may initialize twice
        // should test isLoaded first.
        if (isLoaded) {
            logger.debug("setLoadPathLinux returned " + ST_ALREADY_LOADED);
            if (logger.isTraceEnabled()) logger.trace("EXIT setLoadPathLinux");
            throw (ExceptionFactory.SignatureExceptionFactory(ST_ALREADY_LOADED));
        }
        try {
            // The null check sits inside the try, but the SignatureException catch below rethrows
            // it unchanged, so it keeps ST_INVALID_PARAMETER rather than becoming ST_INIT_ERROR.
            if (jniPath == null) {
                logger.error("setLoadPathLinux(" + jniPath + "): null parameter");
                if (logger.isTraceEnabled()) logger.trace("EXIT setLoadPathLinux");
                throw (ExceptionFactory.SignatureExceptionFactory(ST_INVALID_PARAMETER));
            }
            // Lets callers pass the directory with or without a trailing separator: "/opt/lib" and
            // "/opt/lib/" both give "/opt/lib/apidmp.so". System.load needs an absolute path, and
            // a relative one fails with UnsatisfiedLinkError, which the Throwable catch wraps.
            if (!jniPath.endsWith(File.separator)) jniPath = jniPath + File.separator;
            System.load(jniPath + "apidmp.so");
            isLoaded = true;
            if (logger.isTraceEnabled()) logger.trace("EXIT setLoadPathLinux");
        }
        catch (SignatureException e) {
            // Rethrown as is, so the status codes set above are not replaced by the Throwable
            // handler.
            throw e;
        }
        catch (Throwable e) {
            // Catching Throwable rather than Exception is needed because System.load failures are
            // Errors. The logged path already carries the appended separator.
            logger.error("setLoadPathLinux(" + jniPath + ") exception:", e);
            if (logger.isTraceEnabled()) logger.trace("EXIT setLoadPathLinux");
            throw (ExceptionFactory.SignatureExceptionFactory(e, ST_INIT_ERROR));
        }
    }

    public static boolean isLoaded() {
        if (logger.isTraceEnabled()) logger.trace("ENTER isLoaded");
        // Every call logs at debug level, so frequent checks add log lines when debug is enabled.
        if (logger.isDebugEnabled()) logger.debug("isLoaded() return:" + isLoaded);
        if (logger.isTraceEnabled()) logger.trace("EXIT isLoaded");
        return isLoaded;
    }

    /**
     * Initializes the signature JNI library in the specified path for Windows.
     * <p>
     * Uses the API DMP library.
     *
     * @param jniPath path used to find the signature JNI library
     */
    private static void setLoadPathWindows(String jniPath) throws SignatureException {
        if (logger.isTraceEnabled()) logger.trace("ENTER setLoadPathWindows");
        if (logger.isDebugEnabled()) logger.debug("APIDMP Windows V" + major + "." + minor);
        if (logger.isDebugEnabled()) logger.debug("setLoadPathWindows(" + jniPath + ")");
        if (isLoaded) {
            logger.debug("setLoadPathWindows returned " + ST_ALREADY_LOADED);
            if (logger.isTraceEnabled()) logger.trace("EXIT setLoadPathWindows");
            throw (ExceptionFactory.SignatureExceptionFactory(ST_ALREADY_LOADED));
        }
        try {
            if (jniPath == null) {
                logger.error("setLoadPathWindows(" + jniPath + "): null parameter");
                if (logger.isTraceEnabled()) logger.trace("EXIT setLoadPathWindows");
                throw (ExceptionFactory.SignatureExceptionFactory(ST_INVALID_PARAMETER));
            }
            if (!jniPath.endsWith(File.separator)) jniPath = jniPath + File.separator;
            // These load in sequence, ending with apidmp.dll. If one fails, the earlier DLLs stay
            // loaded but isLoaded stays false.
            System.load(jniPath + "libeay32tao.dll");
            System.load(jniPath + "ssleay32tao.dll");
            System.load(jniPath + "libxml2.dll");
            System.load(jniPath + "libxslt.dll");
            System.load(jniPath + "libxmlsec.dll");
            System.load(jniPath + "libxmlsec-openssl.dll");
            System.load(jniPath + "cpsgui.dll");
            System.load(jniPath + "apidmp.dll");
            isLoaded = true;
            if (logger.isTraceEnabled()) logger.trace("EXIT setLoadPathWindows");
        }
        catch (SignatureException e) {
            throw e;
        }
        catch (Throwable e) {
            logger.error("setLoadPathWindows(" + jniPath + ") exception:", e);
            if (logger.isTraceEnabled()) logger.trace("EXIT setLoadPathWindows");
            throw (ExceptionFactory.SignatureExceptionFactory(e, ST_INIT_ERROR));
        }
    }

    /**
     * Initializes the signature JNI library in the specified path for MacOSX.
     * <p>
     * Using the API DMP library.
     *
     * @param jniPath path used to find the signature JNI library
     */
    private static void setLoadPathMac(String jniPath) throws SignatureException {
        if (logger.isTraceEnabled()) logger.trace("ENTER setLoadPathMac");
        if (logger.isDebugEnabled()) logger.debug("APIDMP MacOSX V" + major + "." + minor);
        if (logger.isDebugEnabled()) logger.debug("setLoadPathMac(" + jniPath + ")");
        if (isLoaded) {
            logger.debug("setLoadPathMac returned " + ST_ALREADY_LOADED);
            if (logger.isTraceEnabled()) logger.trace("EXIT setLoadPathMac");
            throw (ExceptionFactory.SignatureExceptionFactory(ST_ALREADY_LOADED));
        }
        try {
            if (jniPath == null) {
                logger.error("setLoadPathMac(" + jniPath + "): null parameter");
                if (logger.isTraceEnabled()) logger.trace("EXIT setLoadPathMac");
                throw (ExceptionFactory.SignatureExceptionFactory(ST_INVALID_PARAMETER));
            }
            if (!jniPath.endsWith(File.separator)) jniPath = jniPath + File.separator;
            // check if we are under an intel architecture
            String arch = System.getProperty("os.arch").toLowerCase();
            logger.debug("Architecture:" + arch);
            // An os.arch ending in "86", such as "x86" or "i386", selects the Intel library. Any
            // other value, including "x86_64" or "ppc", selects libMacAPIDMP.jnilib.
            if (arch.endsWith("86")) System.load(jniPath + "libMacIntelAPIDMP.jnilib");
            else System.load(jniPath + "libMacAPIDMP.jnilib");
            isLoaded = true;
            if (logger.isTraceEnabled()) logger.trace("EXIT setLoadPathMac");
        }
        catch (SignatureException e) {
            throw e;
        }
        catch (Throwable e) {
            logger.error("setLoadPathMac(" + jniPath + ") exception:", e);
            if (logger.isTraceEnabled()) logger.trace("EXIT setLoadPathMac");
            throw (ExceptionFactory.SignatureExceptionFactory(e, ST_INIT_ERROR));
        }
    }

}
