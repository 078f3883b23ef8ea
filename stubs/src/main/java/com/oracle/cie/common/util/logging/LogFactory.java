// Stand-in for the outside logging-setup factory (plain, written from its callers).
package com.oracle.cie.common.util.logging;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Sends the named java.util.logging loggers to one log file.
 */
public class LogFactory {

    private static final LogFactory FACTORY = new LogFactory();

    public static LogFactory getFactory() {
        return FACTORY;
    }

    /**
     * Adds a file handler on logFile (parent directories are created) to each named logger, at the
     * given level name (e.g. "ALL", "INFO"). The loggers then write to that file only.
     */
    public void setupLogging(String logFile, String level, String[] loggerNames) {
        File parent = new File(logFile).getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        Level lvl = Level.parse(level);
        FileHandler handler;
        try {
            handler = new FileHandler(logFile, true);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot open the log file " + logFile, e);
        }
        handler.setFormatter(new SimpleFormatter());
        handler.setLevel(lvl);
        for (String name : loggerNames) {
            Logger logger = Logger.getLogger(name);
            logger.addHandler(handler);
            logger.setLevel(lvl);
            logger.setUseParentHandlers(false);
        }
    }
}
