package DrabeRel.Simulation;

import DrabeRel.Main;
import DrabeRel.Singer.Song;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records a karaoke session's queue operations (add, remove, move, dequeue) one per line to
 * data/sessions/session_&lt;timestamp&gt;.log, so a night can be replayed later. Fields are
 * tab separated after the time in milliseconds and the operation name.
 */
public class SessionLogger {

    private PrintWriter out;

    /**
     * This is synchronized like the writers, so the answer matches what the next log call will do.
     */
    public synchronized boolean isActive() {
        return out != null;
    }

    /** Starts a new log file; a session still open is ended first. */
    public synchronized void startSession() {
        // Every start opens a new file. Ending the open session first writes END to the old file
        // and closes it.
        if (out != null) endSession();
        try {
            File dir = Main.appFile("data/sessions");
            dir.mkdirs();
            // The timestamp has second precision. Two starts within the same second get the same
            // name, and append mode then adds to that file rather than truncating it.
            String ts = new SimpleDateFormat("yyyy-MM-dd_HHmmss").format(new Date());
            // Autoflush is on, so each line reaches the file at once, even if the program stops
            // without endSession.
            out = new PrintWriter(new FileWriter(new File(dir, "session_" + ts + ".log"), true), true);
            write("START");
        } catch (IOException e) {
            System.err.println("[SessionLogger] could not start session log: " + e.getMessage());
            // After a failed start the logger is inactive, and every log call does nothing.
            out = null;
        }
    }

    public synchronized void endSession() {
        if (out == null) return;
        write("END");
        out.close();
        out = null;
    }

    public synchronized void logAdd(String name, String hash, Song song, int pitch, int tempo, String type) {
        // song must not be null. Fields: singer name, singer hash, song hash, artist, title,
        // pitch, tempo, type.
        write("ADD", name, hash, song.getSongHash(), song.getArtistName(), song.getSongTitle(),
                String.valueOf(pitch), String.valueOf(tempo), type);
    }

    public synchronized void logRemove(String name, String hash, String songTitle, String entryHash) {
        write("REMOVE", name, hash, songTitle, entryHash);
    }

    public synchronized void logMove(int from, int to, String name, String title) {
        write("MOVE", String.valueOf(from), String.valueOf(to), name, title);
    }

    public synchronized void logDequeue(String name, String hash, String title) {
        write("DEQUEUE", name, hash, title);
    }

    /**
     * write is only called from synchronized methods, so lines from different threads never
     * interleave.
     */
    private void write(String op, String... fields) {
        if (out == null) return;
        StringBuilder sb = new StringBuilder().append(System.currentTimeMillis()).append('\t').append(op);
        for (String f : fields) {
            // Tabs and newlines inside a field become spaces, so each record stays on one line
            // with a fixed field count. Null is written as an empty field.
            sb.append('\t').append(f == null ? "" : f.replace('\t', ' ').replace('\n', ' '));
        }
        out.println(sb);
    }
}
