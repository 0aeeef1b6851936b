package FensaLix.CDG.Player;

import DrabeRel.Config.ConfigPane;
import DrabeRel.Config.KaraokeConfigPane;
import DrabeRel.Config.OutputConfigPane;
import DrabeRel.Config.ScrollerConfigPane;
import DrabeRel.Docking.WindowLayoutConfig;
import DrabeRel.Gl.GlSurface;
import DrabeRel.Gl.WinVblankPacer;
import DrabeRel.GlPlatform;
import DrabeRel.JavaFXMedia.JavaCVVideoWindow;
import DrabeRel.JavaFXMedia.JavaFXMediaBackend;
import DrabeRel.Kiosk.KioskUrlResolver;
import DrabeRel.Main;
import DrabeRel.MusicVideo.BackgroundSource;
import DrabeRel.MusicVideo.CDGVideoCompositor;
import DrabeRel.MusicVideo.MusicVideoFrameSource;
import DrabeRel.MusicVideo.VisualizationSource;
import DrabeRel.Utils.AppIcon;
import DrabeRel.Utils.JFrameBorderless;
import DrabeRel.Utils.QRCodeGenerator;
import DrabeRel.Utils.ScrollPosition;
import DrabeRel.Utils.ScrollText;
import DrabeRel.Utils.VideoWindowShell;

import FensaLix.JavaSoundPlayer;
import FensaLix.CDG.Analysis.CdgLiveTrap;
import FensaLix.CDG.CdgLyricPluginRegistry;
import FensaLix.CDG.CommandProcessors.BorderPreset;
import FensaLix.CDG.CommandProcessors.ColorTable;
import FensaLix.CDG.CommandProcessors.MemoryPreset;
import FensaLix.CDG.CommandProcessors.ScrollCopy;
import FensaLix.CDG.CommandProcessors.ScrollPreset;
import FensaLix.CDG.CommandProcessors.TileBlock;
import FensaLix.CDG.DisplayPanel.ImagePanel;
import FensaLix.CDG.IO.DataChunkReader;
import FensaLix.CDG.IO.FileIOProcessor;
import FensaLix.CDG.Player.gl.SingerOverlayLayer;
import FensaLix.CDG.Player.gl.SingerPictureLayer;
import FensaLix.CDG.Player.gl.SingerPreviewPanel;

import com.cyvatix.plugin.SourcePlayer;
import com.cyvatix.plugin.VisualizationPlugin;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Properties;

import javafx.embed.swing.JFXPanel;
import javafx.scene.image.WritableImage;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

/**
 * Singer-facing playback window: decodes the loaded .cdg packets in step with the audio player and
 * presents CDG lyrics, video, a background music video or visualization, or a plugin visual.
 * Presentation goes through a GL surface when one was built, else JavaFX canvases, else plain
 * Swing ImagePanels.
 */
public class CDGPlaybackWindow implements ActionListener {

    /**
     * State codes passed to notifySoundPlayerStateChange; each code selects one branch there.
     */
    final static int PLAYING_FROM_START = 0;
    final static int RESUME_PLAYING_AFTER_PAUSE = 1;
    final static int PAUSED = 2;
    final static int STOPPED = 3;
    final static int END_OF_RESOURCE = 4;
    final static int SKIP_TO_POSITION = 5;
    //pour le deplacement de fenentre!
    Point location;
    MouseEvent pressed;
    boolean resizing = false;
    Point point = new Point();
    private double currentMP3PlaybackPosition;
    private double lastMP3PlaybackPosition = 0.0;
    private boolean isResisable;
    JavaSoundPlayer player;

    // CDG sync: the CDG-Sync thread decodes packets (300 per second) up to the audio position
    private static final double MS_PER_PACKET = 1000.0 / 300.0; // 3.333ms per CDG packet
    private volatile Thread cdgThread;                            // CDG sync thread ref
    private volatile boolean cdgRunning = false;                  // CDG sync thread flag
    /**
     * Advanced only by the decode loops; seekCdgToMs rebuilds it from zero, and the state handler
     * resets it on start, stop and end of resource.
     */
    private int currentRowFromCDG;                      // index into cdgDataChunksArray
    private DataChunkReader[] cdgDataChunksArray;        // loaded .cdg data
    private Color[] colormap = new Color[16];            // CDG colour table
    private Rectangle damagedRectangle;                  // last tile decode damage area
    public ImagePanel externalLyrics = new ImagePanel(); // main pixel buffer, shows lyrics + bg
    public ImagePanel internalLyrics = new ImagePanel(); // preview buffer
    private ScrollText scrollText;
    public JFrameBorderless external = new JFrameBorderless(true);

    // Video mode: when active, external panel shows video frames instead of CDG rendering
    private volatile boolean videoMode = false;
    private volatile BufferedImage videoFrame; // last video frame for paint loop
    private final VideoOverlayPanel videoOverlay = new VideoOverlayPanel();
    private final VideoPreviewPanel videoPreview = new VideoPreviewPanel();

    // Unified JavaFX rendering: CDG pixels + video via MediaPlayer on same canvas
    private JFXPanel fxMainPanel;
    private JFXPanel fxPreviewPanel;
    private javafx.scene.image.ImageView cdgMainView;
    private javafx.scene.image.ImageView cdgPreviewView;
    // Reused across CDG frames + video frames to cut GC churn during compositing
    private javafx.scene.image.WritableImage internalSyncFx;
    // Paint-gate anchor: the rasterGeneration last converted to the FX canvas along with the
    // image/view identity it was pushed to. Touched only on the AWT EDT.
    private long cdgPushedGen = -1L;
    private java.awt.image.BufferedImage cdgPushedImg;
    private Object cdgPushedMain, cdgPushedPreview;

    // Singer GL display ([SingerGL]): the GlSurface lives inside the CDG window's content pane
    // in place of the FX canvases; the layers here carry the content. Built in buildGlSurface
    // when the singer display selects its GL presentation ("qup.singer.gl"), null otherwise.
    private GlSurface glSurface;
    private SingerPictureLayer glPicture;
    // Overlay path: in scroller overlay mode the scroller strip, the countdown bar and the
    // floating QR become sprites on this layer; the panels themselves are never shown.
    private SingerOverlayLayer glOverlay;
    private boolean glOverlayMode;
    private volatile int glScrollW, glScrollH;
    private volatile double glScale = 1.0;
    // Last-applied sprite rects + content signatures, so the 30fps loop and geometry events only
    // reupload a sprite when its content or rect actually changed. The scroller regenerates itself
    // via the FrameHost; the countdown bar and QR re-rasterize only on this cheap compare.
    private java.awt.Rectangle glTimerRect, glQrRect;
    private String glTimerSig, glQrSig;
    private JPanel glQrPanel;
    private volatile SingerPictureLayer.Background glBgKind =  SingerPictureLayer.Background.NONE;
    private SingerPreviewPanel glPreview;

    private javafx.scene.media.MediaView videoMainView;
    private javafx.scene.media.MediaView videoPreviewView;
    // Keep-aspect callback so the video window's menu bar can mirror this window's state
    private volatile java.util.function.Consumer<Boolean> jfxAspectCallback;

    // Plugin continuous-visual source mode (Digital Clock / Screensaver): the source paints
    // itself at video cadence instead of pushing discrete frames. pluginVisualSource is the
    // live SourcePlayer. A Swing timer at the paint cadence renders its paint(g,w,h) into
    // pluginRenderBuf, which then flows to the GL picture layer, the FX main view + preview,
    // or the ImagePanel mirrors when FX is absent.
    private volatile boolean pluginVisualMode = false;
    private volatile SourcePlayer pluginVisualSource;
    private java.awt.image.BufferedImage pluginRenderBuf;

    // CDG decode filtering, decided per loaded file by CdgAnalysis: which index is the
    // background, and whether tile painting is limited to channel 0. Defaults stay
    // open (transparent 0, channel filter off).
    private volatile FensaLix.CDG.Analysis.CdgAnalysis.Roles cdgRoles;
    private volatile int cdgTransparentIndex = 0;
    private volatile boolean cdgChannel0Only = false;
    private int cdgRejectedTiles = 0;
    private boolean cdgTrans28Reported = false;

    // Structured lyric surface: when a registered CdgLyricPlugin takes the file, its Surface
    // replaces the classic CDG render. null = the legacy render owns the frame.
    private volatile com.cyvatix.plugin.CdgLyricPlugin.Surface lyricSurface;

    // Music video mode: compositing thread + frame source
    private volatile BackgroundSource mvFrameSource;
    private volatile CDGVideoCompositor mvCompositor;
    private volatile boolean musicVideoActive = false;
    /**
     * Guards the CDG pixel and colour arrays: playCdgInstruction writes them under this lock and
     * the compositor thread copies them under it, so a composite never mixes half of one packet.
     */
    private final Object cdgBufferLock = new Object();
    private volatile java.util.function.DoubleSupplier elapsedSecondsSupplier;
    private volatile java.util.function.DoubleSupplier mvDimSupplier;
    private volatile WritableImage mvCompositedFrame;
    /**
     * 33 ms per frame gives about 30 frames per second; both compositor loops pace on this period.
     */
    private static final long FRAME_INTERVAL_MS = 33; // ~30fps
    private volatile Thread mvCompositeThread;

    // Overlay panel visibility (persisted).
    private boolean showCountdown = true;
    private boolean showUpNext = true;
    private boolean keepAspect = true; // preserve video aspect ratio in the fit
    private JPopupMenu cdgPopup;

    private JPanel scrollPanel = new JPanel();

    // Overlay-mode container: a JLayeredPane filling the window with the CDG surface at
    // DEFAULT layer and the scroller strip + countdown bar floating over it at PALETTE layer.
    private JLayeredPane overlayLayers;

    // Floating QR code panel, active only in overlay mode when QR_FLOAT + SHOW_QR_CODE are on.
    // Painted at POPUP_LAYER (above scrollPanel + timeLeftPanel) so it floats over lyrics.
    // Null when not in floating mode.
    private JPanel qrFloatPanel;

    private boolean windowedMode = true;
    private boolean cdgFileLoaded = false;
    private boolean pausedPlay = false;
    //seeking mode
    private boolean seeking = false;

    // Seek-mode: set true while the song is being repositioned, to pause the CDG-Sync thread.
    // volatile because it is read from the CDG-Sync thread.
    private volatile boolean seekMode = false;
    // Set after seekCdgToMs() renders the CDG state at the seek target. Tells
    // notifySoundPlayerStateChange(PLAYING_FROM_START) to preserve currentRowFromCDG
    // instead of resetting it to zero. Cleared by that call and by setSeekMode(false).
    private volatile boolean seekPending = false;
    /**
     * Starts true so the sync loop decodes nothing until PLAYING_FROM_START clears it.
     */
    private boolean EOF = true;
    /**
     * Used only to derive delay in loadCdgFile: 10 packets gives 33 ms.
     */
    private int cdgBufferSize = 10;
    private DisplayMode userDisplayMode = null;
    private int oldWindowDecorationStyle;
    private static DisplayMode BEST_DISPLAY_MODES[] = {
            new DisplayMode(640, 480, 32, 0), new DisplayMode(640, 480, 16, 0),
            new DisplayMode(640, 480, 8, 0)};
    private GraphicsEnvironment env = GraphicsEnvironment
            .getLocalGraphicsEnvironment();
    private GraphicsDevice myDevice = env.getDefaultScreenDevice();
    private DisplayMode oldDisplayMode = myDevice.getDisplayMode();
    private JMenuItem jMenuItemFullScreenWindow = new JMenuItem();
    private JMenuItem jMenuItemOneX = new JMenuItem();
    private JMenuItem jMenuItemTwoX = new JMenuItem();
    private JMenuItem jMenuItemThreeX = new JMenuItem();
    private int oldPosX;
    private int oldPosY;
    private int oldWidth;
    private int oldHeight;
    private boolean hardwareAcceleratedFullScreenModeSupported = false;
    private JLabel timeLeftLabel = new JLabel(" -0:00 ");
    private JLabel syncLabel = new JLabel();
    private JPanel timeLeftPanel = new JPanel();
    int delay;
    int wait = 0;
    int oldDelay = 0;
    int tempDelay = 0;
    /**
     * Milliseconds added to the audio position before it is mapped to a CDG row; a positive value
     * makes the lyrics run ahead. Persisted as CDG_OFFSET.
     */
    public int cdgOffset = 200;

