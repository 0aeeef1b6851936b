package DrabeRel;

import DrabeRel.About.AboutPane;
import DrabeRel.Accounting.Accounting;
import DrabeRel.Config.ConfigPane;
import DrabeRel.Config.DatabaseConfigPane;
import DrabeRel.Config.TriceraConfigPane;
import DrabeRel.Database.DatabaseBackup;
import DrabeRel.Filler.FillerPlayer;
import DrabeRel.Playlist.PlaylistEngine;
import DrabeRel.Rotation.RotationEngine;
import DrabeRel.Simulation.SessionLogger;
import DrabeRel.Skin.SkinTheme;
import DrabeRel.Utils.HTTP_Client;
import DrabeRel.Utils.SkinnedTitleBar;
import ElnoRa.HTTP.Yaler;
import FensaLix.OSC.OSCSender;
import FensaLix.PlayerGUI;
import FensaLix.ScrollingVFDLabel;
import FensaLix.WaveformPanel;
import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTextPane;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;

/**
 *
 * This is the main driver class for the entire project.  It creates all the
 * objects, annd places them on the screen in the correct places. It also
 *  deals witrh shutdown and saving data.
 */
public class Main {

  

    public static JFrame f ;
    public static PlaylistEngine pe;
    @SuppressWarnings("FieldMayBeFinal")
    RotationEngine re;
   public static ConfigPane cp;
    
    public static FillerPlayer fillerPlayer;
    
    public static SessionLogger sessionLogger;

    public static Accounting accounting;
  
    // Status labels are static so updateNowSingingLabel() can update them
    private static JLabel nowSingingLabel;
    private static JLabel statusVFDLabel;  // Status capsule in the control bar


  
 
  
// 	log components:
    private static JTextPane triceraLog;
    private static JTextPane errorLog;

    public static JSlider fillerVolumeBar;
    public static JLabel fillerVolumeLabel;

    public static ScrollingVFDLabel fillerVFD;

    // Karaoke Jock panel widgets — static so updateNowSingingLabel() can refresh them
    // without needing an instance reference (same pattern as pe, fillerPlayer).
    public static ScrollingVFDLabel kjNowSingingVFD;
    public static javax.swing.JLabel kjKhzLabel;
    public static WaveformPanel kjMiniWave;

    
    static JButton triceraButton;
    static JButton errorButton;
    static JButton systemLogsButton;

    private static AboutPane aboutPane;

    // Accounting totals
    JLabel queueCredits = new JLabel("$0.00");
    JLabel songPurchase = new JLabel("$0.00");
    JLabel songProfit = new JLabel("$0.00");
    JLabel dbvCredits = new JLabel("$0.00");
    JLabel barCredits = new JLabel("$0.00");
    JLabel bribeCredits = new JLabel("$0.00");

    public static JLabel fillerUrl;
    public static JLabel fillerTrack;

    public static HTTP_Client httpClient;
    
    private Yaler yaler;

    private static long bootTime;

    public static PlayerGUI mpg;
    public static OSCSender oscSender;

    private static Window shadeTitleTarget;
    private static String currentNowSinging;
    static SimpleAttributeSet BLACK;
    static SimpleAttributeSet RED;
    


    public void updateAccountingLabels()
    {
        queueCredits.setText("$" + accounting.getTotalSongCreditsUsed());
        songPurchase.setText("$" + accounting.getTotalSongPurchaseCreditsUsed());
        songProfit.setText("$" + accounting.getSongPurchaseProfit());
        dbvCredits.setText("$" + accounting.getTotalDBVCreditsAdded());
        barCredits.setText("$" + accounting.getTotalBarCreditsAdded());
        bribeCredits.setText("$" + accounting.getTotalBribeCredits());
        if (aboutPane != null) {
            aboutPane.queueCredits.setText(queueCredits.getText());
            aboutPane.dbvCredits.setText(dbvCredits.getText());
            aboutPane.barCredits.setText(barCredits.getText());
            aboutPane.bribeCredits.setText(bribeCredits.getText());
        }
    }

