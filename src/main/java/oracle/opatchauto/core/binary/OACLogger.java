/*
 * Static logging front end shared by the whole binary session: one java.util.logging Logger, the
 * log file path and a console flag live in static fields, so every caller writes to the same
 * place. setupLogging or useLogger must run first; until then, info, warning and debug drop their
 * messages. console and severe still print to standard output whenever console output is enabled.
 * Those two go to both targets, while the other methods write only to the log.
 */
package oracle.opatchauto.core.binary;

import com.oracle.cie.common.util.logging.LogFactory;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

public class OACLogger {

    public static Logger logger = null;
    public static String binaryLog = null;
    private static boolean enableConsole = false;

    public static boolean setupLogging(String oh) {
    	// A second setup call keeps the existing logger and log path and only records that it was
    	// already initialized.
    	if (logger != null) {
    		info ("\nLogger has already been initialized.\n");
    		return true;
    	}

    	// The log goes under home/cfgtoollogs/opatchauto with a name stamped using the
    	// yyyy-MM-dd_HH-mm-ss pattern.
    	String logLocn = oh + File.separator + "cfgtoollogs" + File.separator + "opatchauto";
    	File logDir = new File(logLocn);
    	if (!logDir.exists()) {
    		logDir.mkdirs();
    	}

    	Timestamp ts = new Timestamp((new Date()).getTime());
    	String timeString = (new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss")).format(ts);

    	binaryLog = "opatchauto_"+timeString + "_binary.log";
    	// If the directory still does not exist after mkdirs, binaryLog stays a bare file name,
    	// which resolves against the working directory.
    	if (logDir.exists()) {
    		binaryLog = logLocn+File.separator+binaryLog;
    	}

    	logger = Logger.getLogger("OACLogger");
    	LogFactory.getFactory().setupLogging(binaryLog, "ALL", new String[]{logger.getName()});
    	logger.info("\n===============START of Binary Session================\n");

        return (logger != null);
    }

    /**
     * Replaces any existing logger with the caller's one, so later messages go there, while
     * binaryLog is left as it was.
     */
    public static boolean useLogger(Logger outside_logger) {
    	logger = outside_logger;
    	logger.info("\n===============START of Binary Session================\n");

        return (logger != null);
    }

    public static void disableConsoleOutput() {
        enableConsole = false;
    }

    public static void enableConsoleOutput() {
        enableConsole = true;
    }

    public static void console(String msg) {
    	if (enableConsole) {
            System.out.println(msg+"\n");
    	}
    	if (logger != null) {
            logger.info("\n"+msg);
    	}
    }

    public static void info(String msg) {
        if (logger != null) {
            logger.info("\n"+msg);
    	}
    }

    public static void warning(String msg) {
        if (logger != null) {
            logger.warning("\n"+msg);
    	}
    }

    public static void severe(String msg) {
    	if (logger != null) {
            logger.severe("\n"+msg);
    	}
        if (enableConsole) {
            System.out.println(msg+"\n");
        }
    }

    protected static void debug(String msg) {
    	if (logger != null) {
            logger.info("\nDEBUG :"+msg+"\n");
        }
    }

    public static String getLogFile() {
        return binaryLog;
    }


    public static void closeLogFiles() throws IOException {
    }

    public static void printStackTrace(Throwable t) {
        // The exception text and every stack frame are joined into one message, which goes through
        // info and so reaches only the log.
        StackTraceElement[] stackTrace = t.getStackTrace();
	    StringBuffer trace = new StringBuffer();
        trace.append(t.toString());
		for (int i = 0; i < stackTrace.length; i++) {
	        trace.append(stackTrace[i].toString()).append("\n");
	    }

		info(trace.toString());
    }

}
