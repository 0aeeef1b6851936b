/*
 * Attaches a file handler for data/draberel-error.log, resolved through Main.appFile, to the root
 * logger when an ErrorLogger is constructed, then sets the root level to INFO and writes a header
 * record. log forwards a record with an explicit source class and method to that same root logger.
 */
package DrabeRel;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The application-wide error log.
 *
 * <p>Attaches a file handler to the root logger. The log file path is resolved through
 * {@link Main#appFile}.
 */
public class ErrorLogger {

    /**
     * The root logger, so the handler and the level below apply to every logger that propagates to
     * it.
     */
    private static Logger logger = Logger.getLogger("");

    public ErrorLogger() {
        FileHandler handler = null;
        try {
            File errLog = Main.appFile("data/draberel-error.log");
            if (errLog.getParentFile() != null) {
                // FileHandler throws IOException when the target directory is missing, so the
                // parent directories are created first.
                errLog.getParentFile().mkdirs();
            }
            handler = new FileHandler(errLog.getAbsolutePath().replace('\\', '/'));
        } catch (IOException ioe) {
            System.out.println("Cannot generate error log file");
        }
        // After an IOException the handler stays null; the level is still set and records go only
        // to the handlers already on the root logger.
        if (handler != null) {
            handler.setFormatter(new SimpleFormatter());
            logger.addHandler(handler);
        }
        logger.setLevel(Level.INFO);
        logger.info("Error logs");
        logger.fine("");
    }

    public void log(Level level, String sourceClass, String sourceMethod, String sourceMessage) {
        logger.logp(level, sourceClass, sourceMethod, sourceMessage);
    }
}