    /**
     * Ends the current session and starts a new one: clears the playlist,
     * rotation and accounting, optionally refreshes Tricera, and restarts
     * the session log.
     *
     * @return always true
     */
    private boolean restartSession(){

        // End previous session and start a new one
        if (sessionLogger != null && sessionLogger.isActive()) {
            sessionLogger.endSession();
        }


        // The playlist is cleared before accounting is reset, and then updatePlaylist() runs after
        // the optional Tricera refresh so the new session starts from the refreshed data.
        pe.clearCurrentPlaylist();

        if (re != null) {
            re.clearCurrentRotation();
        }
        // This reopens the session flag, so the playlist engine accepts entries again after a
        // closed session.
        PlaylistEngine.sessionClosed = false;
        
        accounting.reset();
         
         
        // Do we update Tricera on a new session?
         TriceraConfigPane tcp = cp.tcp;
        if(tcp.UPDATE_TRICERA_ON_NEW_SESSION ){
            cp.tcp.updateTriceraDatabaseFromExternal();
        }
          
          pe.updatePlaylist();
         
         
          // The new log session starts only after the playlist and accounting are cleared, so
          // nothing from the old session gets into it.
          if (sessionLogger != null) sessionLogger.startSession();

        return true;
    }

    /**
     * Restarts the session; callable from outside this class.
     * 
     * @return always true
     */
    public boolean restartSessionExternal(){
       // The result is ignored because restartSession() always returns true.
       restartSession();
       return true;
    }



    
    /** Set the window whose title bar this engine should keep filled
     *  with the current now-singing line. Null disables it. */
    public static void setShadeTitleTarget(Window w) {
        shadeTitleTarget = w;
        pushShadeTitle();
    }

    private static void pushShadeTitle() {
        Window w = shadeTitleTarget;
        if (w == null) return;
        // The now-singing text is cached in currentNowSinging so that a window set later with
        // setShadeTitleTarget can be given the current line at once.
        String t = (currentNowSinging != null && !currentNowSinging.isEmpty())
                ? currentNowSinging
                : "Playlist — nothing playing";
        SkinnedTitleBar.setTitleText(w, t);
    }

    /**
     * Updates the "Now singing" label and the status capsule in the main
     * control bar. The same text goes to the player's "Now Singing" VFD
     * and to the Karaoke Jock panel, so a KJ sees the singer from either window.
     */
    public static void updateNowSingingLabel(String text) {
        // An empty string is stored as null, so the shade title falls back to its default text.
        currentNowSinging = (text != null && !text.isEmpty()) ? text : null;
        pushShadeTitle();
        SkinTheme _st = SkinTheme.get();
        if (text != null && !text.isEmpty()) {
            nowSingingLabel.setText(text);
            nowSingingLabel.setForeground(_st.textActive);
            updateStatusCapsule(statusVFDLabel, "PLAYING", _st.vuGreen);
            if (mpg != null) {
                mpg.nowSingingVFD.setText(text);
            }
            // Mirror to the Karaoke Jock panel's unified now-singing VFD — static, no GUI reference needed
            kjNowSingingVFD.setText(text);
            // Update KHz label and register the mini waveform panel so it tracks the playback clock
            if (kjKhzLabel != null && mpg != null && mpg.playerEngine != null) {
                // The sample rate is in Hz and is rounded to whole kHz, so 44100 shows as "44 kHz"
                // and 48000 as "48 kHz".
                int khz = Math.round(mpg.playerEngine.getPlaybackSampleRate() / 1000.0f);
                kjKhzLabel.setText(khz + " kHz");
            }
            if (kjMiniWave != null && mpg != null && mpg.playerEngine != null) {
                kjMiniWave.registerPlayerEngine(mpg.playerEngine);
            }
        } else {
            nowSingingLabel.setText("Song Status: No song currently playing");
            nowSingingLabel.setForeground(_st.textDim);
            updateStatusCapsule(statusVFDLabel, "STOPPED", _st.textDim);
            if (mpg != null) {
                mpg.nowSingingVFD.setText("");
            }
            kjNowSingingVFD.setText("");
        }
    }

