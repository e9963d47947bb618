/*
 * Makes TaoLogger's protected getLogger methods public, so classes outside com.tallavik get
 * initialized loggers.
 */
package com.tallavik.util;

import com.tallavik.TaoLogger;

import org.apache.log4j.Logger;

public class TaoLoggerUtil extends TaoLogger {

    public static Logger getLogger(Class c) {
        return TaoLogger.getLogger(c);
    }

    public static Logger getLogger(String s) {
        return TaoLogger.getLogger(s);
    }
}