    /**
     * Builds the scroller strip, the countdown bar, the shared popup menu and the presentation
     * surfaces, then restores the saved geometry, shows the window and starts the 30 Hz mirror
     * timer. The JavaFX setup below blocks the caller for up to 3 s.
     */
    public CDGPlaybackWindow(boolean isResizable) {
        isResisable = isResizable;
        Thread myThread;
        // The scroller animates on its own thread; the field is assigned inside the call so that
        // thread and the panel share one instance.
        myThread = new Thread(scrollText = new ScrollText("Initializing", -1), "CDG-ScrollText");
        myThread.start();
        scrollPanel.setLayout(new BorderLayout());
        scrollPanel.add(scrollText, BorderLayout.CENTER);
        scrollPanel.setSize(new Dimension(200, scrollPanel.getHeight()));

        scrollPanel.setBackground(Color.BLACK);

        // Starting font only; applyTimerStyling replaces it with the configured size.
        timeLeftLabel.setFont(new Font("monotype", Font.BOLD, 36));
        timeLeftLabel.setForeground(Color.red);

        syncLabel.setFont(new Font("monotype", Font.BOLD, 36));
        syncLabel.setForeground(Color.yellow);

        // One column, one label per row; each label grows to the full strip width.
        timeLeftPanel.setLayout(new MigLayout("insets 0, fillx, wrap", "[grow,fill]"));

        timeLeftPanel.add(timeLeftLabel, "growx");

        timeLeftPanel.add(syncLabel, "growx");

        timeLeftPanel.setBackground(Color.BLACK);

        external.setLayout(new MigLayout("fill, insets 0"));

        external.setIconImages(AppIcon.images());
        external.setBackground(Color.BLACK);

        // Re-size the strips whenever the window commits a new geometry.
        external.setOnGeometryChanged(this::refreshStripSizing);


        // Shared CDG popup menu for all CDG content components.
        cdgPopup = new JPopupMenu();
        final JCheckBoxMenuItem countdownItem = new JCheckBoxMenuItem("Countdown", showCountdown);
        // Each toggle rebuilds the layout so the strip is added or removed, then persists the
        // choice.
        countdownItem.addActionListener(e -> {
            showCountdown = countdownItem.isSelected();
            rebuildCdgLayout();
            savePreferences();
        });
        final JCheckBoxMenuItem upNextItem = new JCheckBoxMenuItem("Up Next", showUpNext);
        upNextItem.addActionListener(e -> {
            showUpNext = upNextItem.isSelected();
            rebuildCdgLayout();
            savePreferences();
        });
        final JCheckBoxMenuItem keepAspectItem = new JCheckBoxMenuItem("Keep Aspect Ratio", keepAspect);
        keepAspectItem.addActionListener(e -> {
            keepAspect = keepAspectItem.isSelected();
            videoOverlay.repaint(); // Java2D fallback path
            // The MediaViews may only be touched on the FX thread.
            javafx.application.Platform.runLater(() -> {
                if (videoMainView != null) videoMainView.setPreserveRatio(keepAspect);
                if (videoPreviewView != null) videoPreviewView.setPreserveRatio(keepAspect);
            });
            // Mirror the state to the video window's menu bar
            java.util.function.Consumer<Boolean> cb = jfxAspectCallback;
            if (cb != null) cb.accept(keepAspect);
            savePreferences();
        });
        cdgPopup.add(countdownItem);
        cdgPopup.add(upNextItem);
        cdgPopup.add(keepAspectItem);
        VideoWindowShell.addStandardItems(cdgPopup, external, this::savePreferences, null);

        // Set popup on all CDG content components
        externalLyrics.setComponentPopupMenu(cdgPopup);
        videoOverlay.setComponentPopupMenu(cdgPopup);
        scrollPanel.setComponentPopupMenu(cdgPopup);
        timeLeftPanel.setComponentPopupMenu(cdgPopup);
        timeLeftLabel.setInheritsPopupMenu(true);
        syncLabel.setInheritsPopupMenu(true);
        if (scrollText instanceof JComponent) {
            ((JComponent) scrollText).setInheritsPopupMenu(true);
        }

        // Init unified JavaFX canvas. The platform is owned by JavaFXMediaBackend; two layers
        // on a single scene:
        //   - cdgMainView: CDG bitmaps pushed via setImage
        //   - videoMainView: video bound via setMediaPlayer
        // Visibility toggles between them.
        try {
            // Called for its side effect: it brings up the JavaFX platform before any JFXPanel is
            // created.
            JavaFXMediaBackend.get();
            fxMainPanel = new javafx.embed.swing.JFXPanel();
            installTrapHotkey(fxMainPanel);
            fxMainPanel.setBackground(Color.BLACK);
            fxMainPanel.setComponentPopupMenu(cdgPopup);
            fxPreviewPanel = new javafx.embed.swing.JFXPanel();
            fxPreviewPanel.setBackground(Color.BLACK);
            // setScene must run on the FX thread; block briefly so init is well-defined
            final java.util.concurrent.CountDownLatch fxReady = new java.util.concurrent.CountDownLatch(1);
            javafx.application.Platform.runLater(() -> {
                try {
                    // Main canvas: CDG ImageView + video MediaView, both fitted to the scene.
                    cdgMainView = new javafx.scene.image.ImageView();
                    // CDG frames stretch to fill the window; only video honours keepAspect.
                    cdgMainView.setPreserveRatio(false); // stretch to fill scene on resize
                    cdgMainView.setSmooth(true);
                    videoMainView = new javafx.scene.media.MediaView();
                    videoMainView.setPreserveRatio(keepAspect);
                    videoMainView.setSmooth(true);
                    videoMainView.setVisible(false);
                    javafx.scene.layout.StackPane mainRoot = new javafx.scene.layout.StackPane(cdgMainView, videoMainView);
                    mainRoot.setStyle("-fx-background-color: black;");
                    mainRoot.setAlignment(javafx.geometry.Pos.CENTER);
                    javafx.scene.Scene mainScene = new javafx.scene.Scene(mainRoot, javafx.scene.paint.Color.BLACK);
                    // These bindings are replaced by fixed sizes once installSizeGuard sees the
                    // first non-empty resize.
                    cdgMainView.fitWidthProperty().bind(mainScene.widthProperty());
                    cdgMainView.fitHeightProperty().bind(mainScene.heightProperty());
                    videoMainView.fitWidthProperty().bind(mainScene.widthProperty());
                    videoMainView.fitHeightProperty().bind(mainScene.heightProperty());
                    fxMainPanel.setScene(mainScene);
                    installSizeGuard(fxMainPanel, cdgMainView, videoMainView, mainScene);

                    // Preview canvas (same structure)
                    cdgPreviewView = new javafx.scene.image.ImageView();
                    cdgPreviewView.setPreserveRatio(false);
                    cdgPreviewView.setSmooth(true);
                    videoPreviewView = new javafx.scene.media.MediaView();
                    videoPreviewView.setPreserveRatio(keepAspect);
                    videoPreviewView.setSmooth(true);
                    videoPreviewView.setVisible(false);
                    javafx.scene.layout.StackPane previewRoot = new javafx.scene.layout.StackPane(cdgPreviewView, videoPreviewView);
                    previewRoot.setStyle("-fx-background-color: black;");
                    previewRoot.setAlignment(javafx.geometry.Pos.CENTER);
                    javafx.scene.Scene previewScene = new javafx.scene.Scene(previewRoot, javafx.scene.paint.Color.BLACK);
                    cdgPreviewView.fitWidthProperty().bind(previewScene.widthProperty());
                    cdgPreviewView.fitHeightProperty().bind(previewScene.heightProperty());
                    videoPreviewView.fitWidthProperty().bind(previewScene.widthProperty());
                    videoPreviewView.fitHeightProperty().bind(previewScene.heightProperty());
                    installSizeGuard(fxPreviewPanel, cdgPreviewView, videoPreviewView, previewScene);
                    fxPreviewPanel.setScene(previewScene);
                    System.out.println("[CDGPlaybackWindow] Unified JavaFX canvas initialized");
                } finally {
                    // Counted down in finally so a throw on the FX thread cannot leave the
                    // constructor waiting the full 3 s.
                    fxReady.countDown();
                }
            });
            try {
                fxReady.await(3, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                System.err.println("[WARN] Caught " + ignored.getMessage());
            }
        } catch (Exception ex) {
            System.err.println("[CDGPlaybackWindow] JavaFX canvas init failed: " + ex.getMessage());
            // Null panels send every later path to the Swing ImagePanel fallback.
            fxMainPanel = null;
            fxPreviewPanel = null;
        }

        // GL presentation surface: built only when JavaFX came up and the singer display
        // selects the GL presentation. Failure falls back to the JavaFX canvas above.
        if (fxMainPanel != null && singerGlRequested()) {
            buildGlSurface();
        }

        // Build the initial layout.
        rebuildCdgLayout();


        external.pack();
        // Debounced save: drag/resize fire componentResized/Moved many times,
        // so restart a 500ms timer on each event. savePreferences runs only after motion stops.
        final boolean[] initDone = {false};
        javax.swing.Timer geoSaveTimer = new javax.swing.Timer(500, ev -> {
            // In fullscreen the saved bounds would be the screen, so saving is left to the
            // windowed state.
            if (initDone[0] && external.windowedMode) savePreferences();
        });
        geoSaveTimer.setRepeats(false);
        external.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentResized(java.awt.event.ComponentEvent e) {
                refreshStripSizing();
                if (initDone[0]) geoSaveTimer.restart();
            }
            @Override
            public void componentMoved(java.awt.event.ComponentEvent e) {
                if (initDone[0]) geoSaveTimer.restart();
            }
        });


        JComponent extF = (JComponent) external.getContentPane();

        extF.setBorder(javax.swing.BorderFactory.createLineBorder(
                Color.DARK_GRAY, 1));

        // Must come after pack so the restored bounds are not overwritten, and before setVisible
        // so the window opens at them.
        loadPreferences();
        // Apply user-configurable scroller layout from ScrollerConfigPane.
        applyScrollerConfig();

        external.setAlwaysOnTop(false);
        DrabeRel.LinuxWm.setWmClass(external, "DrabeRel-CDG");
        external.setVisible(true);
        // Honour the start-fullscreen option now that the window is realized.
        if (Main.cp != null && ConfigPane.kcp != null && KaraokeConfigPane.START_FULLSCREEN_CDG) {
            external.goToFullScreen();
        }

        // Enable save-on-move once the startup events have been processed.
        javax.swing.SwingUtilities.invokeLater(() -> initDone[0] = true);

        // All CDG panels: solid black before playback starts
        internalLyrics.setBackground(Color.BLACK);
        videoPreview.setBackground(Color.BLACK);