    // ── Per-session DB backups + session marker (.session-open) ──────

    private static File sessionMarker() {
        return appFile("data/db/.session-open");
    }

    /**
     * Session start. If the marker is already present from the previous
     * launch, that launch never closed cleanly, so a backup is started now
     * (unless backups are switched off in settings) without waiting for it.
     *
     * Then (re)write the marker for the session this instance started;
     * its mtime doubles as the session-start timestamp.
     */
    @SuppressWarnings("UseOfSystemOutOrSystemErr")
    public static void openSessionMarker() {
        File marker = sessionMarker();
        // A marker left over from an earlier launch means that launch never reached
        // clearSessionMarker(true), so its data was never backed up.
        boolean unclean = marker.isFile();
        if (unclean) {
            String when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    .format(new Date(marker.lastModified()));
            System.err.println("[backup] the session started " + when
                    + " never closed cleanly, so it was never backed up. "
                    + "Taking that backup now.");
            // When the config pane or its database pane is not built yet, the setting cannot be
            // consulted, so the backup runs anyway rather than being skipped.
            if (cp != null && cp.dcp != null) {
                if (!DatabaseConfigPane.SAVE_ON_EXIT) {
                    System.err.println("[backup] ...except backups are "
                            + "switched off in settings, so nothing was written.");
                } else {
                    // Zero means start the backup and return at once; startup never waits on it.
                    backupDB(0);
                }
            } else {
                backupDB(0);
            }
        }
        try {
            File dir = marker.getParentFile();
            if (dir != null && !dir.isDirectory()) dir.mkdirs();
            // An existing marker is kept and only has its mtime bumped, so the file's timestamp
            // always marks this session's start.
            if (!marker.isFile()) {
                new FileOutputStream(marker).close();
            }
            marker.setLastModified(System.currentTimeMillis());
        } catch (Exception e) {
            System.err.println("[backup] could not write " + marker
                    + " (" + e + "); a crash this session will NOT be "
                    + "noticed at the next launch.");
        }
    }

    /**
     * Clean shutdown closes the session — but only after a current backup
     * actually verified. If the shutdown backup failed or timed out, the
     * marker stays, so the next launch still notices the database was
     * never saved.
     */
    @SuppressWarnings("UseOfSystemOutOrSystemErr")
    public static void clearSessionMarker(boolean backupWritten) {
        File marker = sessionMarker();
        // No marker means nothing to close, whether or not a backup was written.
        if (!marker.isFile()) return;
        // The marker stays unless a verified backup was written, so a failed or timed-out shutdown
        // backup makes the next launch take one.
        if (!backupWritten) {
            System.err.println("[backup] leaving " + marker.getName()
                    + " in place: this shutdown wrote no verified backup, "
                    + "so the next launch will take one.");
            return;
        }
        if (!marker.delete()) {
            System.err.println("[backup] could not delete " + marker
                    + "; the next launch will take a backup it does not need.");
        }
    }

