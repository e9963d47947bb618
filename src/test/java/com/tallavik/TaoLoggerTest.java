/*
 * Checks TaoLogger through JNIInitializer.isLoaded(), whose calls write log lines. At the starting
 * level the DEBUG result line is written but the TRACE entry line is not. TRACE adds the entry
 * line, ERROR writes nothing, and a newly set log file takes the later lines while the old file
 * keeps its length.
 */
package com.tallavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallavik.xds.signature.JNIInitializer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TaoLoggerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void logsIntoTheFileAtTheLevelSet() throws Exception {
        File log = tmp.newFile("tao.log");
        TaoLogger.setLogFile(log.getPath());
        JNIInitializer.isLoaded();
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        // The expected text says return:false, so this only passes while no native library has
        // been loaded in this JVM.
        assertTrue(text.contains("DEBUG (JNIInitializer) - isLoaded() return:false"));
        assertFalse(text.contains("ENTER isLoaded"));

        TaoLogger.setLevel(TaoLogger.TRACE);
        JNIInitializer.isLoaded();
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("TRACE (JNIInitializer) - ENTER isLoaded"));

        TaoLogger.setLevel(TaoLogger.ERROR);
        long length = log.length();
        JNIInitializer.isLoaded();
        assertEquals(length, log.length());

        File next = tmp.newFile("next.log");
        TaoLogger.setLevel(TaoLogger.DEBUG);
        TaoLogger.setLogFile(next.getPath());
        JNIInitializer.isLoaded();
        // The old file's length is unchanged after the switch, so the line below went only to
        // next.log.
        assertEquals(length, log.length());
        assertTrue(new String(Files.readAllBytes(next.toPath()), "UTF-8").contains("isLoaded() return:false"));
    }
}
