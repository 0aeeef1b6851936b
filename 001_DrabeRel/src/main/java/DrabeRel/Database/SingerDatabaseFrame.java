package DrabeRel.Database;

import DrabeRel.Rotation.RotationEngine;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * Window hosting the singer database pane (App menu ▸ Singer Database). Its pane becomes the
 * one SingerDatabase refreshes after adding, editing or deleting a singer.
 */
@SuppressWarnings("serial")
public class SingerDatabaseFrame extends JFrame {

    private final SingerDatabasePane sdp;

    /**
     * @param selectMode  passed to the pane (no account popup menu in select mode)
     * @param alwaysOnTop keep the window above the others
     */
    public SingerDatabaseFrame(JFrame parent, String title, DatabaseManager dbm,
            boolean selectMode, boolean alwaysOnTop, RotationEngine re) {
        super(title);
        sdp = new SingerDatabasePane(dbm, selectMode, re);
        // Static, so the frame built most recently decides which pane gets refreshed.
        SingerDatabase.sdp = sdp;
        SingerDatabasePane.needUpdate = true;
        sdp.updateDatabaseUserList();
        getContentPane().add(sdp);
        setAlwaysOnTop(alwaysOnTop);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // windowClosed fires only after dispose, which DISPOSE_ON_CLOSE does. Hiding the
                // frame alone would skip closeDown.
                sdp.closeDown();
            }
        });
        // The size is set first, so centring over the parent uses it.
        setSize(1000, 600);
        setLocationRelativeTo(parent);
    }
}