    /**
     * Back up the live database (data/db/AKDJDB.sqlite) into data/db/backups
     * on a daemon thread, and log the outcome either way.
     *
     * @param waitMillis 0 or less = never wait; otherwise the most to wait
     *                   for the backup before moving on. The thread is a
     *                   daemon, so a late backup never holds the app open.
     * @return true only if a verified backup was written within the wait.
     */
    @SuppressWarnings("UseOfSystemOutOrSystemErr")
    public static boolean backupDB(long waitMillis) {
        final File db = appFile("data/db/AKDJDB.sqlite");
        final File dir = appFile("data/db/backups");
        AtomicReference<DatabaseBackup.Result> out =
                new AtomicReference<>();

        // The result is handed back through an AtomicReference because the backup runs on another
        // thread; null means it has not finished yet.
        Thread t = new Thread(() -> {
            DatabaseBackup.Result res = DatabaseBackup.run(db, dir);
            out.set(res);
            System.err.println("[backup] " + res.message);

            // This only counts old empty zips and reports them; it never deletes them.
            int n = DatabaseBackup.legacyEmptyZips(dir);
            if (n > 0) {
                System.err.println("[backup] note: " + n + " empty .zip backups "
                        + "from before this fix are still in " + dir + ". "
                        + "They contain nothing. Nothing here deletes a KJ's "
                        + "files, so they stay until you remove them.");
            }
        }, "db-backup");
        // As a daemon, this thread cannot keep the JVM alive at exit; a backup still running when
        // the app closes is abandoned.
        t.setDaemon(true);
        t.start();
        // With no wait there is no way to know the outcome here, so false is returned even if the
        // backup later succeeds.
        if (waitMillis <= 0) return false;

        try {
            t.join(waitMillis);
        } catch (InterruptedException ie) {
            // Re-sets the interrupt flag for the caller; the result is still read below, and a
            // backup that has not finished counts as failed.
            Thread.currentThread().interrupt();
        }
        DatabaseBackup.Result r = out.get();
        if (r == null) {
            // After the grace period, say so; the daemon may still finish.
            System.err.println("[backup] DID NOT FINISH within "
                    + waitMillis + "ms -- no verified backup was written");
            return false;
        }
        // A backup that finished in time can still report failure through ok.
        return r.ok;
    }

    /**
     * Folder Zipper class.
     *
     * <p>Zips up a directory and commits it do a zipFile output
     * stream.</p>
     *
     * @param dir2zip The directory to compress and zip.
     * @param zos zipped arhive output stream.
     */
    public static void zipDir(String dir2zip, ZipOutputStream zos) {

        try {
            File zipDir = new File(dir2zip);
            // get a listing of the directory content
            String[] dirList = zipDir.list();
            if (dirList == null) {
                return; //nothing to do here
            }
            // The recursive call below writes into the same stream, so the whole tree goes into
            // one archive.
            byte[] readBuffer = new byte[2156];
            int bytesIn = 0;
            // loop through dirList, and zip the files
            for (int i = 0; i < dirList.length; i++) {
                File f = new File(zipDir, dirList[i]);
                if (f.isDirectory()) {
                    String filePath = f.getPath();
                    zipDir(filePath, zos);
                    //loop again
                    continue;
                }
                FileInputStream fis = new FileInputStream(f);
                // Each entry is named by the file's path as built from dir2zip, so a relative
                // dir2zip gives relative entry names and an absolute one gives absolute names.
                ZipEntry anEntry = new ZipEntry(f.getPath());
                zos.putNextEntry(anEntry);
                while ((bytesIn = fis.read(readBuffer)) != -1) {
                    zos.write(readBuffer, 0, bytesIn);
                }
                fis.close();
            }
        } catch (Exception e) {
            e.printStackTrace(System.err );
        }
    }


    // Parses an int, returning 0 if the string is not a number.
    private int safeParseInt(String s) {
        int i = 0;
        try {
            // Any failure, including null, maps to 0, so a real 0 and bad input look the same.
            i = Integer.parseInt(s);
        } catch (Exception e) {
            i = 0;
        }
        return i;
    }
    
  
   public static void addEntryToTriceraLog(String entry, boolean error) {
        // Error entries turn the Tricera and System Logs buttons red; normal entries never reset
        // that color.
        Document doc = triceraLog.getDocument();

        try {
            if (error) {
                // Unlike the error log, no newline is added here, so callers supply their own line
                // breaks.
                doc.insertString(doc.getLength(), entry, RED);
                if (triceraButton != null) {
                    triceraButton.setForeground(Color.red);
                }
                if (systemLogsButton != null) {
                    systemLogsButton.setForeground(Color.red);
                }
            } else {
                doc.insertString(doc.getLength(), entry, BLACK);
            }

        } catch (BadLocationException ex) {
            System.out.println("addEntryToTriceralog exception");
            ex.printStackTrace(System.err );
        }

    }
    
    
    
    
       public static void addEntryToErrorLog(String entry, boolean error) {
        Document doc = errorLog.getDocument();

        try {
            if (error) {
                // A newline is added to every entry, so callers pass a single line.
                doc.insertString(doc.getLength(), entry + "\n", RED);
                if (errorButton != null) {
                    errorButton.setForeground(Color.red);
                }
                if (systemLogsButton != null) {
                    systemLogsButton.setForeground(Color.red);
                }
            } else {
                doc.insertString(doc.getLength(), entry + "\n", BLACK);
            }

        } catch (BadLocationException ex) {
            System.out.println("addEntryToErrorlog exception");
            ex.printStackTrace(System.err );
        }

    }

 

   
    
    
      public void updateServerStats() {
        try {
            // The stats call runs on its own thread so the network request does not block the
            // caller.
            CallServer cs = new CallServer();
            Thread t = new Thread(cs, "Server-Stats-Update");
            t.start();

        } catch (Exception e) {
            e.printStackTrace(System.err );
        }
    }