        // Mirror CDG/lyric OR video, whichever is active, to the main + preview
        // canvases at ~30Hz (GL picture layer, JavaFX ImageViews, or the plain-Swing
        // ImagePanel mirror when JavaFX is absent).
        final Timer internalSync = new Timer(33, ev -> {
            // Continuous-visual plugin: refresh the render size first so resizes adapt live
            if (pluginVisualMode) pluginPresentSize = pluginRenderSize();
            // Overlay path: keep the countdown / QR sprites current
            if (glOverlayMode) refreshGlOverlaySprites(false);
            // Note the precedence: this reads as pluginVisualMode || videoMode ||
            // (musicVideoActive && frame && FX).
            if (pluginVisualMode || videoMode || musicVideoActive && mvCompositedFrame != null && fxMainPanel != null) {
                // Invalidate the CDG push anchor so the first CDG tick after these
                // modes pushes the canvas again.
                cdgPushedGen = -1;
            }
            if (pluginVisualMode) {
                SourcePlayer src = pluginVisualSource;
                // A composited background already contains the plugin overlay, so it takes
                // precedence over a direct plugin render.
                if (musicVideoActive && mvCompositedFrame != null && fxMainPanel != null) {
                    javafx.scene.image.WritableImage frame = mvCompositedFrame;
                    javafx.application.Platform.runLater(() -> { try {
                        if (cdgMainView != null) cdgMainView.setImage(frame);
                        if (cdgPreviewView != null) cdgPreviewView.setImage(frame);
                    } catch (Exception ignored) {
                        System.err.println("[WARN] Caught " + ignored.getMessage());
                    } });
                } else if (!musicVideoActive || glPicture == null) {
                    if (src != null && src.hasVisual()) {
                        renderPluginVisual(src);
                    }
                }
            } else if (videoMode) {
                BufferedImage vFrame = videoFrame;
                // Under GL the frame goes straight to the picture layer and the FX push below is
                // skipped.
                if (vFrame != null && glPicture != null) {
                    glPicture.showStill(vFrame);
                }
                if (vFrame != null && fxMainPanel != null && glPicture == null) {
                    javafx.application.Platform.runLater(() -> { try {
                        internalSyncFx = toFxSameSize(vFrame, internalSyncFx);
                        if (cdgMainView != null && cdgMainView.isVisible()) cdgMainView.setImage(internalSyncFx);
                        if (cdgPreviewView != null && cdgPreviewView.isVisible()) cdgPreviewView.setImage(internalSyncFx);
                    } catch (Exception ignored) {
                        System.err.println("[WARN] Caught " + ignored.getMessage());
                    } });
                } else if (fxMainPanel == null && vFrame != null) {
                    videoPreview.repaint();
                }
            } else if (musicVideoActive && mvCompositedFrame != null && fxMainPanel != null) {
                // Push composited frame directly to JavaFX canvases.
                javafx.scene.image.WritableImage frame = mvCompositedFrame;
                javafx.application.Platform.runLater(() -> { try {
                    if (cdgMainView != null) cdgMainView.setImage(frame);
                    if (cdgPreviewView != null) cdgPreviewView.setImage(frame);
                } catch (Exception ignored) {
                    System.err.println("[WARN] Caught " + ignored.getMessage());
                } });
            } else {
                // Short-circuit when the CDG rasterGeneration AND the pixel buffer and both
                // JavaFX views match what was last pushed. All refs are mutated/read only on
                // this AWT EDT, so the comparison is race-free.
                BufferedImage cdgImg = externalLyrics.getBufferedImage();
                long cdgGen = externalLyrics.rasterGeneration();
                // Skips the per-tick BufferedImage to WritableImage conversion when nothing
                // changed: same raster generation, same buffer object and same target views.
                boolean unchanged = cdgGen == cdgPushedGen
                        && cdgImg == cdgPushedImg
                        && cdgMainView == cdgPushedMain
                        && cdgPreviewView == cdgPushedPreview
                        // Live trap enabled: force a per-frame sample
                        && !CdgLiveTrap.enabled();
                if (!unchanged) {
                    if (cdgImg != null && fxMainPanel != null) {
                        // GL path: CDG goes through the GL picture layer, not the FX handoff
                        if (glPicture != null) {
                            // The GL layer reads the ImagePanel directly. Only the generation is
                            // recorded, so an image or view change alone does not repush.
                            glPicture.showCdg(externalLyrics);
                            cdgPushedGen = cdgGen;
                            // Returns from the timer lambda, ending this tick.
                            return;
                        }
                        cdgPushedGen = cdgGen;
                        cdgPushedImg = cdgImg;
                        cdgPushedMain = cdgMainView;
                        cdgPushedPreview = cdgPreviewView;
                        // Live trap: attach the setup extents and sample what paints
                        if (CdgLiveTrap.enabled()) {
                            CdgLiveTrap.get().position(currentPositionMs());
                            CdgLiveTrap.get().sample(cdgImg, externalLyrics.getPixels(),
                                    cdgTransparentIndex);
                            CdgLiveTrap.get().extents(cdgImg.getWidth(), cdgImg.getHeight(),
                                    300, 216, fxMainPanel.getWidth(), fxMainPanel.getHeight());
                        }
                        // Same-size WritableImage reuse; a size change allocates fresh.
                        javafx.application.Platform.runLater(() -> { try {
                            // Live trap: the conversion cost, timed on the FX thread
                            long tConv0 = System.nanoTime();
                            internalSyncFx = toFxSameSize(cdgImg, internalSyncFx);
                            if (CdgLiveTrap.enabled()) {
                                CdgLiveTrap.get().frame(0L, 0L,
                                        System.nanoTime() - tConv0, 0L);
                            }
                            if (cdgMainView != null) cdgMainView.setImage(internalSyncFx);
                            if (cdgPreviewView != null) cdgPreviewView.setImage(internalSyncFx);
                        } catch (Exception ignored) {
                            System.err.println("[WARN] Caught " + ignored.getMessage());
                        } });
                    } else if (fxMainPanel == null) {
                        externalLyrics.repaint();
                        byte[] src = externalLyrics.getPixels();
                        byte[] dst = internalLyrics.getPixels();
                        // Copied only when both buffers have the same size; otherwise the preview
                        // keeps its old pixels.
                        if (src.length == dst.length) {
                            System.arraycopy(src, 0, dst, 0, src.length);
                            internalLyrics.pixelsChanged();
                        }
                    }
                }
            }
        });
        internalSync.start();
    }

    // ---- Layout (scroller strip + countdown bar) ----------------------------
    //
    // The content pane holds the CDG surface plus the Up Next strip and the countdown
    // bar, either stacked above/below it (MigLayout) or, in overlay mode, floating
    // over it in a JLayeredPane. Under GL the canvas stays in place and only the
    // strips around it change.
    private void rebuildCdgLayout() {
        if (glSurface != null) {
            // GL has its own path: removing and re-adding a heavyweight GL canvas is avoided
            // there.
            rebuildGlLayout();
            return;
        }
        Container cp = external.getContentPane();
        cp.removeAll();
        boolean scrollOnTop = false;
        boolean timerOnTop = false;
        boolean overlay = false;
        try {
            scrollOnTop = ScrollerConfigPane.SCROLL_POSITION == ScrollPosition.TOP;
            timerOnTop = ScrollerConfigPane.TIMER_VERTICAL_POSITION == ScrollPosition.TOP;
            overlay = ScrollerConfigPane.OVERLAY_MODE;
        } catch (Throwable ignored) {}
        Component mainContent = glSurface != null ? glSurface.component()
                : fxMainPanel != null ? fxMainPanel : videoMode ? videoOverlay : externalLyrics;
        if (overlay) {
            cp.setLayout(new BorderLayout());
            // A pane that still holds children is replaced rather than reused; the new pane gets
            // its resize listener once.
            if (overlayLayers == null || overlayLayers.getComponentCount() != 0) {
                overlayLayers = new JLayeredPane();
                overlayLayers.setLayout(null);
                overlayLayers.setBackground(Color.BLACK);
                overlayLayers.addComponentListener(new ComponentAdapter() {
                    @Override
                    public void componentResized(ComponentEvent e) {
                        layoutOverlayChildren();
                        updateQrFloatOverlay();
                    }
                });
            }
            overlayLayers.removeAll();
            // removeAll above dropped the QR panel; clearing the field lets updateQrFloatOverlay
            // add a new one.
            qrFloatPanel = null;
            overlayLayers.add(mainContent, JLayeredPane.DEFAULT_LAYER);
            if (showUpNext) {
                scrollPanel.setOpaque(false);
                overlayLayers.add(scrollPanel, JLayeredPane.PALETTE_LAYER);
            }
            if (showCountdown) {
                timeLeftPanel.setOpaque(false);
                overlayLayers.add(timeLeftPanel, JLayeredPane.PALETTE_LAYER);
            }
            cp.add(overlayLayers, BorderLayout.CENTER);
            layoutOverlayChildren();
        } else {
            cp.setLayout(new MigLayout("fill, insets 0, gap 0, flowy", "[grow,fill]", ""));
            scrollPanel.setOpaque(true);
            timeLeftPanel.setOpaque(true);
            // The top-placement branches are exclusive, and they decide what is added before
            // mainContent. With the scroller on top, the countdown also goes on top only when it
            // is configured for the top.
            if (showUpNext && scrollOnTop && timerOnTop) {
                cp.add(scrollPanel, "growx, hmin " + scrollPanelMinH());
                if (showCountdown) {
                    cp.add(timeLeftPanel, "growx, hmin " + timerPanelMinH());
                }
            } else if (showUpNext && scrollOnTop && !timerOnTop) {
                cp.add(scrollPanel, "growx, hmin " + scrollPanelMinH());
            } else if (showCountdown && timerOnTop && (!scrollOnTop || !showUpNext)) {
                cp.add(timeLeftPanel, "growx, hmin " + timerPanelMinH());
            }
            // The surface is the only growing row, so the strips keep their hmin heights.
            cp.add(mainContent, "grow, push");
            if (showUpNext && !scrollOnTop && !timerOnTop) {
                if (showCountdown) {
                    cp.add(timeLeftPanel, "growx, hmin " + timerPanelMinH());
                }
                cp.add(scrollPanel, "growx, hmin " + scrollPanelMinH());
            } else if (showCountdown && !timerOnTop && (scrollOnTop || !showUpNext)) {
                cp.add(timeLeftPanel, "growx, hmin " + timerPanelMinH());
            } else if (showUpNext && !scrollOnTop && timerOnTop) {
                cp.add(scrollPanel, "growx, hmin " + scrollPanelMinH());
            }
        }
        cp.revalidate();
        cp.repaint();
    }

    // GL variant: the canvas is never removed once placed; only the strips around it are
    // re-added. In overlay mode the strips become GL sprites instead.
    private void rebuildGlLayout() {
        Container cp = external.getContentPane();
        Canvas canvas = glSurface.component();
        boolean scrollOnTop = false;
        boolean timerOnTop = false;
        boolean overlay = false;
        try {
            scrollOnTop = ScrollerConfigPane.SCROLL_POSITION == ScrollPosition.TOP;
            timerOnTop = ScrollerConfigPane.TIMER_VERTICAL_POSITION == ScrollPosition.TOP;
            overlay = ScrollerConfigPane.OVERLAY_MODE;
        } catch (Throwable ignored) {}
        // The pane is reset only when it is not yet set up for the canvas, so a live canvas is not
        // normally detached.
        if (!(cp.getLayout() instanceof MigLayout) || canvas.getParent() != cp) {
            cp.removeAll();
            cp.setLayout(new MigLayout("fill, insets 0, gap 0, flowy", "[grow,fill]", ""));
            cp.add(canvas, "grow, push");
        }
        for (Component c : cp.getComponents()) {
            if (c != canvas) {
                cp.remove(c);
            }
        }
        glOverlayMode = overlay;
        if (overlay) {
            scrollPanel.setOpaque(false);
            timeLeftPanel.setOpaque(false);
            cp.revalidate();
            cp.repaint();
            // Deferred until after layout so the canvas has its new size when the sprite rects are
            // computed.
            SwingUtilities.invokeLater(this::updateGlOverlayGeometry);
            return;
        }
        // Leaving overlay mode: detach the scroller from GL and clear both sprites and their
        // signatures, so a later overlay entry repaints them.
        scrollText.setFrameHost(null);
        if (glOverlay != null) {
            glOverlay.setScroller(null, null);
            glOverlay.setSprite(0, null, null);
            glOverlay.setSprite(1, null, null);
        }
        glQrSig = null;
        glTimerSig = null;
        scrollPanel.setOpaque(true);
        timeLeftPanel.setOpaque(true);
        // Strips above the canvas are inserted in front of it
        int top = 0;
        if (showUpNext && scrollOnTop && timerOnTop) {
            // The index keeps top strips in front of the canvas in the flowy column.
            cp.add(scrollPanel, "growx, hmin " + scrollPanelMinH(), top++);
            if (showCountdown) {
                cp.add(timeLeftPanel, "growx, hmin " + timerPanelMinH(), top++);
            }
        } else if (showUpNext && scrollOnTop && !timerOnTop) {
            cp.add(scrollPanel, "growx, hmin " + scrollPanelMinH(), top++);
        } else if (showCountdown && timerOnTop && (!scrollOnTop || !showUpNext)) {
            cp.add(timeLeftPanel, "growx, hmin " + timerPanelMinH(), top++);
        }
        if (showUpNext && !scrollOnTop && !timerOnTop) {
            if (showCountdown) {
                cp.add(timeLeftPanel, "growx, hmin " + timerPanelMinH());
            }
            cp.add(scrollPanel, "growx, hmin " + scrollPanelMinH());
        } else if (showCountdown && !timerOnTop && (scrollOnTop || !showUpNext)) {
            cp.add(timeLeftPanel, "growx, hmin " + timerPanelMinH());
        } else if (showUpNext && !scrollOnTop && timerOnTop) {
            cp.add(scrollPanel, "growx, hmin " + scrollPanelMinH());
        }
        cp.revalidate();
        cp.repaint();
    }

    /** Re-apply the strip heights after a size change (they can be proportional to the CDG
     *  area). Safe from any thread; the work runs on the EDT. */
    public void refreshStripSizing() {
        // Re-posts itself onto the EDT, so it may be called from any thread.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::refreshStripSizing);
            return;
        }
        if (glSurface != null && glOverlayMode) {
            updateGlOverlayGeometry();
            return;
        }
        Container cp = external.getContentPane();
        // A MigLayout pane means the stacked layout: only the hmin constraints need updating, and
        // the proportional helpers also push the new font sizes.
        if (cp.getLayout() instanceof MigLayout) {
            int scrollH = showUpNext ? scrollPanelMinH() : 0;
            int timerH = showCountdown ? timerPanelMinH() : 0;
            MigLayout ml = (MigLayout) cp.getLayout();
            if (showUpNext && scrollPanel.getParent() == cp) {
                ml.setComponentConstraints(scrollPanel, "growx, hmin " + scrollH);
            }
            if (showCountdown && timeLeftPanel.getParent() == cp) {
                ml.setComponentConstraints(timeLeftPanel, "growx, hmin " + timerH);
            }
            cp.revalidate();
            cp.repaint();
        } else {
            external.validate();
            layoutOverlayChildren();
            updateQrFloatOverlay();
        }
    }

    /**
     * Places children in the null-layout overlay pane: surface full size, strips at their rects.
     * Nothing happens before the pane has a size.
     */
    private void layoutOverlayChildren() {
        if (overlayLayers == null) {
            return;
        }
        int w = overlayLayers.getWidth();
        int h = overlayLayers.getHeight();
        if (w > 0 && h > 0) {
            Component mainContent = fxMainPanel != null ? fxMainPanel : videoMode ? videoOverlay : externalLyrics;
            mainContent.setBounds(0, 0, w, h);
            Rectangle[] r = overlayRects(w, h);
            if (r[0] != null) {
                scrollPanel.setBounds(r[0]);
            }
            if (r[1] != null) {
                timeLeftPanel.setBounds(r[1]);
            }
            overlayLayers.revalidate();
            overlayLayers.repaint();
        }
    }

    // Overlay-mode rects for the scroller strip [0] and the countdown bar [1] within a w x h
    // area; null entries are hidden.
    private Rectangle[] overlayRects(int w, int h) {
        boolean scrollOnTop = false;
        boolean timerOnTop = false;
        try {
            scrollOnTop = ScrollerConfigPane.SCROLL_POSITION == ScrollPosition.TOP;
            timerOnTop = ScrollerConfigPane.TIMER_VERTICAL_POSITION == ScrollPosition.TOP;
        } catch (Throwable ignored) {}
        int scrollH = showUpNext ? scrollPanelMinH() : 0;
        int timerH = showCountdown ? timerPanelMinH() : 0;
        Rectangle scroll = null;
        Rectangle timer = null;
        int topY = 0;
        if (showUpNext && scrollOnTop && timerOnTop) {
            scroll = new Rectangle(0, topY, w, scrollH);
            topY += scrollH;
            if (showCountdown) {
                timer = new Rectangle(0, topY, w, timerH);
                topY += timerH;
            }
        } else if (showUpNext && scrollOnTop) {
            scroll = new Rectangle(0, topY, w, scrollH);
            topY += scrollH;
        } else if (showCountdown && timerOnTop) {
            timer = new Rectangle(0, topY, w, timerH);
            topY += timerH;
        }
        int botY = h;
        if (showUpNext && !scrollOnTop && !timerOnTop) {
            scroll = new Rectangle(0, botY - scrollH, w, scrollH);
            botY -= scrollH;
            if (showCountdown) {
                timer = new Rectangle(0, botY - timerH, w, timerH);
                botY -= timerH;
            }
        } else if (showUpNext && !scrollOnTop) {
            scroll = new Rectangle(0, botY - scrollH, w, scrollH);
            botY -= scrollH;
        } else if (showCountdown && !timerOnTop) {
            timer = new Rectangle(0, botY - timerH, w, timerH);
            botY -= timerH;
        }
        return new Rectangle[]{scroll, timer};
    }

    // GL overlay mode: place the scroller strip, countdown bar and QR sprites for the current
    // canvas size.
    private void updateGlOverlayGeometry() {
        if (glSurface != null && glOverlay != null && glOverlayMode) {
            Canvas canvas = glSurface.component();
            int w = canvas.getWidth();
            int h = canvas.getHeight();
            if (w > 0 && h > 0) {
                GraphicsConfiguration gc = canvas.getGraphicsConfiguration();
                glScale = gc == null ? 1.0 : gc.getDefaultTransform().getScaleX();
                glOverlay.setCanvasWidth(w);
                Rectangle[] r = overlayRects(w, h);
                if (r[0] != null) {
                    glScrollW = r[0].width;
                    glScrollH = r[0].height;
                    scrollPanel.setBounds(r[0]);
                    scrollPanel.doLayout();
                    // A new host is installed on each geometry pass; it reads the volatile fields,
                    // so the scroller sees later sizes without being reinstalled.
                    scrollText.setFrameHost(new ScrollText.FrameHost() {
                        @Override
                        public int width() {
                            return glScrollW;
                        }

                        @Override
                        public int height() {
                            return glScrollH;
                        }

                        @Override
                        public double scale() {
                            return glScale;
                        }

                        @Override
                        public boolean acceptsStrip() {
                            // The system property can switch off strip handoff even in overlay
                            // mode.
                            return !"false".equalsIgnoreCase(System.getProperty("qup.singer.glScroll"));
                        }
                    });
                    glOverlay.setScroller(scrollText, r[0]);
                } else {
                    scrollText.setFrameHost(null);
                    glOverlay.setScroller(null, null);
                }
                glTimerRect = r[1];
                glQrRect = qrFloatRect(w, h);
                refreshGlOverlaySprites(true);
            }
        }
    }

    // Re-rasterize the countdown and QR sprites when forced or when their signature changed.
    private void refreshGlOverlaySprites(boolean force) {
        if (glOverlay != null && glOverlayMode) {
            final int CD = 0;
            final int QRS = 1;
            Rectangle tr = showCountdown ? glTimerRect : null;
            // An empty signature stands for a hidden sprite, so hiding it is detected as a change
            // too.
            String tsig = tr == null ? ""
                    : tr + "|" + glScale + "|" + timeLeftLabel.getText() + "|" + timeLeftLabel.getForeground() + "|"
                    + timeLeftLabel.getFont() + "|" + timeLeftLabel.getHorizontalAlignment() + "|" + syncLabel.getText()
                    + "|" + syncLabel.getForeground() + "|" + syncLabel.isVisible();
            if (force || !tsig.equals(glTimerSig)) {
                glTimerSig = tsig;
                glOverlay.setSprite(CD, tr == null ? null : paintOffscreen(timeLeftPanel, tr.width, tr.height), tr);
            }
            Rectangle qr = glQrRect;
            // currentQrUrl is queried only when a QR rect exists.
            String url = qr == null ? null : currentQrUrl();
            String qsig = qr != null && url != null
                    ? qr + "|" + glScale + "|" + url + "|" + ScrollerConfigPane.QR_FG_COLOR + "|"
                    + ScrollerConfigPane.QR_BG_COLOR : "";
            if (force || !qsig.equals(glQrSig)) {
                glQrSig = qsig;
                if (qr != null && url != null) {
                    if (glQrPanel == null) {
                        glQrPanel = new QrFloatPanelImpl();
                    }
                    glOverlay.setSprite(QRS, paintOffscreen(glQrPanel, qr.width, qr.height), qr);
                } else {
                    glOverlay.setSprite(QRS, null, null);
                }
            }
        }
    }

    // Paint a detached component into an ARGB image at the display scale; null for an empty size.
    private BufferedImage paintOffscreen(JComponent c, int w, int h) {
        if (w > 0 && h > 0) {
            c.setBounds(0, 0, w, h);
            layoutTree(c);
            double sc = glScale;
            // Example: a 200x50 sprite at scale 1.5 gives a 300x75 image.
            BufferedImage img = new BufferedImage((int) Math.ceil(w * sc), (int) Math.ceil(h * sc),
                    BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            try {
                g.scale(sc, sc);
                c.printAll(g);
            } finally {
                g.dispose();
            }
            return img;
        }
        return null;
    }

    /**
     * Lays out the container and then every nested container, so printAll finds valid bounds at
     * every depth.
     */
    private static void layoutTree(Container c) {
        c.doLayout();
        for (Component k : c.getComponents()) {
            if (k instanceof Container) {
                layoutTree((Container) k);
            }
        }
    }

    // Scroller strip height: proportional to the CDG area (and driving the font size) when
    // configured, else derived from the configured font size.
    private int scrollPanelMinH() {
        try {
            if (ScrollerConfigPane.SCROLLER_PROPORTIONAL) {
                int cdgH = getCdgAreaHeight();
                int step = ScrollerConfigPane.SCROLLER_PROP_STEP;
                int h = ScrollerConfigPane.proportionalHeight(cdgH, step);
                int newFs = Math.max(12, (int) Math.round(h / 1.25));
                ScrollerConfigPane.PROP_DERIVED_FONT_SIZE = newFs;
                if (scrollText != null) {
                    scrollText.setFontSize(newFs);
                }
                return h;
            }
        } catch (Throwable ignored) {}
        int fs = 140;
        try {
            fs = ScrollerConfigPane.FONT_SIZE;
        } catch (Throwable ignored) {}
        return Math.max(30, (int) (fs * 1.25F));
    }

    // Countdown bar height, same scheme as scrollPanelMinH.
    private int timerPanelMinH() {
        try {
            if (ScrollerConfigPane.TIMER_PROPORTIONAL) {
                int cdgH = getCdgAreaHeight();
                int step = ScrollerConfigPane.TIMER_PROP_STEP;
                int h = ScrollerConfigPane.proportionalHeight(cdgH, step);
                int newFs = Math.max(12, (int) Math.round(h / 2.2));
                ScrollerConfigPane.PROP_DERIVED_TIMER_FONT_SIZE = newFs;
                pushTimerFontSize(newFs);
                return h;
            }
        } catch (Throwable ignored) {}
        int fs = 36;
        try {
            fs = ScrollerConfigPane.TIMER_FONT_SIZE;
        } catch (Throwable ignored) {}
        return Math.max(40, (int) (fs * 2.2F));
    }

    private void pushTimerFontSize(int newFs) {
        // Fonts are replaced only on a size change, to avoid relayout on every call.
        if (timeLeftLabel != null && (timeLeftLabel.getFont() == null || timeLeftLabel.getFont().getSize() != newFs)) {
            timeLeftLabel.setFont(new Font("monotype", Font.BOLD, newFs));
        }
        if (syncLabel != null && (syncLabel.getFont() == null || syncLabel.getFont().getSize() != newFs)) {
            syncLabel.setFont(new Font("monotype", Font.BOLD, newFs));
        }
    }

    /**
     * Height the proportional strips are sized against: the GL canvas in overlay mode, else the
     * overlay pane, else the whole window, and 720 before anything is realized.
     */
    private int getCdgAreaHeight() {
        if (glSurface != null && glOverlayMode && glSurface.component().getHeight() > 0) {
            return glSurface.component().getHeight();
        }
        if (overlayLayers != null && overlayLayers.getParent() != null && overlayLayers.getHeight() > 0) {
            return overlayLayers.getHeight();
        }
        if (external != null && external.getHeight() > 0) {
            return external.getHeight();
        }
        return 720;
    }

    // Add, move or remove the floating QR panel in the Swing overlay container.
    private void updateQrFloatOverlay() {
        if (overlayLayers == null) {
            qrFloatPanel = null;
            return;
        }
        boolean floating;
        try {
            floating = ScrollerConfigPane.QR_FLOAT && ScrollerConfigPane.SHOW_QR_CODE;
        } catch (Throwable ignored) {
            floating = false;
        }
        if (!floating) {
            if (qrFloatPanel != null) {
                overlayLayers.remove(qrFloatPanel);
                qrFloatPanel = null;
                overlayLayers.revalidate();
                overlayLayers.repaint();
            }
            return;
        }
        if (qrFloatPanel == null) {
            qrFloatPanel = new QrFloatPanelImpl();
            overlayLayers.add(qrFloatPanel, JLayeredPane.POPUP_LAYER);
        }
        Rectangle qr = qrFloatRect(overlayLayers.getWidth(), overlayLayers.getHeight());
        if (qr == null) {
            return;
        }
        qrFloatPanel.setBounds(qr);
        overlayLayers.moveToFront(qrFloatPanel);
        qrFloatPanel.revalidate();
        qrFloatPanel.repaint();
    }

    // Bounds of the floating QR (code + caption) in a cdgW x cdgH area, or null when not floating.
    private Rectangle qrFloatRect(int cdgW, int cdgH) {
        boolean floating;
        try {
            floating = ScrollerConfigPane.QR_FLOAT && ScrollerConfigPane.SHOW_QR_CODE;
        } catch (Throwable ignored) {
            floating = false;
        }
        if (floating && cdgW > 0 && cdgH > 0) {
            final int PADDING = 8;
            int step = ScrollerConfigPane.QR_FLOAT_STEP;
            int size = ScrollerConfigPane.qrFloatSize(cdgH, step);
            int labelH = Math.max(8, size / 6);
            int totalH = size + labelH + 4;
            String pos = ScrollerConfigPane.QR_FLOAT_POSITION;
            int x;
            int y;
            // A null QR_FLOAT_POSITION would throw here, since switch on a String dereferences it.
            switch (pos) {
                case "TOP_LEFT":
                    x = PADDING;
                    y = PADDING;
                    break;
                case "TOP_RIGHT":
                    x = cdgW - size - PADDING;
                    y = PADDING;
                    break;
                case "BOTTOM_LEFT":
                    x = PADDING;
                    y = cdgH - totalH - PADDING;
                    break;
                case "BOTTOM_RIGHT":
                default:
                    x = cdgW - size - PADDING;
                    y = cdgH - totalH - PADDING;
                    break;
            }
            return new Rectangle(x, y, size, totalH);
        }
        return null;
    }

    /** Transparent panel painting the QR code with a caption below it. */
    private final class QrFloatPanelImpl extends JPanel {
        QrFloatPanelImpl() {
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                String url = currentQrUrl();
                if (url == null || url.isEmpty()) {
                    return;
                }
                int w = getWidth();
                int h = getHeight();
                // Uses the panel width here while qrFloatRect used the code size; both are the
                // same value, since the panel width is the code size.
                int labelH = Math.max(8, w / 6);
                int qrSize = Math.max(16, h - labelH - 4);
                // The code is regenerated on every paint.
                BufferedImage qr = QRCodeGenerator.generate(url, qrSize, ScrollerConfigPane.QR_FG_COLOR,
                        ScrollerConfigPane.QR_BG_COLOR);
                if (qr != null) {
                    g2.drawImage(qr, 0, 0, qrSize, qrSize, null);
                }
                g2.setColor(ScrollerConfigPane.QR_FG_COLOR);
                g2.setFont(getFont().deriveFont(Font.BOLD, Math.max(10.0F, labelH * 0.7F)));
                FontMetrics fm = g2.getFontMetrics();
                String txt = "SCAN TO SING";
                int tx = Math.max(0, (qrSize - fm.stringWidth(txt)) / 2);
                int ty = qrSize + 4 + fm.getAscent();
                g2.drawString(txt, tx, ty);
            } finally {
                g2.dispose();
            }
        }
    }

    // Re-lay out the content pane after the scroller / timer position changed.
    // Must be called on the EDT.
    public void applyScrollerPosition() {
        rebuildCdgLayout();
    }

    // Push all ScrollerConfigPane settings (style/fonts/colors/position) into the active
    // ScrollText instance, then rebuild the layout to match.
    public void applyScrollerConfig() {
        try {
            if (scrollText != null) {
                scrollText.setStyle(ScrollerConfigPane.STYLE);
                scrollText.setSpeed(ScrollerConfigPane.ANIMATION_SPEED);
                scrollText.setTextColor(ScrollerConfigPane.TEXT_COLOR);
                scrollText.setBackgroundColor(ScrollerConfigPane.BACKGROUND_COLOR);
                scrollText.setGradientEndColor(ScrollerConfigPane.GRADIENT_END_COLOR);
                // Colour mode + the gradient stops (see ScrollerConfigPane).
                scrollText.setColorMode(ScrollerConfigPane.COLOR_MODE);
                scrollText.setTextFill(ScrollerConfigPane.TEXT_FILL);
                scrollText.setGradientStops(ScrollerConfigPane.activeGradient());
                scrollText.setStroke(ScrollerConfigPane.STROKE_ENABLED,
                        ScrollerConfigPane.STROKE_COLOR, ScrollerConfigPane.STROKE_STEP);
                scrollText.setPosition(ScrollerConfigPane.SCROLL_POSITION);
                scrollText.setFontSize(ScrollerConfigPane.effectiveFontSize());
                scrollText.setOverlayMode(ScrollerConfigPane.OVERLAY_MODE);

                // QR code settings
                scrollText.setShowQrCode(ScrollerConfigPane.SHOW_QR_CODE);
                scrollText.setQrPosition(ScrollerConfigPane.QR_POSITION);
                scrollText.setQrColors(ScrollerConfigPane.QR_FG_COLOR, ScrollerConfigPane.QR_BG_COLOR);

                // Font family
                scrollText.setFontFamily(ScrollerConfigPane.FONT_FAMILY);

                // URL resolver
                scrollText.setQrUrl(currentQrUrl());
            }
            applyTimerStyling();
        } catch (Throwable ignored) {
            // Configuration not ready yet; the layout below still gets rebuilt.
        }
        rebuildCdgLayout();
        updateQrFloatOverlay();
        // GL overlay sprites depend on the same settings, so they are re-placed too.
        if (glOverlayMode) updateGlOverlayGeometry();
    }

    /** Push timerFontSize / timerColor / timerPos from ScrollerConfigPane onto the
     *  two timer JLabels. Run from applyScrollerConfig. Falls back to safe defaults
     *  if ScrollerConfigPane static fields aren't ready. */
    private void applyTimerStyling() {
        int size = 36;
        java.awt.Color color = java.awt.Color.RED;
        String pos = "CENTER";
        boolean useCountdown = true;
        try {
            size = ScrollerConfigPane.effectiveTimerFontSize();
            color = ScrollerConfigPane.TIMER_COLOR;
            pos = ScrollerConfigPane.TIMER_POSITION;
            useCountdown = ScrollerConfigPane.TIMER_USE_COUNTDOWN_COLORS;
        } catch (Throwable ignored) {}
        int align;
        // A null pos would throw here; the surrounding default only covers an exception from the
        // config reads.
        switch (pos) {
            case "LEFT":  align = javax.swing.SwingConstants.LEFT; break;
            case "RIGHT": align = javax.swing.SwingConstants.RIGHT; break;
            case "CENTER":
            default:      align = javax.swing.SwingConstants.CENTER; break;
        }
        java.awt.Font tf = new java.awt.Font("monotype", java.awt.Font.BOLD, size);
        timeLeftLabel.setFont(tf);
        // With countdown colours on, the foreground is left to setTimeLeftText.
        if (!useCountdown) {
            timeLeftLabel.setForeground(color);
        }
        // Countdown colours (green/amber/red by time-left) are set by setTimeLeftText;
        // when useCountdown=false the static color wins. Alignment applies both modes.
        timeLeftLabel.setHorizontalAlignment(align);
        syncLabel.setFont(tf);
        syncLabel.setHorizontalAlignment(align);
    }

    /** QR overlay target URL: the kiosk's current claim URL, or null (QR hidden). */
    private String currentQrUrl() {
        try {
            String url = KioskUrlResolver.getCurrentClaimUrl();
            return (url == null || url.isEmpty()) ? null : url;
        } catch (Throwable t) {
            System.out.println("[CDGPlayback-QR] currentQrUrl error: " + t.getMessage());
            return null;
        }
    }

    /** Expose the ScrollText so external callers can reuse the configured scroller. */
    public ScrollText getScrollText() { return scrollText; }

    public void setScrollEntries(java.util.List<DrabeRel.Utils.ScrollEntry> entries) {
        if (scrollText != null) scrollText.setEntries(entries);
    }

    /** Custom JPanel that paints the current video frame, optionally preserving aspect ratio. */
    private class VideoOverlayPanel extends JPanel {
        VideoOverlayPanel() { setBackground(Color.BLACK); setOpaque(true); }

        @Override
        protected void paintComponent(Graphics g0) {
            super.paintComponent(g0);
            BufferedImage img = videoFrame;
            if (img == null) return;
            java.awt.Graphics2D g = (java.awt.Graphics2D) g0;
            g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
                    java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            int pw = getWidth(), ph = getHeight();
            int iw = img.getWidth(), ih = img.getHeight();
            if (iw <= 0 || ih <= 0) return;

            if (keepAspect) {
                // Fit maintaining aspect ratio, black bars if needed
                double scale = Math.min((double) pw / iw, (double) ph / ih);
                // Example: a 1920x1080 frame in an 800x600 panel gives scale 0.4167, drawn at
                // 800x450 with 75 px bars above and below.
                int dw = (int) (iw * scale), dh = (int) (ih * scale);
                int dx = (pw - dw) / 2, dy = (ph - dh) / 2;
                g.drawImage(img, dx, dy, dw, dh, null);
            } else {
                // Stretch to fill the panel, ignoring aspect
                g.drawImage(img, 0, 0, pw, ph, null);
            }
        }
    }

    private class VideoPreviewPanel extends JPanel {
        VideoPreviewPanel() {
            setBackground(Color.BLACK);
            setOpaque(true);
        }

        @Override
        protected void paintComponent(Graphics g0) {
            super.paintComponent(g0);
            BufferedImage img = videoFrame;
            if (img == null) return;
            int pw = getWidth(), ph = getHeight();
            int iw = img.getWidth(), ih = img.getHeight();
            if (pw <= 0 || ph <= 0 || iw <= 0 || ih <= 0) return;

            // Always fit (preserve aspect ratio) for preview - shows proportional thumbnail
            double scale = Math.min((double) pw / iw, (double) ph / ih);
            int dw = (int) (iw * scale), dh = (int) (ih * scale);
            int dx = (pw - dw) / 2, dy = (ph - dh) / 2;
            g0.drawImage(img, dx, dy, dw, dh, null);
        }
    }

    // Switch the display to video frames.
    public void enterVideoMode() {
        videoMode = true;
        videoFrame = null;
        // With JavaFX present, the timer pushes videoFrame into the FX views instead and the
        // layout stays as it is.
        if (fxMainPanel == null) {
            // No JavaFX: swap the Java2D video panel into the layout
            rebuildCdgLayout();
        }
    }

    /**
     * FX-native path: attaches the MediaPlayer to the JavaFX MediaViews and hides the
     * CDG ImageViews, waiting up to 2s for the FX thread. Without JavaFX (or without a
     * player) the layout is rebuilt instead.
     */
    public void enterVideoMode(javafx.scene.media.MediaPlayer mp) {
        videoMode = true;
        videoFrame = null;
        if (fxMainPanel != null && mp != null) {
            final java.util.concurrent.CountDownLatch attached = new java.util.concurrent.CountDownLatch(1);
            javafx.application.Platform.runLater(() -> {
                try {
                    if (cdgMainView != null) { cdgMainView.setVisible(false); }
                    if (cdgPreviewView != null) { cdgPreviewView.setVisible(false); }
                    if (videoMainView != null) {
                        // Swap the MediaPlayer into the existing MediaView; no scene rebuild.
                        videoMainView.setMediaPlayer(mp);
                        videoMainView.setPreserveRatio(keepAspect);
                        videoMainView.setVisible(true);
                    }
                    if (videoPreviewView != null) {
                        videoPreviewView.setMediaPlayer(mp);
                        videoPreviewView.setPreserveRatio(keepAspect);
                        videoPreviewView.setVisible(true);
                    }
                    // Re-seek to the current position so the newly attached views
                    // show the player's current frame.
                    try {
                        javafx.util.Duration pos = mp.getCurrentTime();
                        if (pos != null && !pos.isUnknown()) {
                            // Seeking to the current time makes the player emit a frame into the
                            // newly attached views while paused.
                            mp.seek(pos);
                        }
                    } catch (Exception ignored) {
                        System.err.println("[WARN] Caught " + ignored.getMessage());
                    }
                } finally {
                    attached.countDown();
                }
            });
            try {
                attached.await(2, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                System.err.println("[WARN] Caught " + ignored.getMessage());
            }
        } else {
            rebuildCdgLayout();
        }
    }

    /**
     * Enter video mode and rebuild the layout. Both panel parameters are ignored.
     */
    public void enterVideoMode(java.awt.Component externalPanel, java.awt.Component previewPanelFx) {
        videoMode = true;
        videoFrame = null;
        rebuildCdgLayout();
    }

    /** Called when the current video track ends, returns to CDG rendering. */
    public void exitVideoMode() {
        // Cleared before the FX work, so the timer returns to CDG on its next tick.
        videoMode = false;
        videoFrame = null;
        // The video window that registered the callback is gone, so later toggles stop mirroring
        // to it.
        jfxAspectCallback = null;
        if (fxMainPanel != null) {
            final java.util.concurrent.CountDownLatch detached = new java.util.concurrent.CountDownLatch(1);
            javafx.application.Platform.runLater(() -> {
                try {
                    if (videoMainView != null) {
                        try {
                            videoMainView.setMediaPlayer(null);
                        } catch (Exception ignored) {
                            System.err.println("[WARN] Caught " + ignored.getMessage());
                        }
                        videoMainView.setVisible(false);
                    }
                    if (videoPreviewView != null) {
                        try {
                            videoPreviewView.setMediaPlayer(null);
                        } catch (Exception ignored) {
                            System.err.println("[WARN] Caught " + ignored.getMessage());
                        }
                        videoPreviewView.setVisible(false);
                    }
                    if (cdgMainView != null) cdgMainView.setVisible(true);
                    if (cdgPreviewView != null) cdgPreviewView.setVisible(true);
                } finally {
                    detached.countDown();
                }
            });
            try {
                detached.await(2, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                System.err.println("[WARN] Caught " + ignored.getMessage());
            }
        } else {
            rebuildCdgLayout();
        }
    }

    /** Register a callback the video side's keep-aspect menu can use to mirror this state. */
    public void setAspectRatioCallback(java.util.function.Consumer<Boolean> cb) {
        this.jfxAspectCallback = cb;
        // Sends the current state at once, so the other menu starts in sync.
        if (cb != null) cb.accept(keepAspect);
    }

    /** True when the panel is showing live video instead of CDG rendering. */
    public boolean isVideoMode() {
        return videoMode;
    }

    /** Push a decoded video frame for painting. */
    public void displayVideoFrame(BufferedImage frame) {
        this.videoFrame = frame;
        videoOverlay.repaint();
    }

    /** FX-native push of an already-converted Image into the visible CDG views on the FX
     *  thread. Skipped while the GL picture layer presents. */
    public void pushVideoImageFX(javafx.scene.image.Image img) {
        if (img == null || glPicture != null) return;
        javafx.application.Platform.runLater(() -> { try {
            if (cdgMainView != null && cdgMainView.isVisible()) cdgMainView.setImage(img);
            if (cdgPreviewView != null && cdgPreviewView.isVisible()) cdgPreviewView.setImage(img);
        } catch (Exception ignored) {
            System.err.println("[WARN] Caught " + ignored.getMessage());
        } });
    }

    /**
     * Enter continuous-visual plugin source mode (Digital Clock etc.): the source
     * paints itself at video cadence instead of pushing discrete frames. The
     * render/present Swing timer started in the constructor picks this up.
     */
    public void enterPluginVisualMode(SourcePlayer src) {
        pluginVisualSource = src;
        pluginVisualMode = true;
        if (fxMainPanel != null) {
            javafx.application.Platform.runLater(() -> { try {
                    if (videoMainView != null) {
                        try {
                            videoMainView.setMediaPlayer(null);
                        } catch (Exception ignored) {
                            System.err.println("[WARN] Caught " + ignored.getMessage());
                        }
                        videoMainView.setVisible(false);
                    }
                    if (videoPreviewView != null) {
                        try {
                            videoPreviewView.setMediaPlayer(null);
                        } catch (Exception ignored) {
                            System.err.println("[WARN] Caught " + ignored.getMessage());
                        }
                        videoPreviewView.setVisible(false);
                    }
                    if (cdgMainView != null) cdgMainView.setVisible(true);
                    if (cdgPreviewView != null) cdgPreviewView.setVisible(true);
            } catch (Exception ignored) {
                System.err.println("[WARN] Caught " + ignored.getMessage());
            } });
        } else {
            rebuildCdgLayout();
        }
    }

    /** Leave plugin visual mode; the Swing render timer stops rendering the source. */
    public void exitPluginVisualMode() {
        // pluginPresentSize is kept, so a replacement source starts at the current size.
        pluginVisualMode = false;
        pluginVisualSource = null;
    }

    public boolean isPluginVisualMode() { return pluginVisualMode; }

    // Per-frame plugin render + handoff: paint into a reused RGB buffer and hand it to the
    // GL picture layer, or to the FX mirrors, or, as the Swing last resort, paint the
    // ImagePanels directly.
    private void renderPluginVisual(SourcePlayer src) {
        // Adaptive render size: the source paints at exactly this resolution, matched to
        // the playback window, so it is never a blown-up low-res image.
        java.awt.Dimension sz = pluginPresentSize;
        int W = sz.width, H = sz.height;
        java.awt.image.BufferedImage buf = pluginRenderBuf;
        // The buffer is reallocated only when the size changes.
        if (buf == null || buf.getWidth() != W || buf.getHeight() != H) {
            buf = new java.awt.image.BufferedImage(W, H, java.awt.image.BufferedImage.TYPE_INT_RGB);
            pluginRenderBuf = buf;
        }
        // Live trap: the paint cost, timed at this layer
        long tPaint0 = System.nanoTime();
        java.awt.Graphics2D g = buf.createGraphics();
        try {
            g.setColor(java.awt.Color.BLACK);
            g.fillRect(0, 0, W, H);
            // A throwing plugin leaves a black frame instead of stopping the timer.
            src.paint(g, W, H);
        } catch (Throwable t) {
            System.err.println("[WARN] plugin paint: " + t);
        } finally {
            g.dispose();
        }
        if (CdgLiveTrap.enabled()) {
            CdgLiveTrap.get().frame(System.nanoTime() - tPaint0, 0L, 0L, 0L);
            CdgLiveTrap.get().position(currentPositionMs());
            CdgLiveTrap.get().sample(buf, externalLyrics.getPixels(), cdgTransparentIndex);
            if (fxMainPanel != null) {
                CdgLiveTrap.get().extents(W, H, W, H, fxMainPanel.getWidth(), fxMainPanel.getHeight());
            }
        }
        if (glPicture != null) {
            // Under GL each render is handed to the picture layer as a still.
            glPicture.showStill(buf);
        } else if (fxMainPanel != null) {
            final BufferedImage fbuf = buf;   // effectively-final reference for the FX lambda
            javafx.application.Platform.runLater(() -> { try {
                internalSyncFx = toFxSameSize(fbuf, internalSyncFx);
                if (cdgMainView != null) cdgMainView.setImage(internalSyncFx);
                if (cdgPreviewView != null) cdgPreviewView.setImage(internalSyncFx);
            } catch (Exception ignored) {
                System.err.println("[WARN] Caught " + ignored.getMessage());
            } });
        } else {
            paintPluginToImagePanel(externalLyrics, src);
            paintPluginToImagePanel(internalLyrics, src);
        }
    }

    // Adaptive render size for plugin sources at a 25:18 aspect: full width of the
    // window, or full height when the window is too short for that; capped to bound
    // cost; a floor keeps status text legible. Falls back to the 900x648 default
    // before the surface has a size. Re-read per frame, so window resizes adapt live.
    private static final int PLUGIN_RENDER_MIN_W = 900, PLUGIN_RENDER_MIN_H = 648;
    private static final int PLUGIN_RENDER_MAX_W = 1920, PLUGIN_RENDER_MAX_H = 1382;
    private java.awt.Dimension pluginRenderSize() {
        int availW = 0, availH = 0;
        java.awt.Component shown = glSurface != null ? glSurface.component() : fxMainPanel;
        if (shown != null) {
            availW = shown.getWidth();
            availH = shown.getHeight();
        }
        if (availW <= 0 || availH <= 0) return new java.awt.Dimension(PLUGIN_RENDER_MIN_W, PLUGIN_RENDER_MIN_H);
        availW = Math.min(availW, PLUGIN_RENDER_MAX_W);
        availH = Math.min(availH, PLUGIN_RENDER_MAX_H);

        int w = availW;  // full width first
        int h = (int) Math.round(availW * 18.0 / 25.0);
        if (h > availH) { // too tall for the window: use full height
            h = availH;
            w = (int) Math.round(availH * 25.0 / 18.0);
        }
        if (w < PLUGIN_RENDER_MIN_W || h < PLUGIN_RENDER_MIN_H)  // floor, keeps text readable
            return new java.awt.Dimension(PLUGIN_RENDER_MIN_W, PLUGIN_RENDER_MIN_H);
        w &= ~1; // even dims
        h &= ~1;
        return new java.awt.Dimension(w, h);
    }

    /** BufferedImage -> WritableImage conversion; reuses `reuse` when it already has the
     *  frame's size, else lets SwingFXUtils allocate a matching one. */
    private static javafx.scene.image.WritableImage toFxSameSize(
            java.awt.image.BufferedImage frame, javafx.scene.image.WritableImage reuse) {
        if (reuse != null && ((int) reuse.getWidth() != frame.getWidth()
                || (int) reuse.getHeight() != frame.getHeight())) reuse = null;
        return javafx.embed.swing.SwingFXUtils.toFXImage(frame, reuse);
    }

    private volatile java.awt.Dimension pluginPresentSize = new java.awt.Dimension(PLUGIN_RENDER_MIN_W, PLUGIN_RENDER_MIN_H);

    private void paintPluginToImagePanel(ImagePanel panel, SourcePlayer src) {
        if (panel == null) return;
        java.awt.image.BufferedImage img = panel.getBufferedImage();
        if (img == null) return;
        java.awt.Graphics2D g = img.createGraphics();
        try {
            g.setColor(java.awt.Color.BLACK);
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            // Paints at the panel's own buffer size, not the adaptive size.
            src.paint(g, img.getWidth(), img.getHeight());
        } catch (Throwable ignored) {
        } finally {
            g.dispose();
        }
        panel.pixelsChanged();
        panel.repaint();
    }

    /**
     * Start a visualization behind the lyrics. A visualization that draws directly in
     * GL goes into the GL surface and the background timeline only carries timing;
     * otherwise its frames are composited as a background source.
     *
     * @param viz           the visualization plugin (or null to stop)
     * @param elapsedSupplier returns the current playback position in seconds
     * @param dimSupplier   returns [0,1] background dim level
     */
    public void startVisualization(VisualizationPlugin viz,
                                    java.util.function.DoubleSupplier elapsedSupplier,
                                    java.util.function.DoubleSupplier dimSupplier) {
        // Any previous background is stopped first, including when viz is null, so null simply
        // stops.
        stopMusicVideo();
        if (viz == null) return;
        // A direct-GL visualization draws inside the surface; the compositor thread then only
        // drives the CDG and overlay handoff.
        if (glSurface != null && viz.supportsDirectGl()) {
            glSurface.setElapsedSource(elapsedSupplier);
            glSurface.setVisualization(viz);
            glBgKind = SingerPictureLayer.Background.GL_DRAWN;
            // Timing holder only: the visualization draws in the surface, so there
            // are no frames to composite.
            startBackground(NO_FRAMES, elapsedSupplier, dimSupplier);
            return;
        }
        glBgKind = SingerPictureLayer.Background.FRAME;
        startBackground(new VisualizationSource(viz), elapsedSupplier, dimSupplier);
    }

    /**
     * Start music video playback behind the lyrics.
     *
     * @param videoFile     video file to play behind CDG lyrics
     * @param elapsedSupplier returns playback position in seconds
     * @param dimSupplier   returns [0,1] dim level
     */
    public void startMusicVideo(File videoFile,
                                 java.util.function.DoubleSupplier elapsedSupplier,
                                 java.util.function.DoubleSupplier dimSupplier) {
        stopMusicVideo(); // clean up any previous session

        if (videoFile == null || !videoFile.exists()) {
            System.out.println("[MusicVideo] No video file: " + videoFile);
            return;
        }

        final MusicVideoFrameSource src = new MusicVideoFrameSource();
        // An unreadable file leaves no background running, since stopMusicVideo already cleared
        // the last one.
        if (!src.open(videoFile)) return;
        glBgKind = SingerPictureLayer.Background.FRAME;
        startBackground(src, elapsedSupplier, dimSupplier);
    }

    /** Used by startVisualization: nothing to draw, only the timing anchor. */
    private static final BackgroundSource NO_FRAMES = new BackgroundSource() {
        @Override public BufferedImage frame(double e, int w, int h) { return null; }
        @Override public void close() {}
    };

    /**
     * Shared tail of the background startup: sets up the compositor, hands the background
     * to the GL picture layer when present, and starts the "Background-Composite" thread
     * that feeds GL (frames + overlay) or composites frames for the JavaFX canvas.
     */
    private void startBackground(BackgroundSource source,
                                 java.util.function.DoubleSupplier elapsedSupplier,
                                 java.util.function.DoubleSupplier dimSupplier) {
        this.mvFrameSource = source;
        this.mvCompositor = new CDGVideoCompositor();
        mvCompositor.setVideoDimLevel((float) dimSupplier.getAsDouble());
        mvCompositor.setTransparentColorIndex(cdgTransparentIndex);
        this.mvDimSupplier = dimSupplier;
        this.elapsedSecondsSupplier = elapsedSupplier;
        musicVideoActive = true;

        // Snapshot of the GL route for this session: the picture layer, the background
        // kind and, for a music video under GL, the timed frame source.
        final var glBg = glPicture;
        final var bgKind = glBgKind;
        final var timedMv = (glBg != null && source instanceof MusicVideoFrameSource) ? ((MusicVideoFrameSource) source) : null;
        if (glBg != null) {
            glBg.setBackground(bgKind, dimSupplier, () -> cdgTransparentIndex);
            if (timedMv != null) {
                // Background clock: the playback position in microseconds.
                glBg.setBackgroundClock(() -> {
                    java.util.function.DoubleSupplier es = elapsedSecondsSupplier;
                    // Example: 12.5 s gives 12,500,000 µs.
                    return es == null ? 0L : (long) (es.getAsDouble() * 1_000_000);
                });
            }
        }
        mvCompositeThread = new Thread(() -> {
            WritableImage reusableFxImg = null;
            BufferedImage glOverlayBuf = null; // cleared + repainted per frame, reallocated only on size change
            long nextFrame = System.currentTimeMillis();
            // Next time the GL overlay is repainted on the timed-video path
            long nextGlOverlay = 0L;
            // Exits when stopMusicVideo clears the flag or interrupts the thread. An interrupt
            // during sleep ends the loop through the catch below.
            while (musicVideoActive && !Thread.currentThread().isInterrupted()) {
                try {
                    if (elapsedSecondsSupplier != null && mvFrameSource != null && mvCompositor != null) {
                        java.util.function.DoubleSupplier ds = mvDimSupplier;
                        if (ds != null) mvCompositor.setVideoDimLevel((float) ds.getAsDouble());

                        double elapsed = elapsedSecondsSupplier.getAsDouble();
                        SourcePlayer pvs = pluginVisualSource;
                        boolean overlayPath = pluginVisualMode && pvs != null && pvs.hasVisual();
                        java.awt.Dimension ps = pluginPresentSize;

                        if (glBg != null) {
                            if (timedMv != null) {
                                // Offer up to 8 frames due within the next 120ms to the GL background
                                for (int i = 0; i < 8; i++) {
                                    MusicVideoFrameSource.Timed tf = timedMv.nextAhead(elapsed, 0.12);
                                    if (tf == null) break;
                                    glBg.offerBackgroundTimed(tf.img, tf.songUs, tf.resynced);
                                }
                                // Feed every 8ms; repaint the overlay only once per frame interval
                                long nowGl = System.currentTimeMillis();
                                // Timed video is fed every 8 ms, but the overlay or CDG handoff
                                // below is skipped until the next 33 ms slot.
                                if (nowGl < nextGlOverlay) {
                                    Thread.sleep(8);
                                    continue;
                                }
                                nextGlOverlay = nowGl + FRAME_INTERVAL_MS;
                            } else if (bgKind == SingerPictureLayer.Background.FRAME) {
                                // Still-driven background (untimed source).
                                Canvas c = glSurface.component();
                                // Request the frame at the canvas size, clamped to 300x216..1920x1080.
                                BufferedImage bf = mvFrameSource.frame(elapsed,
                                        Math.max(300, Math.min(1920, c.getWidth())),
                                        Math.max(216, Math.min(1080, c.getHeight())));
                                if (bf != null) glBg.offerBackgroundFrame(bf);
                            }
                            // Overlay: render at the plugin's adaptive render size, not the
                            // fixed 300x216 CDG buffer.
                            if (overlayPath) {
                                if (glOverlayBuf == null
                                        || glOverlayBuf.getWidth() != ps.width
                                        || glOverlayBuf.getHeight() != ps.height) {
                                    glOverlayBuf = new BufferedImage(ps.width, ps.height,
                                            BufferedImage.TYPE_INT_ARGB);
                                }
                                java.awt.Graphics2D og = glOverlayBuf.createGraphics();
                                try {
                                    // The buffer is reused, so it must be cleared to fully
                                    // transparent first; otherwise the last frame shows through.
                                    og.setComposite(java.awt.AlphaComposite.Clear);
                                    og.fillRect(0, 0, ps.width, ps.height);
                                    og.setComposite(java.awt.AlphaComposite.SrcOver);
                                    pvs.paint(og, ps.width, ps.height);
                                } catch (Throwable t) {
                                    System.err.println("[WARN] plugin paint: " + t);
                                } finally { og.dispose(); }
                                glBg.showOverlay(glOverlayBuf);
                            } else if (!pluginVisualMode && !videoMode) {
                                // Lyrics: hand the CDG buffer to the picture layer.
                                glBg.showCdg(externalLyrics);
                            }
                            if (timedMv != null) {
                                Thread.sleep(8);
                            } else {
                                // Pace at the frame interval
                                nextFrame += FRAME_INTERVAL_MS;
                                long nowGl = System.currentTimeMillis();
                                if (nextFrame > nowGl) {
                                    Thread.sleep(nextFrame - nowGl);
                                } else {
                                    nextFrame = nowGl;
                                }
                            }
                            // The GL route has already paced itself, so the software pacing below
                            // is skipped.
                            continue;
                        }

                        // Software compositor path: overlay composites at the plugin's render
                        // size, else CDG lyrics at its decode size over the decoded frame.
                        int ow = overlayPath ? ps.width : 300, oh = overlayPath ? ps.height : 216;
                        BufferedImage vFrame = mvFrameSource.frame(elapsed, ow, oh);
                        BufferedImage composited;
                        if (overlayPath) {
                            composited = mvCompositor.compositeOverlay(vFrame, ow, oh, pvs);
                        } else {
                            // Copies are taken under the lock so the decode thread cannot change
                            // pixels or colours mid-composite.
                            byte[] pxCopy, rCopy, gCopy, bCopy;
                            synchronized (cdgBufferLock) {
                                pxCopy = externalLyrics.getPixels().clone();
                                rCopy = externalLyrics.getColorReds().clone();
                                gCopy = externalLyrics.getColorGreens().clone();
                                bCopy = externalLyrics.getColorBlues().clone();
                            }
                            composited = mvCompositor.composite(vFrame, pxCopy, rCopy, gCopy, bCopy, 300, 216);
                        }

                        if (composited != null) {
                            // Live trap: the composite's sizes and a sample of it
                            if (CdgLiveTrap.enabled()) {
                                CdgLiveTrap.get().position(elapsed * 1000.0);
                                CdgLiveTrap.get().extents(composited.getWidth(), composited.getHeight(),
                                        ow, oh,
                                        fxMainPanel == null ? 0 : fxMainPanel.getWidth(),
                                        fxMainPanel == null ? 0 : fxMainPanel.getHeight());
                                CdgLiveTrap.get().sample(composited,
                                        overlayPath ? null : externalLyrics.getPixels(),
                                        cdgTransparentIndex);
                            }
                            reusableFxImg = toFxSameSize(composited, reusableFxImg);
                            // Published only by reference; the mirror timer picks it up on its
                            // next tick. The reused image may still be being filled when the FX
                            // thread reads it.
                            mvCompositedFrame = reusableFxImg;
                        }
                    }
                    // Pace at a fixed period (nextFrame += period); when far behind,
                    // reseed from now instead of accumulating debt.
                    nextFrame += FRAME_INTERVAL_MS;
                    long now = System.currentTimeMillis();
                    if (nextFrame > now) {
                        Thread.sleep(nextFrame - now);
                    } else {
                        // Example: when 200 ms late, the next frame is due 33 ms from now, not in
                        // a burst of six.
                        nextFrame = now; // heavily behind: don't accumulate debt, don't spin
                    }
                } catch (InterruptedException e) {
                    // Interrupt comes from stopMusicVideo: expected shutdown path.
                    break;
                } catch (Exception e) {
                    // Keep the display alive across transient decode / compositor errors.
                    try { Thread.sleep(100); } catch (InterruptedException e2) { break; }
                }
            }
        }, "Background-Composite");
        mvCompositeThread.setDaemon(true);
        mvCompositeThread.start();

        System.out.println("[Background] Compositing started: " + source.getClass().getSimpleName());
    }

    /** Stop the background compositor + frame source. Safe to call anytime. */
    public void stopMusicVideo() {
        musicVideoActive = false;
        if (glSurface != null) {
            glSurface.setVisualization(null);  // detach the GL-drawn visualization
            glSurface.setElapsedSource(null);  // and its clock
        }

        if (glPicture != null) {
            glPicture.clearBackground();
        }
        glBgKind = SingerPictureLayer.Background.NONE;
        mvCompositedFrame = null;
        elapsedSecondsSupplier = null;
        mvDimSupplier = null;
        if (mvCompositeThread != null) {
            mvCompositeThread.interrupt();
            try {
                // Give the compositor up to 1s to exit before the source is closed.
                mvCompositeThread.join(1000);
            } catch (InterruptedException ignored) {
                System.err.println("[WARN] Caught " + ignored.getMessage());
            }
            mvCompositeThread = null;
        }
        if (mvFrameSource != null) {
            mvFrameSource.close();
            mvFrameSource = null;
        }
        mvCompositor = null;
    }

    public boolean isMusicVideoActive() { return musicVideoActive; }

    /**
     * The active background source's elapsed seconds, read from its supplier.
     * Returns NaN when no background is live or the supplier throws; never throws.
     */
    public double backgroundElapsed() {
        java.util.function.DoubleSupplier s = elapsedSecondsSupplier;
        if (s == null || !musicVideoActive) return Double.NaN;
        try { return s.getAsDouble(); } catch (Throwable ignored) { return Double.NaN; }
    }

    public java.awt.Component getVideoPreviewPanel() {
        if (glPreview != null) return glPreview;
        if (fxPreviewPanel != null) return fxPreviewPanel;
        return videoMode ? videoPreview : internalLyrics;
    }

    /** Reset the window to 400x300, centred on the main frame. */
    public void resetPosition() {
        if (Main.f != null) {
            java.awt.Rectangle r = Main.f.getBounds();
            int w = 400, h = 300;
            external.setBounds(r.x + (r.width - w) / 2, r.y + (r.height - h) / 2, w, h);
            // While stepped aside the window stays hidden; it is shown when returnFromOwnDisplay
            // runs.
            if (steppedAside) {
                visibleBeforeStepAside = true;
            } else {
                external.setVisible(true);
            }
            savePreferences();
        }
    }

    // ---- Stepping aside for a source's own display: the window is hidden, never closed.
    private volatile boolean steppedAside = false;
    private boolean visibleBeforeStepAside = false;

    /**
     * Hide the projector window so a source's own display can take the screen.
     * Hides, never closes. No-op if already aside.
     */
    public void stepAsideForOwnDisplay() {
        // Runs on the EDT; the flag makes repeated calls no-ops.
        javax.swing.SwingUtilities.invokeLater(() -> {
            if (steppedAside) return;
            steppedAside = true;
            visibleBeforeStepAside = external.isVisible();
            if (visibleBeforeStepAside) external.setVisible(false);
            System.err.println("[CDG] projector window stepped aside for a source's own display (was visible: "
                    + visibleBeforeStepAside + ")");
        });
    }

    /**
     * Undo stepAsideForOwnDisplay: show the window again if it was visible before,
     * without requesting focus.
     */
    public void returnFromOwnDisplay() {
        javax.swing.SwingUtilities.invokeLater(() -> {
            if (!steppedAside) return;
            steppedAside = false;
            if (visibleBeforeStepAside) {
                boolean ask = external.isAutoRequestFocus();
                // Focus stealing is turned off only for this show, then the previous setting is
                // restored.
                external.setAutoRequestFocus(false);
                external.setVisible(true);
                external.setAutoRequestFocus(ask);
            }
            System.err.println("[CDG] projector window back ("
                    + (visibleBeforeStepAside ? "shown" : "was hidden, left hidden") + ")");
        });
    }

    /** Whether the window is currently stepped aside. */
    public boolean isSteppedAside() { return steppedAside; }

    /**
     * The committed sizes of the window, its canvases and the plugin render size,
     * for a measurement harness. Reported as-is.
     */
    public String sizesForHarness() {
        StringBuilder b = new StringBuilder();
        b.append("window ").append(external.getWidth()).append('x').append(external.getHeight());
        if (fxMainPanel != null) b.append(", fxMain ").append(fxMainPanel.getWidth())
                .append('x').append(fxMainPanel.getHeight());
        if (externalLyrics != null) b.append(", externalLyrics ").append(externalLyrics.getWidth())
                .append('x').append(externalLyrics.getHeight());
        if (internalLyrics != null) b.append(", internalLyrics ").append(internalLyrics.getWidth())
                .append('x').append(internalLyrics.getHeight());
        b.append(", pluginPresent ").append(pluginPresentSize.width).append('x').append(pluginPresentSize.height);
        return b.toString();
    }

    /**
     * Seek CDG playback to targetMs: silently replays the packets up to that position
     * into externalLyrics, then shows the result with one full repaint. Does NOT start
     * CDG-Sync; call {@link #setSeekMode(boolean)} for that.
     */
    public void seekCdgToMs(long targetMs) {
        if (cdgDataChunksArray == null) return;
        int targetRow = (int) (targetMs / MS_PER_PACKET);
        targetRow = Math.max(0, Math.min(targetRow, cdgDataChunksArray.length - 1));
        // Silent and deferred mode avoid one repaint and one raster pass per replayed packet.
        externalLyrics.setSilentMode(true);
        externalLyrics.setDeferRaster(true);
        try {
            java.util.Arrays.fill(externalLyrics.getPixels(), (byte) 0);
            for (int i = 0; i < 16; i++) colormap[i] = Color.BLACK;
            currentRowFromCDG = 0;
            while (currentRowFromCDG < targetRow && currentRowFromCDG < cdgDataChunksArray.length) {
                playCdgInstruction();
                currentRowFromCDG++;
            }
        } finally {
            // Done replaying: flush the raster once and reveal the full buffer.
            seekPending = true;
            externalLyrics.setDeferRaster(false);
            externalLyrics.flushRaster();
            externalLyrics.setSilentMode(false);
            externalLyrics.setForceDrawFullImage(true);   // always paint the full buffer after the big replay
            externalLyrics.repaint();
        }
    }

    /**
     * Enable / disable seek-mode. On enable: stops the CDG-Sync thread and
     * blanks the buffer. On disable: clears seekPending and restarts the sync
     * thread at the current audio position.
     */
    public void setSeekMode(boolean seeking) {
        this.seekMode = seeking;
        if (seeking) {
            stopCdgThread();
            java.util.Arrays.fill(externalLyrics.getPixels(), (byte) 0);
            externalLyrics.setForceDrawFullImage(true);
            externalLyrics.repaint();
        } else {
            seekPending = false;
            lastMP3PlaybackPosition = 0.0;
            startTimedPlay();  // anchor CDG-Sync at the new position
        }
    }

    public void savePreferences() {
        Properties prop = new Properties();

        // Bounds come from the window's own windowed or old fields, which are separate from this
        // class's unused fields with the same names.
        final int sx, sy, sw, sh;
        if (!external.windowedMode) {
            // Fullscreen: persist the windowed bounds, not the fullscreen ones.
            sx = external.oldPosX; sy = external.oldPosY;
            sw = external.oldWidth; sh = external.oldHeight;
        } else {
            sx = external.getX(); sy = external.getY();
            sw = external.getWidth(); sh = external.getHeight();
        }

        prop.setProperty("X", Integer.toString(sx));
        prop.setProperty("Y", Integer.toString(sy));
        prop.setProperty("W", Integer.toString(sw));
        prop.setProperty("H", Integer.toString(sh));
        prop.setProperty("FULLSCREEN", String.valueOf(!external.windowedMode));
        prop.setProperty("SHOW_COUNTDOWN", String.valueOf(showCountdown));
        prop.setProperty("SHOW_UPNEXT", String.valueOf(showUpNext));
        prop.setProperty("KEEP_ASPECT", String.valueOf(keepAspect));
        prop.setProperty("ALWAYS_ON_TOP", String.valueOf(external.isAlwaysOnTop()));
        prop.setProperty("CDG_OFFSET", Integer.toString(cdgOffset));

        try {
            java.io.File filePath = Main.appFile("data/config/gui");
            filePath.mkdirs();
            try (java.io.FileOutputStream _cdgWinOut = new java.io.FileOutputStream(new java.io.File(filePath, "CDGWindow.properties"))) {
                prop.store(_cdgWinOut, null);
            }
        } catch (java.io.IOException ex) {
            ex.printStackTrace();

        }
    }

    public void displayDecorations(boolean flag) {
    }

    /**
     * Missing keys fall back to 0,0,300x216. A size larger than the screen is replaced by a
     * centred half-screen window. A missing or unreadable file is logged and gives 0,0,300x216.
     */
    private void loadPreferences() throws NumberFormatException, java.awt.HeadlessException {
        externalLyrics.setForceDrawFullImage(false);
        hardwareAcceleratedFullScreenModeSupported = false;
        Properties prop;
        String s;
        prop = new Properties();

        try(java.io.FileInputStream _cdgWinIn = new java.io.FileInputStream(Main.appFileMigrating("data/config/gui/CDGWindow.properties"))) {

            prop.load(_cdgWinIn);

            if (!prop.isEmpty()) {
                int w = 0;
                int h = 0;
                int x = 0;
                int y = 0;
                boolean fullscreen = false;

                if ((s = prop.getProperty("X")) != null) {
                    x = safeParseInt(s);
                } else {
                    x = 0;
                }

                if ((s = prop.getProperty("Y")) != null) {
                    y = safeParseInt(s);
                } else {
                    y = 0;
                }

                if ((s = prop.getProperty("W")) != null) {
                    w = safeParseInt(s);
                } else {
                    w = 300;
                }

                if ((s = prop.getProperty("H")) != null) {
                    h = safeParseInt(s);
                } else {
                    h = 216;
                }

                if ((s = prop.getProperty("FULLSCREEN")) != null) {
                    fullscreen = s.equalsIgnoreCase("true");
                } else {
                    fullscreen = false;
                }

                // Uses the primary screen size only, so a large window saved on a bigger second
                // monitor is shrunk here.
                Dimension screenSize = Toolkit.getDefaultToolkit()
                        .getScreenSize();
                if (w > screenSize.width || h > screenSize.height) {
                    w = (int) (screenSize.width * 0.5);
                    h = (int) (screenSize.height * 0.5);
                    x = (screenSize.width - w) / 2;
                    y = (screenSize.height - h) / 2;
                }

                // Clamp to the visible desktop region: after a resolution change a saved
                // position may no longer be reachable.
                Rectangle savedBounds = new Rectangle(x, y, w, h);
                Rectangle useBounds = WindowLayoutConfig.clampToVisibleDesktop(savedBounds);
                if (!useBounds.equals(savedBounds)) {
                    System.out.println("[CDG] Saved position unreachable " + savedBounds + " -> " + useBounds);
                    x = useBounds.x;
                    y = useBounds.y;
                    w = useBounds.width;
                    h = useBounds.height;
                }

                if (fullscreen) {
                    external.updateSizeAndPosition(x, y, w, h);
                    external.goToFullScreen();
                } else {
                    external.updateSizeAndPosition(x, y, w, h);
                }

                if ((s = prop.getProperty("SHOW_COUNTDOWN")) != null)
                    showCountdown = s.equalsIgnoreCase("true");
                if ((s = prop.getProperty("SHOW_UPNEXT")) != null)
                    showUpNext = s.equalsIgnoreCase("true");
                if ((s = prop.getProperty("KEEP_ASPECT")) != null)
                    keepAspect = s.equalsIgnoreCase("true");
                if ((s = prop.getProperty("ALWAYS_ON_TOP")) != null)
                    external.setAlwaysOnTop(s.equalsIgnoreCase("true"));
                if ((s = prop.getProperty("CDG_OFFSET")) != null)
                    cdgOffset = safeParseInt(s);

            }
        } catch (java.io.IOException ex) {
            ex.printStackTrace();
            external.updateSizeAndPosition(0, 0, 300, 216);
        } catch (NullPointerException npe) {
            npe.printStackTrace(System.err);
            JOptionPane.showMessageDialog(null,
                    "The CDGWindow.properties file is corrupt! Please delete it and restart the system.");
            // Exits the whole application after the dialog.
            System.exit(0);
        }
    }

    /**
     * Stops the CDG timed display thread so the player can continue as MP3-only.
     * Does NOT destroy any windows (safe to call at playback stop).
     */
    public void stopCdgOnly() {
        stopCdgThread();
    }

    public void setNbCdgInstructions(int nbCdgInstructions) {
        cdgBufferSize = nbCdgInstructions;
    }

    /** @return true if the file exists and was opened successfully */
    public boolean loadCdgFile(String mp3File) {
        boolean success = false;
        currentRowFromCDG = 0;
        // Example: 10 packets × 3.33 gives 33.
        delay = (int) (cdgBufferSize * 3.33);
        try {
            int length = mp3File.length();
            String cdgFileName = mp3File.substring(0, length - 4) + ".cdg";

            File f = new File(cdgFileName);

            if (f.exists()) {
                System.out.println("Opening cdg file : " + cdgFileName);
                FileIOProcessor cdg = new FileIOProcessor(cdgFileName);

                cdgDataChunksArray = cdg.getCdgDataChunksArray();
                cdgFileLoaded = true;
                success = true;
                analyseLoadedCdg(f);
            } else {
                System.out.println("Failure! NO CDG FILE LOADED!");
                cdgFileLoaded = false;
                success = false;
                clearLoadedCdg();
            }
        } catch (java.io.IOException ex) {
            ex.printStackTrace();
            cdgFileLoaded = false;
            success = false;
            clearLoadedCdg();
        }
        // Apply the colour tables and the first screen clear before playback starts.
        if (success) initCDGPlayback();
        return success;
    }

    /**
     * Per-load CDG flag discovery. Unreadable file or a decode throw leaves the safe
     * defaults (draw everything, background 0).
     */
    private void analyseLoadedCdg(File f) {
        // New song: drop the lyric surface of the previous one before deciding the
        // current one, so we never keep showing track N-1's lyrics across a switch.
        releaseLyricSurface();
        cdgRoles = null;
        cdgTransparentIndex = 0;
        cdgChannel0Only = false;
        cdgRejectedTiles = 0;
        cdgTrans28Reported = false;
        try {
            long t0 = System.nanoTime();
            byte[] raw = java.nio.file.Files.readAllBytes(f.toPath());
            FensaLix.CDG.Analysis.CdgAnalysis.Result r =
                    FensaLix.CDG.Analysis.CdgAnalysis.analyse(
                            raw, FensaLix.CDG.Analysis.CdgAnalysis.Mode.VOTE);
            cdgRoles = r.roles;
            // A negative background means none was found, and 0 stays.
            if (r.roles.background >= 0) cdgTransparentIndex = r.roles.background;
            // Live trap: publish the song name for its artifacts
            if (CdgLiveTrap.enabled() && f != null) CdgLiveTrap.get().song(f.getName());
            cdgChannel0Only = r.stats.channelFilterSafe;
            // Keep the video compositor aligned with the chosen transparent index
            CDGVideoCompositor c = mvCompositor;
            if (c != null) c.setTransparentColorIndex(cdgTransparentIndex);
            if (cdgTransparentIndex != 0) {
                // Refill both buffers with the chosen background index so untouched
                // pixels count as transparent.
                synchronized (cdgBufferLock) {
                    java.util.Arrays.fill(externalLyrics.getPixels(), (byte) cdgTransparentIndex);
                    java.util.Arrays.fill(internalLyrics.getPixels(), (byte) cdgTransparentIndex);
                }
                externalLyrics.pixelsChanged();
                internalLyrics.pixelsChanged();
            }
            long ms = (System.nanoTime() - t0) / 1_000_000;
            offerToLyricPlugin(f, f.getPath());
            System.out.println("[CDG] " + f.getName() + " " + r.roles + " transparentIndex="
                    + cdgTransparentIndex + (cdgChannel0Only ? " channel0Only" : "")
                    + (r.stats.scrolling ? " scrolling(" + r.stats.scrollPackets + ")" : "")
                    + (r.stats.badRowTiles + r.stats.badColTiles > 0
                        ? " outOfRangeTiles(row=" + r.stats.badRowTiles + ",col=" + r.stats.badColTiles + ")" : "")
                    + " analysed in " + ms + "ms");
        } catch (Throwable t) {
            System.err.println("[CDG] analysis failed for " + f.getName()
                    + ", keeping transparentIndex=0: " + t);
        }
    }

    /** Time the lyric plugin's open() may take before the song stays on the classic render. */
    private static final long ANALYSIS_BUDGET_MS = 1000;

    /**
     * Offer the file just loaded to the registered CdgLyricPlugin. A returned surface
     * takes over rendering via continuous-visual mode; no plugin, a declined file, a
     * failure or an open() exceeding {@link #ANALYSIS_BUDGET_MS} leaves the classic CDG
     * render in charge. open() runs on a daemon worker so a hung plugin cannot block.
     */
    private void offerToLyricPlugin(File cdgFile, String audioPath) {
        com.cyvatix.plugin.CdgLyricPlugin plugin =
                CdgLyricPluginRegistry.get();
        if (plugin == null) {
            System.out.println("[CDG] no lyric plugin registered - legacy path "
                    + "(is CDG Enhancement ticked in Manage Plugins? it ships switched off;"
                    + " is plugins/cdg-enhance-plugin.jar built? run: gradlew compilePlugins)");
            return;
        }
        try {
            byte[] raw = java.nio.file.Files.readAllBytes(cdgFile.toPath());
            // Song position for the plugin: the audio position plus cdgOffset, in ms.
            java.util.function.DoubleSupplier clock =
                    () -> {
                        try {
                            // player.getCurrentTime is used as milliseconds here, like the CDG row
                            // mapping. A missing player reads as 0.
                            return player.getCurrentTime() + cdgOffset;
                        } catch (Throwable ignored) {
                            return 0.0;
                        }
                    };
            com.cyvatix.plugin.CdgLyricPlugin.Song song =
                    new com.cyvatix.plugin.CdgLyricPlugin.Song() {
                        public byte[] cdgBytes() { return raw; }

                        public String audioPath() { return audioPath; }

                        public java.util.function.DoubleSupplier positionMs() {
                            return clock;
                        }
                    };
            java.util.concurrent.ExecutorService ex =
                    java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                        Thread t = new Thread(r, "CDG-Analysis");
                        t.setDaemon(true);
                        return t;
                    });
            java.util.concurrent.Future<com.cyvatix.plugin.CdgLyricPlugin.Surface> fut = ex.submit(() -> plugin.open(song));
            // shutdown lets the single worker thread end once open() returns.
            ex.shutdown();
            com.cyvatix.plugin.CdgLyricPlugin.Surface surface;
            try {
                surface = fut.get(ANALYSIS_BUDGET_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
            } catch (java.util.concurrent.TimeoutException te) {
                System.err.println("[CDG] lyric analysis exceeded " + ANALYSIS_BUDGET_MS
                        + "ms for " + cdgFile.getName() + "; staying on the legacy path");
                return; // the abandoned worker is a daemon
            }
            if (surface == null) {
                System.out.println("[CDG] lyric plugin declined " + cdgFile.getName()
                        + " - legacy path (see the plugin's log line for the reason)");
                return;
            }
            lyricSurface = surface;
            // The surface paints each cadence tick like the Digital Clock / Screensaver
            enterPluginVisualMode(new LyricSurfaceAdapter(surface));
            System.out.println("[CDG] lyric plugin took the surface for " + cdgFile.getName());
        } catch (Throwable t) {
            System.err.println("[CDG] lyric plugin declined " + cdgFile.getName() + ": " + t);
        }
    }

    /** Adapt a CdgLyricPlugin.Surface to the SourcePlayer shape */
    private static final class LyricSurfaceAdapter implements com.cyvatix.plugin.SourcePlayer {
        private final com.cyvatix.plugin.CdgLyricPlugin.Surface s;

        LyricSurfaceAdapter(com.cyvatix.plugin.CdgLyricPlugin.Surface s) {
            this.s = s;
        }

        public void paint(java.awt.Graphics2D g, int w, int h) {
            s.paint(g, w, h);
        }

        public boolean hasVisual() { return true; }

        public void play() {}     // the surface drives itself

        public void stop() {}

        public void pause() {}

        public void resume() {}

        public boolean isPlaying() { return false; }

        public boolean isPaused() { return false; }

        public void seekTo(double seconds) {} // clock is read at paint time via the supplier

        public double getCurrentTimeMs() { return 0; }

        public double getSongLengthSeconds() { return 0; }

        public void setVolume(int percent) {}

        public void setTranspose(int semitones) {}

        public void setTempoRatio(double ratio) {}

        public void setEndListener(Runnable onEnd) {}

        public void close() {
            try {
                s.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /** Drop any active lyric surface and clear per-song CDG state. */
    private void clearLoadedCdg() {
        releaseLyricSurface();
        cdgDataChunksArray = null;
        cdgRoles = null;
        cdgTransparentIndex = 0;
        cdgChannel0Only = false;
        cdgRejectedTiles = 0;
        cdgTrans28Reported = false;
    }

    /**
     * Cleared before closing, so a second call finds nothing left to close.
     */
    private void releaseLyricSurface() {
        com.cyvatix.plugin.CdgLyricPlugin.Surface s = lyricSurface;
        lyricSurface = null;
        if (s == null) return;
        // exitPluginVisualMode only drops the adapter; close the surface itself here.
        exitPluginVisualMode();
        try {
            s.close();
        } catch (Throwable ignored) {
        }
    }

    public int getCdgTransparentIndex() {
        return cdgTransparentIndex;
    }

    public FensaLix.CDG.Analysis.CdgAnalysis.Roles getCdgRoles() {
        return cdgRoles;
    }

    /**
     * Stops any previous thread first, so two decoders never advance currentRowFromCDG at once.
     * The loop polls the audio clock every 8 ms and decodes every due packet.
     */
    private void startTimedPlay() throws NumberFormatException {
        // (Re)start the CDG-Sync decode thread at the current playback position.
        // Used by setSeekMode(false) and notifySoundPlayerStateChange(PLAYING_FROM_START).
        stopCdgThread();
        lastMP3PlaybackPosition = 0.0;

        // Defer rasterising while the thread decodes; each decoded batch flushes once.
        externalLyrics.setSilentMode(true);
        externalLyrics.setDeferRaster(true);
        cdgRunning = true;
        cdgThread = new Thread(() -> {
            while (cdgRunning) {
                try {
                    DataChunkReader[] packets = cdgDataChunksArray;
                    // Skip CDG decode when no loaded file, user paused, end of resource,
                    // or seek in progress.
                    if (!pausedPlay && !EOF && !seekMode && packets != null) {
                        double posMs = player.getCurrentTime();
                        // A position of 0 or less, meaning not started or unknown, decodes
                        // nothing.
                        if (posMs > 0) {
                            // Compute the target row from audio time and decode the
                            // packets up to it straight into the ImagePanel.
                            int targetRow = (int) ((posMs + (double) cdgOffset) / MS_PER_PACKET);
                            if (targetRow > packets.length) targetRow = packets.length;
                            final int startRow = currentRowFromCDG;
                            while (cdgRunning && currentRowFromCDG < targetRow) {
                                playCdgInstruction();
                                currentRowFromCDG++;
                            }
                            // One raster pass per batch.
                            if (currentRowFromCDG > startRow) {
                                externalLyrics.flushRaster();
                            }
                            // Debug overlay (KaraokeConfigPane.SHOW_CDG_DEBUG): shows the
                            // CDG-vs-audio drift on rows that are multiples of 30 (~100ms).
                            if (KaraokeConfigPane.SHOW_CDG_DEBUG && (currentRowFromCDG % 30 == 0)) {
                                // Positive means the decode is ahead of the audio; the label turns
                                // green within ±50 ms.
                                final int errMs = (int) ((currentRowFromCDG * MS_PER_PACKET) - (posMs + (double) cdgOffset));
                                SwingUtilities.invokeLater(() -> {
                                    syncLabel.setVisible(true);
                                    syncLabel.setForeground(Math.abs(errMs) < 50 ? Color.green : Color.yellow);
                                    syncLabel.setText("ERR=" + errMs + "ms");
                                });
                            }
                        }
                    }
                    // Poll every 8ms; each pass catches up on all due packets.
                    Thread.sleep(8);
                } catch (InterruptedException ie) {
                    break;
                } catch (Exception ex) {
                    // An unexpected error backs off 20 ms and keeps looping.
                    try { Thread.sleep(20); } catch (InterruptedException ie) { break; }
                }
            }
        }, "CDG-Sync");
        cdgThread.setDaemon(true);
        cdgThread.start();
    }

    private void stopCdgThread() {
        // Cleared before the interrupt so the loop also exits at its next check. The join waits at
        // most 500 ms.
        cdgRunning = false;
        Thread t = cdgThread;
        if (t != null) {
            t.interrupt();
            try { t.join(500); } catch (InterruptedException ignored) { }
            cdgThread = null;
        }
        // Release any deferred-raster state.
        externalLyrics.setDeferRaster(false);
    }

    /**
     * Applies the packet at currentRowFromCDG to the pixel buffer and palettes, without advancing
     * the row. Callers increment the row.
     */
    public void playCdgInstruction() {
        DataChunkReader[] packets = cdgDataChunksArray;
        if (packets == null) return;
        synchronized (cdgBufferLock) {
        boolean ret = false;

        // End of data: stop the sync loop and report rejected tiles.
        if (packets.length <= currentRowFromCDG) {
            cdgRunning = false;
            cdgFileLoaded = false;
            if (cdgRejectedTiles > 0) {
                System.out.println("[CDG] rejected " + cdgRejectedTiles
                    + " tile packets this song (out of range, or non-zero channel)");
                cdgRejectedTiles = 0;
            }
            return;
        }

        // 0x09 is the CD+G command code; packets with other codes are ignored.
        if (packets[currentRowFromCDG].getCdgCommand() == 0x09) {

            if (packets[currentRowFromCDG].getCdgInstruction() == DataChunkReader.CDG_LOAD_COL_TABLE_LOW) {
                // Palette entries 0-7 come from the low table and 8-15 from the high table.
                ColorTable.setColormap(packets[currentRowFromCDG].getCdgData(),
                        0, colormap);
                externalLyrics.setColormapLow(colormap);
                internalLyrics.setColormapLow(colormap);
            } else if (packets[currentRowFromCDG].getCdgInstruction() == DataChunkReader.CDG_LOAD_COL_TABLE_HIGH) {
                ColorTable.setColormap(packets[currentRowFromCDG].getCdgData(),
                        8, colormap);
                externalLyrics.setColormapHigh(colormap);
                internalLyrics.setColormapHigh(colormap);
            } else if (packets[currentRowFromCDG].getCdgInstruction() == DataChunkReader.CDG_TILE_NORMAL) {
                damagedRectangle = TileBlock.drawTile(
                        packets[currentRowFromCDG].getCdgData(),
                        externalLyrics.getPixels(), false, cdgChannel0Only);
                // A null rectangle means TileBlock refused the tile (out of range, or filtered by
                // channel); it is only counted.
                if (damagedRectangle != null) externalLyrics.pixelsChanged(damagedRectangle);
                else cdgRejectedTiles++;
            } else if (packets[currentRowFromCDG].getCdgInstruction() == DataChunkReader.CDG_TILE_XOR) {
                damagedRectangle = TileBlock.drawTile(
                        packets[currentRowFromCDG].getCdgData(),
                        externalLyrics.getPixels(), true, cdgChannel0Only);
                if (damagedRectangle != null) externalLyrics.pixelsChanged(damagedRectangle);
                else cdgRejectedTiles++;
            } else if (packets[currentRowFromCDG].getCdgInstruction() == DataChunkReader.CDG_MEMORY_PRESET) {
                if (MemoryPreset.clearScreen(packets[currentRowFromCDG]
                        .getCdgData(), externalLyrics.getPixels())) externalLyrics.pixelsChanged();
            } else if (packets[currentRowFromCDG].getCdgInstruction() == DataChunkReader.CDG_BORDER_PRESET) {
                BorderPreset.drawBorder(packets[currentRowFromCDG].getCdgData(),
                        externalLyrics.getPixels());
                externalLyrics.pixelsChanged();
            } else if (packets[currentRowFromCDG].getCdgInstruction() == DataChunkReader.CDG_SCROLL_COPY) {

                // Save pixels so a malformed scroll doesn't propagate into
                // every subsequent scroll.
                externalLyrics.savePixels();
                ret = ScrollCopy.scroll(packets[currentRowFromCDG].getCdgData(),
                        externalLyrics.getPixels());
                externalLyrics.pixelsChanged();

                if (ret == false) {
                    // Bogus scroll detected, roll back.
                    externalLyrics.restorePixels();
                }

            } else if (packets[currentRowFromCDG].getCdgInstruction() == DataChunkReader.CDG_SCROLL_PRESET) {
                // Same screen-level scroll as SCROLL_COPY, but the vacated strip is
                // filled with the preset colour instead of wrapping around.
                externalLyrics.savePixels();
                ret = ScrollPreset.scroll(packets[currentRowFromCDG].getCdgData(),
                        externalLyrics.getPixels());
                externalLyrics.pixelsChanged();

                if (ret == false) {
                    // Bogus scroll detected, roll back.
                    externalLyrics.restorePixels();
                }
            } else if (packets[currentRowFromCDG].getCdgInstruction() == DataChunkReader.CDG_DEF_TRANS_COLOR) {
                // Cross-check only: Define Transparent Color declares an index
                // (packet byte 0, bits 0-3); the vote's choice is kept, a
                // disagreement is printed once per song.
                int declared = packets[currentRowFromCDG].getCdgData()[0] & 0x0F;
                if (declared != cdgTransparentIndex && !cdgTrans28Reported) {
                    cdgTrans28Reported = true;
                    System.out.println("[CDG] instruction 28 declares index " + declared
                        + " but the vote chose " + cdgTransparentIndex + "; keeping the vote");
                }
            }
        }
        } // end synchronized (cdgBufferLock)
    }

    /**
     * Apply the first low and high colour tables and the first screen clear of the
     * loaded file to the pixel buffer before the song starts.
     */
    public void initCDGPlayback() {
        for (int i = 0; i < cdgDataChunksArray.length; i++) {
            if (cdgDataChunksArray[i].getCdgInstruction() == DataChunkReader.CDG_LOAD_COL_TABLE_LOW) {
                ColorTable.setColormap(cdgDataChunksArray[i].getCdgData(), 0, colormap);
                externalLyrics.setColormapLow(colormap);
                break;
            }
        }
        for (int i = 0; i < cdgDataChunksArray.length; i++) {
            if (cdgDataChunksArray[i].getCdgInstruction() == DataChunkReader.CDG_LOAD_COL_TABLE_HIGH) {
                ColorTable.setColormap(cdgDataChunksArray[i].getCdgData(), 8, colormap);
                externalLyrics.setColormapHigh(colormap);
                break;
            }
        }
        // One-time full-screen clear using the first MEMORY_PRESET instruction.
        for (int i = 0; i < cdgDataChunksArray.length; i++) {
            if (cdgDataChunksArray[i].getCdgInstruction() == DataChunkReader.CDG_MEMORY_PRESET) {
                if (MemoryPreset.clearScreen(cdgDataChunksArray[i].getCdgData(), externalLyrics.getPixels())) {
                    externalLyrics.pixelsChanged();
                }
                break;
            }
        }
    }

    public static void chooseBestDisplayMode(GraphicsDevice device) {
        DisplayMode best = getBestDisplayMode(device);
        if (best != null) {
            device.setDisplayMode(best);
        }
    }

    /**
     * Returns the first preferred mode, in array order, whose size and depth the device lists;
     * refresh rate is ignored.
     */
    private static DisplayMode getBestDisplayMode(GraphicsDevice device) {
        for (int x = 0; x < BEST_DISPLAY_MODES.length; x++) {
            DisplayMode[] modes = device.getDisplayModes();
            for (int i = 0; i < modes.length; i++) {
                if (modes[i].getWidth() == BEST_DISPLAY_MODES[x].getWidth()
                        && modes[i].getHeight() == BEST_DISPLAY_MODES[x].getHeight()
                        && modes[i].getBitDepth() == BEST_DISPLAY_MODES[x].getBitDepth()) {
                    return BEST_DISPLAY_MODES[x];
                }
            }
        }
        return null;
    }

    private void switchFullScreenWindowedMode() {
        if (windowedMode && isResisable) {
            System.out.println("Go TO FULL SCREEN");
        }
    }

    /**
     * Keep the JavaFX views sized to their Swing panel: on every non-empty resize,
     * unbind the fit properties, set them to the panel size and resize the scene root.
     */
    private void installSizeGuard(JFXPanel panel,
                                   javafx.scene.image.ImageView cdgView,
                                   javafx.scene.media.MediaView videoView,
                                   javafx.scene.Scene scene) {
        if (panel == null) return;
        panel.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentResized(java.awt.event.ComponentEvent e) {
                double w = panel.getWidth();
                double h = panel.getHeight();
                // Zero sizes occur during layout transitions; applying them would collapse the
                // views.
                if (w <= 0 || h <= 0) return; // mid-transition, wait for next call
                javafx.application.Platform.runLater(() -> {
                    try {
                        if (cdgView != null) {
                            if (cdgView.fitWidthProperty().isBound()) {
                                cdgView.fitWidthProperty().unbind();
                            }
                            if (cdgView.fitHeightProperty().isBound()) {
                                cdgView.fitHeightProperty().unbind();
                            }
                            cdgView.setFitWidth(w);
                            cdgView.setFitHeight(h);
                        }
                        if (videoView != null) {
                            if (videoView.fitWidthProperty().isBound()) {
                                videoView.fitWidthProperty().unbind();
                            }
                            if (videoView.fitHeightProperty().isBound()) {
                                videoView.fitHeightProperty().unbind();
                            }
                            videoView.setFitWidth(w);
                            videoView.setFitHeight(h);
                        }
                        if (scene != null && scene.getRoot() != null) {
                            scene.getRoot().resize(w, h);
                        }
                    } catch (Exception ignored) {
                        System.err.println("[WARN] size guard: " + ignored.getMessage());
                    }
                });
            }
        });
    }

    // Audio position plus cdgOffset in ms, 0 when the player is unavailable.
    private double currentPositionMs() {
        try {
            return player.getCurrentTime() + cdgOffset;
        } catch (Throwable t) {
            return 0.0;
        }
    }

    /* ------------------------------------------------------------------ */
    /*  Singer GL display ([SingerGL]) - construction + plumbing            */
    /* ------------------------------------------------------------------ */

    /** True when the GL flag "qup.singer.gl" is enabled and a JavaCV video system is selected
     *  in {@link OutputConfigPane}. */
    static boolean singerGlRequested() {
        if (!GlPlatform.awtGlEnabled("qup.singer.gl")) return false;
        String vs = OutputConfigPane.VIDEO_SYSTEM;
        return vs != null && vs.contains("JavaCV");
    }

    /** Build the GL presenter, its picture + overlay layers and the preview panel. Any failure
     *  here leaves the JavaFX canvas in charge. */
    private void buildGlSurface() {
        try {
            glPicture = new SingerPictureLayer();
            // Pacing, qup.singer.vsync:
            //   monitor (default) - presents paced to the window's monitor refresh (WinVblankPacer)
            //   swap / true       - swap interval vsync
            //   anything else     - timer
            String vsEnv = System.getProperty("qup.singer.vsync", "monitor");
            boolean swapVsync = "swap".equalsIgnoreCase(vsEnv) || "true".equalsIgnoreCase(vsEnv);
            // The constructor's arguments 320, 180 and 66L are passed through to GlSurface without
            // their meaning being shown here.
            glSurface = new GlSurface("Singer-GL", "[SingerGL]", swapVsync, false, 320, 180, 66L);
            glSurface.setIdle(GlSurface.Idle.BLACK);
            if ("monitor".equalsIgnoreCase(vsEnv)) {
                // The pacer is set only for "monitor"; "swap" relies on swap interval and anything
                // else on the timer.
                glSurface.setPresentPacer(new WinVblankPacer(glSurface.component()));
            }
            try {
                int hz = external.getGraphicsConfiguration().getDevice()
                        .getDisplayMode().getRefreshRate();
                glSurface.setFallbackRefreshHz(hz);
            } catch (Throwable ignored) { /* no device when headless */ }
            glSurface.addLayer(glPicture);
            glOverlay = new SingerOverlayLayer();
            glSurface.addLayer(glOverlay);
            glPreview = new SingerPreviewPanel(glSurface);
            // The preview is fed from the frame after the picture layer (layer 0) was drawn.
            glSurface.setPreviewAfterLayer(0);
            glSurface.setPreviewConsumer(glPreview::show);

            Canvas canvas = glSurface.component();
            canvas.setBackground(Color.BLACK);
            canvas.setMinimumSize(new Dimension(1, 1));
            canvas.setPreferredSize(new Dimension(600, 432)); // 25:18
            // A lightweight popup would be drawn beneath the heavyweight canvas.
            cdgPopup.setLightWeightPopupEnabled(false); // heavyweight popup so it shows over the GL canvas
            canvas.addMouseListener(new java.awt.event.MouseAdapter() {
                private void maybe(java.awt.event.MouseEvent e) {
                    if (e.isPopupTrigger()) cdgPopup.show(e.getComponent(), e.getX(), e.getY());
                }
                @Override public void mousePressed(java.awt.event.MouseEvent e) { maybe(e); }
                @Override public void mouseReleased(java.awt.event.MouseEvent e) { maybe(e); }
            });
            // Track canvas resizes into the overlay sprites; a no-op outside the overlay path.
            canvas.addComponentListener(new java.awt.event.ComponentAdapter() {
                @Override public void componentResized(java.awt.event.ComponentEvent e) {
                    if (glOverlayMode) updateGlOverlayGeometry();
                }
            });
            installTrapHotkey(external.getRootPane());
            glSurface.start();
            String pacing = "monitor".equalsIgnoreCase(vsEnv) ? "the window's monitor refresh"
                    : glSurface.vsyncRequested() ? "swap interval" : "timer";
            System.out.println("[CDGPlaybackWindow] singer display presents through GL (Singer-GL, pacing: "
                    + pacing + ")");
        } catch (Throwable t) {
            System.err.println("[CDGPlaybackWindow] GL surface unavailable, keeping JavaFX: " + t);
            // Every GL field goes back to null, so all paths take the JavaFX branches.
            glSurface = null;
            glPicture = null;
            glOverlay = null;
        }
    }

    /** Sink for a JavaCV video producer while GL presents: frames go to the GL picture layer,
     *  timed by the video's own clock. Null when no GL surface is live or no video is given. */
    public JavaCVVideoWindow.FrameSink glVideoSink(JavaCVVideoWindow video) {
        SingerPictureLayer glp = glPicture;
        if (glp == null || video == null) return null;
        // Registers the clock on the picture layer as a side effect, before the sink is returned.
        glp.setVideoClock(video::videoClockMicros);
        return new JavaCVVideoWindow.FrameSink() {
            @Override public void offer(java.awt.image.BufferedImage img, long ptsUs) {
                glp.offerVideo(img, ptsUs);
            }
            @Override public void flush() { glp.flushVideo(); }
            @Override public long lookaheadUs() { return glp.videoLookaheadUs(); }
        };
    }

    /** Test access. */
    public GlSurface glSurfaceForTest() { return glSurface; }

    /** Test access: a screenshot of the GL surface (waits up to 3s), or null. */
    public BufferedImage glShotForTest(File target) {
        if (glSurface == null) return null;
        File f = glSurface.requestShot(target, 3000);
        try { return f == null ? null : javax.imageio.ImageIO.read(f); }
        catch (Exception e) { return null; }
    }

    /** Test access. */
    public SingerPictureLayer glPictureForTest() { return glPicture; }

    /** Test access. */
    public SingerOverlayLayer glOverlayForTest() { return glOverlay; }

    /** Test access. */
    public boolean glOverlayModeForTest() { return glOverlayMode; }

    /** Test access. */
    public SingerPreviewPanel glPreviewForTest() { return glPreview; }

    /**
     * Ctrl+Shift+D dumps the live CDG trap. Bound WHEN_IN_FOCUSED_WINDOW on the given
     * panel and reserved through {@code KeyRules}.
     */
    private void installTrapHotkey(javax.swing.JComponent panel) {
        if (panel == null) return;
        try {
            javax.swing.KeyStroke ks = javax.swing.KeyStroke.getKeyStroke(
                    java.awt.event.KeyEvent.VK_D,
                    java.awt.event.KeyEvent.CTRL_DOWN_MASK | java.awt.event.KeyEvent.SHIFT_DOWN_MASK);
            panel.getInputMap(javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW)
                    .put(ks, "qupTrapDump");
            DrabeRel.Hotkeys.KeyRules.reserve(ks, "The singer display",
                    "capture the CDG trap dump");
            panel.getActionMap().put("qupTrapDump", new javax.swing.AbstractAction() {
                @Override public void actionPerformed(java.awt.event.ActionEvent e) {
                    CdgLiveTrap.get().dumpNow();
                }
            });
        } catch (Throwable t) {
            // Best-effort dev tooling: a failure must never take the playback window with it
            System.err.println("[WARN] trap hotkey unavailable: " + t);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        //empty unneeded
    }

    public void notifySoundPlayerStateChange(int reason, int mixerNb) {
        if (reason == PLAYING_FROM_START) {
            EOF = false;
            // After a silent seek the canvas holds the seek-target frame; preserve
            // currentRowFromCDG so the CDG-Sync thread resumes from there instead of
            // snapping back to row 0. seekPending is set by seekCdgToMs().
            if (!seekPending) currentRowFromCDG = 0;
            seekPending = false;
            pausedPlay = false;
            //thread timed
            startTimedPlay();
        } else if (reason == RESUME_PLAYING_AFTER_PAUSE) {
            resume();
        } else if (reason == PAUSED) {
            pause();
        } else if (reason == STOPPED) {
            stopCdgOnly();
            currentRowFromCDG = 0;
            pausedPlay = false;
            externalLyrics.clearLyricsPanel();
        } else if (reason == END_OF_RESOURCE) {
            EOF = true;
            currentRowFromCDG = 0;
            // Stop the sync thread and clear the lyrics panel.
            stopCdgThread();
            if (externalLyrics != null) externalLyrics.clearLyricsPanel();
            cdgFileLoaded = false;
        } else if (reason == SKIP_TO_POSITION) {
            seeking = true;
            // The row is jumped without replaying, so the picture keeps its old state until later
            // packets redraw it. The offset is not added here.
            currentRowFromCDG = (int) (player.getCurrentTime() / MS_PER_PACKET);
            seeking = false;
        }
    }

    public void notifySoundPlayerStateChange(int reason) {
        notifySoundPlayerStateChange(reason, 0);
    }

    private void pause() {
        pausedPlay = true;
    }

    private void resume() {
        pausedPlay = false;
        // The sync loop polls the clock, so clearing the pause flag is enough to resume.
        lastMP3PlaybackPosition = 0.0;
    }

    public void setSoundPlayer(JavaSoundPlayer bp) {
        player = bp;
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseDragged(MouseEvent me) {
        int x = location.x - pressed.getX() + me.getX();
        int y = location.y - pressed.getY() + me.getY();
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    private class MyMouseAdapter extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent e) {
            if (!e.isMetaDown()) {
                point.x = e.getX();
                point.y = e.getY();
            }
        }
    }

    public void setScrollText(String text) {
        scrollText.setText(text);
    }

    public void setTimeLeftText(String text) {
        timeLeftLabel.setText(text);
    }

    /** Color-coded overload. Sets the timeLeftLabel foreground from secondsRemaining
     *  when ScrollerConfigPane.TIMER_USE_COUNTDOWN_COLORS is on, else uses the
     *  configured TIMER_COLOR. */
    public void setTimeLeftText(String text, int secondsRemaining) {
        timeLeftLabel.setText(text);
        boolean useCountdown = true;
        Color staticColor = Color.RED;
        try {
            useCountdown = ScrollerConfigPane.TIMER_USE_COUNTDOWN_COLORS;
            staticColor = ScrollerConfigPane.TIMER_COLOR;
        } catch (Throwable ignored) {}
        if (useCountdown) {
            // Thresholds: green >20s, amber 11-20s, red ≤10s.
            Color c;
            if (secondsRemaining > 20)       c = new Color(0x22, 0xc5, 0x5e);  // green
            else if (secondsRemaining > 10)  c = new Color(0xf5, 0x9e, 0x0b);  // amber
            else                              c = new Color(0xef, 0x44, 0x44);  // red
            timeLeftLabel.setForeground(c);
        } else {
            timeLeftLabel.setForeground(staticColor);
        }
    }

    /**
     * Any unparsable value becomes 0.
     */
    private int safeParseInt(String s) {
        int i = 0;
        try {
            i = Integer.parseInt(s);

        } catch (Exception e) {
            i = 0;
        }
        return i;
    }
}
