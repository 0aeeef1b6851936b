package FensaLix;

import DrabeRel.Main;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Timestamped trace of the karaoke/filler crossfade, written to the console and appended to
 * data/crossfade.log.
 */
public final class CrossfadeLogger {

    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

    private CrossfadeLogger() {}

    /**
     * Synchronized so lines from several threads never interleave, on the console or in the file.
     */
    public static synchronized void log(String msg) {
        String line = "[Crossfade " + LocalDateTime.now().format(TS) + "] " + msg;
        System.out.println(line);
        try {
            File f = Main.appFile("data/crossfade.log");
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            // The file is reopened in append mode for each line, so nothing holds it open between
            // calls.
            try (PrintWriter w = new PrintWriter(new FileWriter(f, true))) {
                w.println(line);
            }
        } catch (Throwable ignored) {
            // The console line above is enough when the data folder cannot be written.
        }
    }
}