    class CallServer implements Runnable {

        @Override
        public void run() {

            try {
                if (re != null) {
                    // Stats are sent only once the rotation engine exists; until then the call
                    // does nothing.
                    httpClient.updateStats(re.getRotationSize());
                }

            } catch (Exception e) {
                e.printStackTrace(System.err );
            }
        }
    }


    public void startYaler() {
        try {
            RunYaler ry = new RunYaler();
            Thread ryt = new Thread(ry, "Yaler-Relay");
            ryt.start();

        } catch (Exception e) {
            e.printStackTrace(System.err );
        }
    }
    
    

    
    
    
    
    
    class RunYaler implements Runnable {

        @Override
        public void run() {
            // The Yaler is built on this thread so that any blocking in its constructor stays off
            // the caller's thread.
            yaler = new Yaler();
         }
    }
    
     public static long getUptime() {
        long upTime = 0;

        // Before bootTime is set, the uptime is 0 instead of the time since the epoch.
        if (bootTime < 1) {
            return 0;
        }

        try {
            Date date = new Date();
            // The result is in milliseconds.
            upTime = date.getTime() - bootTime;
        } catch (Exception e) {
            upTime = 0;
        }

        return upTime;

    }
    
     public static void updateFillerUrl(String url) {
        // Anything over 45 characters is cut to its first 44; a string of exactly 45 is left
        // alone. A null url throws here.
        if (url.length() > 45) {
            url = url.substring(0, 44);
        }
        fillerUrl.setText(url);
    }
    
    public static void updateFillerTrack(String track) {
        // The same 45/44 cut as for the filler URL; the cut text also goes to the filler VFD.
        if (track.length() > 45) {
            track = track.substring(0, 44);
        }
        fillerTrack.setText(track);
        if (fillerVFD != null) {
            fillerVFD.setText(track);
        }
    }

      /*
     * This is swingworker thread that moves the filler player on to
     * the next track in the background.
     */
    class GetNextFiller extends SwingWorker<String, Void>  {

        @Override
        protected String doInBackground() throws Exception {
            if(fillerPlayer != null) fillerPlayer.next(); // get the next filler song 
            // The return value is a placeholder that nothing reads.
            return "FALSE"; // not used.
        }
 
    @Override
    protected void done() {
       // Nothing to see here.
    }
    }


  

    
       // listener for the volume bar 
    public class VolumeBarListener implements ChangeListener {
        @Override
        public void stateChanged(ChangeEvent e) {
            
            int vol = Main.fillerVolumeBar.getValue();
            // The label is HTML, so the volume is shown in a fixed blue whatever the skin.
            Main.fillerVolumeLabel.setText("<html><FONT COLOR=#4169E1>Volume: " + vol + "</FONT></html>");
            if(fillerPlayer != null) fillerPlayer.setVolume(vol);
             // Send the OSC to the player client.
            if(oscSender != null) {
             Object os[] = {vol};
             // The new volume is sent to the player client over OSC, so both sides keep the same
             // filler level.
             oscSender.sendOSCMessage(cp.ncp.OSC_FILLER_VOLUME_MESSAGE, os);
            }

            
        }
        
    }
    
 

}
