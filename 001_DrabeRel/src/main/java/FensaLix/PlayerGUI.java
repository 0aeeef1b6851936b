/*
 * Builds the player control panel and connects its widgets to playback: five transport buttons,
 * the pitch, tempo and CDG-offset step rows backed by sliders, the static volume slider, the
 * progress bar and the waveform. In karaoke mode the buttons and sliders drive a PlayerEngine and
 * a CDGPlaybackWindow. Play, skip and end-of-song pull the next SongFile from the registered
 * PlaylistEngine, and playSong notifies plugins, EQ and mic presets, then starts background
 * visuals and SmartCrossfade. In DJ mode neither object exists: transport goes to deck A through
 * DeckMixer and the two step rows set deck A and B tempo. A 200 ms Swing timer calls showPos to
 * refresh position, timer and OSC output. The static volumeBar must be assigned before
 * construction, and registerPlaylistEngine must be called before play or skip.
 */
package FensaLix;

import DrabeRel.Audio.MicPresetManager;
import DrabeRel.Config.ConfigPane;
import DrabeRel.Config.KaraokeConfigPane;
import DrabeRel.Config.NetworkConfigPane;
import DrabeRel.Dj.Deck;
import DrabeRel.Dj.DeckMixer;
import DrabeRel.Hotkeys.HotkeyToast;
import DrabeRel.Main;
import DrabeRel.MusicVideo.VisualizationSettings;
import DrabeRel.Playlist.PlaylistEngine;
import DrabeRel.Playlist.PlaylistEntry;
import DrabeRel.Playlist.SongFile;
import DrabeRel.Plugin.PluginLoader;
import DrabeRel.Plugin.SongSources;
import DrabeRel.RunMode;
import DrabeRel.Skin.SkinEngine;
import DrabeRel.Skin.SkinIds;
import DrabeRel.Skin.SkinKind;
import DrabeRel.Skin.SkinPart;
import DrabeRel.Skin.SkinState;
import DrabeRel.Skin.SkinTheme;
import DrabeRel.Utils.ImagePanel;
import DrabeRel.Utils.ScrollEntry;
import DrabeRel.Utils.SkinButton;

import FensaLix.CDG.Player.CDGPlaybackWindow;
import FensaLix.OSC.OSCSender;

import com.cyvatix.plugin.PlaybackEvent;
import com.cyvatix.plugin.VisualizationPlugin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleSupplier;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicSliderUI;

import net.miginfocom.swing.MigLayout;

public class PlayerGUI extends ImagePanel implements ActionListener, ChangeListener, Runnable {

static final int B_OPEN = 0;
static final int B_REWIND = 1;
static final int B_STOP = 2;
static final int B_PLAY = 3;
static final int B_PAUSE = 4;
static final int B_FASTFORWARD = 5;
static final int B_VOLDOWN = 6;
static final int B_VOLUP = 7;
static final int B_PITCHUP = 8;
static final int B_PITCHDOWN = 9;
static final int B_TEMPDOWN = 10;
static final int B_TEMPOUP = 11;

/**
 * Null in DJ mode; the karaoke paths that show lyrics, scroll text, time or background video go
 * through it.
 */
public CDGPlaybackWindow CDGDisplay1;
/**
 * Null in DJ mode; most handlers check it before use, and showPos stops the poll timer when it is
 * null.
 */
public PlayerEngine playerEngine;
/**
 * Stays null until registerPlaylistEngine supplies the playlist; getNextSong reads it without a
 * check.
 */
public PlaylistEngine pe = null;
public SmartCrossfade smartCrossfade = new SmartCrossfade();

private JPanel timePanel = new JPanel();
public JPanel controlPanel = new JPanel(new MigLayout("insets 0, gap 2"));
public ScrollingVFDLabel nowSingingVFD = new ScrollingVFDLabel();
public VFDTimerPanel vfdTimer = new VFDTimerPanel();
public JPanel pitchTempoPanel = new JPanel(new MigLayout("insets 1 2 1 2, gap 0"));
private JPanel volumePanel =  new JPanel(new MigLayout());
private JPanel progressPanel = new JPanel(new MigLayout());
private JPanel tempoPanel = new JPanel(new MigLayout());
private JPanel pitchPanel = new JPanel(new MigLayout());
private JPanel cdgOffsetPanel = new JPanel(new MigLayout());
private JLabel pitchLabel = new JLabel("<html><FONT COLOR=#4169E1>Pitch: 0</FONT></html>");
private JLabel tempoLabel = new JLabel("<html><FONT COLOR=#4169E1>Tempo: 0</FONT></html>");
/**
 * Static and shared; VolumeBarListener rewrites its text on every volume change made while an
 * engine exists.
 */
public static JLabel volumeLabel = new JLabel("<html><FONT COLOR=#4169E1>Volume: 65</FONT></html>");
private JLabel cdgOffsetLabel = new JLabel("<html><FONT COLOR=#4169E1>CDG Offset: 200</FONT></html>");

private JPanel addSongsHintPanel = new JPanel(new BorderLayout());
private JLabel addSongsHintLabel = new JLabel();

SkinButton prevButton = new SkinButton(SkinButton.Icon.PREV, 32, "Restart Track");
SkinButton stopButton = new SkinButton(SkinButton.Icon.STOP, 32, "Stop Playback");
SkinButton playButton = new SkinButton(SkinButton.Icon.PLAY, 32, "Start Playback");
SkinButton pauseButton = new SkinButton(SkinButton.Icon.PAUSE, 32, "Pause Playback");
SkinButton forwardButton = new SkinButton(SkinButton.Icon.NEXT, 32, "Skip Track");

// Step buttons for pitch/tempo; the tempoSlider/pitchSlider hold the values
// their change listeners read.
private final int[] PITCH_TEMPO_STEPS = {-5, -4, -3, -2, -1, 0, 1, 2, 3, 4, 5};
/**
 * Exclusive selection for row 0; in DJ mode these same buttons are the deck A tempo lamps that
 * lightRow sets or clears.
 */
private ButtonGroup pitchGroup = new ButtonGroup();
private ButtonGroup tempoGroup = new ButtonGroup();
// DJ-mode mirrors of the button groups (step % -> button) so the deck-owned
// tempo display drives a visible selected lamp, not just the slider value.
private final Map<Integer,JToggleButton> djStepA = new HashMap<>();
private final Map<Integer,JToggleButton> djStepB = new HashMap<>();
/**
 * The step buttons only reach -5..5, but loadSong and playSong may set any value in range;
 * selectStepButton then lights the nearest end button.
 */
JSlider pitchSlider = new JSlider(JSlider.HORIZONTAL, -12, 12, 0);
JSlider tempoSlider = new JSlider(JSlider.HORIZONTAL, -50, 100, 0);
/**
 * Range 0..300 holds only until loadSong and showPos replace the maximum with the song length.
 */
private ProgressBar progressBar = new ProgressBar(JSlider.HORIZONTAL, 0, 300, 0);
public WaveformPanel waveformPanel = new WaveformPanel();
public static JSlider volumeBar = null;
/**
 * Not placed on any panel here; the CDG step buttons write to it in 100 ms steps, covering
 * -500..500 of its -800..800 range.
 */
private JSlider cdgOffsetSlider = new JSlider(JSlider.HORIZONTAL, -800, 800, 200);
private ButtonGroup cdgOffsetGroup = new ButtonGroup();
private static final int[] CDG_OFFSET_STEPS = {-5,-4,-3,-2,-1,0,1,2,3,4,5};
/**
 * Milliseconds per CDG step button, so step +3 means a 300 ms offset and step -2 means -200 ms.
 */
private static final int CDG_STEP_MS = 100;

private float totalPitchDelta;
private float totalTempoDelta;
/**
 * Default offset in ms; the constructor replaces it with the value held by the CDG player when one
 * exists.
 */
private int cdgOffset = 200;

/**
 * At most one music-video poll runs; playSong stops it before starting a new song.
 */
private Timer mvPollTimer;
/**
 * Seconds the background clock reports -1 while waiting for the audio start time before it begins
 * counting anyway.
 */
private static final double MV_AUDIO_WAIT_LIMIT_SEC = 15.0;

Timer pollTimer = null;
/**
 * True until the first poll-timer tick, which applies the configured music volume and then clears
 * it.
 */
private boolean startup = true;

public PlayerGUI(Image image, int style) {
  super(image, style);

  // Read once; the button lambdas capture this value, so each row keeps the wiring chosen here.
  boolean dj = RunMode.isDj();
  // DJ Mode: no CDG playback window and no player engine.
  CDGDisplay1 = dj ? null : new CDGPlaybackWindow(false);
  playerEngine = dj ? null : new PlayerEngine(this, CDGDisplay1);

  setLayout(new MigLayout("insets 2, fill"));
  setBackground(SkinTheme.get().panelBg);

  setDoubleBuffered(false);

  // Only the pressed position moves the bar; see ProgressBarListener.
  progressBar.addMouseListener(new ProgressBarListener());

  prevButton.addActionListener(this);
  prevButton.setToolTipText("Restart Track");
  stopButton.addActionListener(this);
  stopButton.setToolTipText("Stop Playback");
  playButton.addActionListener(this);
  playButton.setToolTipText("Start Playback");
  pauseButton.addActionListener(this);
  forwardButton.addActionListener(this);

  // Both sliders already hold 0, so these setValue calls fire no change event and leave the engine
  // untouched; the listeners matter for later changes.
  pitchSlider.addChangeListener(this);
  pitchSlider.setValue(0);
  tempoSlider.addChangeListener(this);
  tempoSlider.setValue(0);

  // Pitch/tempo row: row0 = pitch (karaoke) OR Deck A tempo (DJ), row1 = tempo
  // OR Deck B tempo. Each button steps the matching slider (KJ) or deck (DJ).
  pitchTempoPanel.setBackground(SkinTheme.get().panelBg);
  JLabel pitchRowLabel = new JLabel(dj ? "Deck A" : "Pitch");
  JLabel tempoRowLabel = new JLabel(dj ? "Deck B" : "Tempo");
  SkinTheme skin = SkinTheme.get();
  pitchRowLabel.setForeground(skin.ptcLabelFg);
  tempoRowLabel.setForeground(skin.ptcLabelFg);
  pitchRowLabel.setFont(pitchRowLabel.getFont().deriveFont(Font.BOLD, 9f));
  tempoRowLabel.setFont(tempoRowLabel.getFont().deriveFont(Font.BOLD, 9f));
  // Labels right-align in col 0, next to the first button in col 1.
  pitchTempoPanel.add(pitchRowLabel, "cell 0 0, right");
  pitchTempoPanel.add(tempoRowLabel, "cell 0 1, right");
  // Each column makes one row-0 and one row-1 button for the same step. Column 0 holds the labels,
  // so step -5 goes to cell 1 and +5 to cell 11; positive labels get a "+", e.g. "+3", "0", "-2".
  for (int col = 0; col < PITCH_TEMPO_STEPS.length; col++) {
      final int step = PITCH_TEMPO_STEPS[col];
      String label = (step > 0 ? "+" : "") + step;
      JToggleButton pb = makeStepButton(label, step == 0);
      pitchGroup.add(pb);
      if (step == 0) pb.setSelected(true);
      // The maps fill only in DJ mode; in karaoke they stay empty and lightRow returns at once.
      if (dj) djStepA.put(step, pb);
      pb.addActionListener(ev -> {
          // In karaoke a click sets the slider, whose change listener forwards the value to the
          // engine; in DJ mode the deck is set directly.
          if (dj) djTempoStep(Deck.Id.A, step);   // karaoke Pitch ignored in DJ Mode
          else pitchSlider.setValue(step);
      });
      pb.setToolTipText(dj ? "Deck A tempo, " + label + "%" : null);
      pitchTempoPanel.add(pb, "cell " + (col + 1) + " 0, w 20!, h 18!");
      JToggleButton tb = makeStepButton(label, step == 0);
      tempoGroup.add(tb);
      if (step == 0) tb.setSelected(true);
      if (dj) djStepB.put(step, tb);
      tb.addActionListener(ev -> {
          if (dj) djTempoStep(Deck.Id.B, step);
          else tempoSlider.setValue(step);
      });
      tb.setToolTipText(dj ? "Deck B tempo, " + label + "%" : null);
      pitchTempoPanel.add(tb, "cell " + (col + 1) + " 1, w 20!, h 18!");
  }

  // CDG audio-offset row (row 2): karaoke only.
  boolean showCdgRow = !RunMode.isDj();
  JLabel cdgRowLabel = new JLabel("CDG");
  cdgRowLabel.setForeground(SkinTheme.get().ptcLabelFg);
  cdgRowLabel.setFont(cdgRowLabel.getFont().deriveFont(Font.BOLD, 9f));
  if (showCdgRow) pitchTempoPanel.add(cdgRowLabel, "cell 0 2, right");
  for (int col = 0; col < CDG_OFFSET_STEPS.length; col++) {
      final int step = CDG_OFFSET_STEPS[col];
      String label = (step > 0 ? "+" : "") + step;
      JToggleButton cb = makeStepButton(label, step == 0);
      cdgOffsetGroup.add(cb);
      if (step == 0) cb.setSelected(true);
      final int stepVal = step;
      // Writes the slider, the field and the CDG player together. After construction, setValue
      // also fires stateChanged, which stores the same value and saves preferences.
      cb.addActionListener(ev -> {
          int ms = stepVal * CDG_STEP_MS;
          cdgOffsetSlider.setValue(ms);
          cdgOffset = ms;
          if (playerEngine != null) {
              playerEngine.cdgp.cdgOffset = ms;
          }
      });
      if (showCdgRow) pitchTempoPanel.add(cb, "cell " + (col + 1) + " 2, w 20!, h 18!");
  }
  // Restore saved CDG offset into the hidden slider (listener persists changes)
  int savedOffset = (playerEngine != null && playerEngine.cdgp != null) ? playerEngine.cdgp.cdgOffset : cdgOffset;
  cdgOffset = savedOffset;
  cdgOffsetSlider.setValue(savedOffset);
  cdgOffsetLabel.setText("<html><FONT COLOR=#4169E1>CDG Offset: " + savedOffset + "</FONT></html>");
  if (playerEngine != null && playerEngine.cdgp != null) {
      playerEngine.cdgp.cdgOffset = savedOffset;
  }
  // Integer division truncates toward zero before the lamp is chosen: 200 lights +2, 250 lights
  // +2, -350 lights -3, and 900 gives 9, which clamps to +5.
  selectStepButton(cdgOffsetGroup, savedOffset / CDG_STEP_MS);
  // Attached only after the restore above, so loading the saved offset does not call
  // savePreferences.
  cdgOffsetSlider.addChangeListener(this);

  // volumeBar is static and starts as null; it must be created elsewhere before this constructor
  // runs.
  volumeBar.addChangeListener(new VolumeBarListener());
  volumeBar.setBackground(SkinTheme.get().panelBg);
  volumeBar.setForeground(SkinTheme.get().vfdOn);
  volumeBar.setPaintTicks(false);
  volumeBar.setToolTipText("Volume");

  controlPanel.add(prevButton);
  controlPanel.add(playButton);
  controlPanel.add(stopButton);
  controlPanel.add(pauseButton);
  controlPanel.add(forwardButton);
  controlPanel.setBackground(SkinTheme.get().panelBg);

  // Starts with no transport button highlighted.
  stopButton();

  // Bottom-right prompt shown when the library has no karaoke files
  addSongsHintLabel.setText(
      "<html><div style='text-align:right;'>"
      + "Add songs to library<br>"
      + "Drag karaoke files here or click blank space"
      + "</div></html>");
  addSongsHintLabel.setForeground(new Color(160, 160, 160));
  addSongsHintLabel.setFont(new Font("Dialog", Font.PLAIN, 11));
  addSongsHintPanel.setOpaque(false);
  addSongsHintPanel.add(addSongsHintLabel, BorderLayout.EAST);
  addSongsHintPanel.setVisible(false);

  // Runs on the Swing event thread every 200 ms; the first tick sets the volume, and every tick
  // calls showPos.
  pollTimer = new Timer(200, new MyTimerListener());
  pollTimer.start();

}

/** Set the text of the Add Songs to Library prompt (bottom-right). */
public void showAddSongsLibraryHint(String msg) {
    // Null or blank text falls back to the default two-line prompt.
    String display = msg;
    if (display == null || display.trim().length() == 0) {
        display = "Add songs to library\nDrag karaoke files here or click blank space";
    }
    // CRLF and lone CR become LF before splitting, so every line break style yields one <br> per
    // break.
    display = display.replace("\r\n", "\n").replace("\r", "\n");
    String[] lines = display.split("\n");
    StringBuilder sb = new StringBuilder("<html><div style='text-align:right;'>");
    for (int i = 0; i < lines.length; i++) {
        if (i > 0) sb.append("<br>");
        // "&" is escaped first so the entities added for "<" and ">" are not escaped a second
        // time; "A<B\nC" becomes "A&lt;B<br>C".
        sb.append(lines[i].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
    }
    sb.append("</div></html>");
    addSongsHintLabel.setText(sb.toString());
    // The inline prompt panel stays hidden; only its text is updated
    addSongsHintPanel.setVisible(false);
}

/** Hide the Add Songs prompt. */
public void hideAddSongsLibraryHint() {
    addSongsHintPanel.setVisible(false);
}

/** A +/- button step in DJ Mode drives that deck's tempo trim. */
private void djTempoStep(DrabeRel.Dj.Deck.Id id, int percent) {
    // The step value is passed as a percent unchanged, so +3 sets 3%. A missing mixer is ignored,
    // and any Throwable is logged so it never reaches the Swing event dispatch.
    try {
        DrabeRel.Dj.DeckMixer m = DrabeRel.Dj.DeckMixer.get();
        if (m == null) return;
        m.deck(id).setTempoPercent(percent);
    } catch (Throwable t) {
        System.err.println("[PlayerGUI] deck tempo step failed: " + t);
    }
}

/** Keep the row-0 / row-1 step-button lamps in sync with the live
    deck tempo %s (DJ Mode). */
public void syncDjStepLights(double pctA, double pctB) {
    lightRow(djStepA, pitchGroup, pctA);
    lightRow(djStepB, tempoGroup, pctB);
}

/**
 * Lights the button whose step lies within 0.05 of the live percent: 2.97 lights +3, while 2.5
 * matches none and clears the whole group. setSelected fires no action event, so syncing lamps
 * never calls djTempoStep back.
 */
private void lightRow(Map<Integer,JToggleButton> row, ButtonGroup group, double pct) {
    if (row.isEmpty()) return;
    JToggleButton want = null;
    for (Map.Entry<Integer,JToggleButton> e : row.entrySet()) {
        if (Math.abs(pct - e.getKey()) < 0.05) { want = e.getValue(); break; }
    }
    if (want == null) { group.clearSelection(); return; }
    if (!want.isSelected()) want.setSelected(true);
}

public void stateChanged (ChangeEvent evt) {

  Object source = evt.getSource();


  // Each branch needs an engine, so in DJ mode slider moves never reach karaoke playback.
  if(source == pitchSlider && playerEngine != null ) {
    totalPitchDelta = (float)pitchSlider.getValue();
    // The "+" sign appears only at 1 or above, and the value prints as a float: 3 shows "Pitch:
    // +3.0", -2 shows "Pitch: -2.0" and 0 shows "Pitch: 0.0".
    pitchLabel.setText("<html><FONT COLOR=#4169E1>Pitch: "+
        (totalPitchDelta >= 1f ? "+" : "") +
        totalPitchDelta + "</FONT></html>");
    playerEngine.setPitch(totalPitchDelta);
  }

  if(source == tempoSlider && playerEngine != null) {
    totalTempoDelta = (float)tempoSlider.getValue();
    tempoLabel.setText("<html><FONT COLOR=#4169E1>Tempo: "+
        (totalTempoDelta >= 1f ? "+" : "") +
        totalTempoDelta + "</FONT></html>");
    // The engine takes tempo as an int, while pitch above is passed as a float.
    playerEngine.setTempo((int)totalTempoDelta);
  }

  // Every change of the offset slider is written to the CDG player and saved to its preferences
  // straight away.
  if(source == cdgOffsetSlider && playerEngine != null && playerEngine.cdgp != null) {
    cdgOffset = cdgOffsetSlider.getValue();
    cdgOffsetLabel.setText("<html><FONT COLOR=#4169E1>CDG Offset: "+cdgOffset+"</FONT></html>");
    playerEngine.cdgp.cdgOffset = cdgOffset;
    playerEngine.cdgp.savePreferences();
  }

}

public void externalRequest(String request) {
  // Case-insensitive command names become synthetic events on the matching button, so remote
  // commands follow exactly the button logic. The names are distinct, so at most one branch runs;
  // an unknown name does nothing.
  if(request.equalsIgnoreCase("PLAY")) {
    actionPerformed( new ActionEvent(playButton, ActionEvent.ACTION_PERFORMED, "") );
  } if(request.equalsIgnoreCase("PAUSE")) {
    actionPerformed( new ActionEvent(pauseButton, ActionEvent.ACTION_PERFORMED, "") );
  } if(request.equalsIgnoreCase("STOP")) {
    actionPerformed( new ActionEvent(stopButton, ActionEvent.ACTION_PERFORMED, "") );
  } if(request.equalsIgnoreCase("SKIP")) {
    actionPerformed( new ActionEvent(forwardButton, ActionEvent.ACTION_PERFORMED, "") );
  } if(request.equalsIgnoreCase("RESTART")) {
    actionPerformed( new ActionEvent(prevButton, ActionEvent.ACTION_PERFORMED, "") );
  }
}

/**
 * Main action listener. Responds to buttons here.
 */
public void actionPerformed( ActionEvent evt ) {

  // Refreshes the display before acting; in DJ mode there is no engine, so this also stops the
  // poll timer.
  showPos();

  Object source = evt.getSource();

  // Transport buttons drive deck A in DJ Mode
  if (RunMode.isDj()) {
      DrabeRel.Dj.DeckMixer mix = DrabeRel.Dj.DeckMixer.get();
      if (mix == null) return;
      // Any transport press hands control back from auto DJ before the deck is changed.
      mix.autoDj().onManualTouch();                 // any touch breaks you out of auto
      DrabeRel.Dj.Deck deck = mix.a();
      if (source == playButton) {
          // Play loads the next track into deck A if nothing is loaded, then resumes a paused deck
          // or starts it from stopped.
          if (deck.loadedPath() == null) mix.loadNext(DrabeRel.Dj.Deck.Id.A);
          if (deck.player().isPaused()) deck.resume(); else deck.play();
      } else if (source == pauseButton) {
          deck.pause();
      } else if (source == stopButton) {
          deck.stop();
      } else if (source == forwardButton) {
          // Skip stops deck A, loads the next track into it and plays it.
          deck.stop();
          mix.loadNext(DrabeRel.Dj.Deck.Id.A);
          deck.play();
      } else if (source == prevButton) {
          // Restart is stop then play on the track already loaded.
          deck.stop();
          deck.play();                              // replay loaded track
      }
      return;
  }

  if(source == prevButton ) {
    if(playerEngine != null ) playerEngine.previousTrack();
  } else if(source == stopButton ) {
    // Stop runs the shared stop path first, then returns the song that was playing to its playlist
    // spot and clears the Now Singing label.
    externalRequestStopPlay();
    if(pe != null) pe.revertLastPlayed();   // return the in-progress song to its spot
    Main.updateNowSingingLabel(null);
  } else if(source == playButton ) {
    if(playerEngine != null ) {
       // Play fetches the next song only when the engine is neither playing nor paused, resumes
       // when paused, and does nothing while already playing.
       if( playerEngine.isPlaying() == false && playerEngine.isPaused == false ) getNextSong();
       else if( playerEngine.isPaused == true) {
          System.out.println("Resume from pause");          
          playerEngine.startPlayer();
          CrossfadeLogger.log("PlayerGUI PLAY/RESUME button - smartCrossfade.onKaraokeResume()");
          smartCrossfade.onKaraokeResume();
       }
    }
  } else if(source == pauseButton ) {
    if(playerEngine != null ) {
      playerEngine.pausePlayer();
      // SmartCrossfade hears of the end only if the engine reports paused after the call.
      if(playerEngine.isPaused) {
        CrossfadeLogger.log("PlayerGUI PAUSE button - smartCrossfade.onKaraokeEnd()");
        smartCrossfade.onKaraokeEnd();
      }
    }
  } else if(source == forwardButton ) {
    if(playerEngine != null ) {
       // A playing song goes through the stop path first, so end-of-song notifications and the
       // debounce apply before the next song starts.
       if( playerEngine.isPlaying() == true ) externalRequestStopPlay();
       getNextSong();
    } 
  }
}

/**
 * Stops the current song before loading. On success the sliders and lamps move to the requested
 * pitch and tempo, which fires stateChanged into the engine, and the bar is set to run from 5 to
 * the song length; on failure nothing in the GUI changes.
 */
private boolean loadSong (File fn, int pitch, int tempo) {

  playerEngine.stopPlayer();
  boolean success = playerEngine.loadSong(fn,pitch,tempo);

  if(success) {
  	tempoSlider.setValue(tempo);
  	pitchSlider.setValue(pitch);
  	selectStepButton(pitchGroup, pitch);
  	selectStepButton(tempoGroup, tempo);
    progressBar.setMinimum(5);
    progressBar.setMaximum(playerEngine.getSongLength());
  }
  return(success);

}

/**
 * Entry point for other code; the full start sequence is in playSong.
 */
public boolean externalRequestSongPlay(File fn, int pitch, int tempo) {

  boolean success = playSong(fn,pitch,tempo);
  return(success);

}

// Debounce repeated STOP requests arriving within 200 ms so SmartCrossfade
// only sees a single end-of-karaoke event.
private long lastStopPlayMs = 0L;

public void externalRequestStopPlay() {

  // Plugin notification and stopping the background happen on every call; only the SmartCrossfade
  // end event is debounced.
  PluginLoader.notifySongEnded();
  stopBackground();
  long now = System.currentTimeMillis();
  if (now - lastStopPlayMs > 200) {
    CrossfadeLogger.log("PlayerGUI externalRequestStopPlay() - smartCrossfade.onKaraokeEnd()");
    smartCrossfade.onKaraokeEnd();
  } else {
    CrossfadeLogger.log("PlayerGUI externalRequestStopPlay() debounced (" + (now - lastStopPlayMs) + "ms)");
  }
  lastStopPlayMs = now;
  if(playerEngine != null ) playerEngine.stopPlayer();

}

public boolean isPlaying() {

  // False whenever there is no engine, i.e. always in DJ mode.
  if(playerEngine != null && playerEngine.isPlaying() == true ) return(true);
  return(false);

}

public boolean isPaused() {

  if(playerEngine != null && playerEngine.isPaused == true ) return(true);
  return(false);

}

private boolean playSong(File fn, int pitch, int tempo) {

  boolean success = false;
  // Stops any background first, which also clears activeVizId so the new song's visualization
  // starts fresh.
  stopBackground();
  success = loadSong(fn,pitch,tempo);
  // The global tempo adjustment is added after loading and the sliders are set again, even if the
  // load failed. Tempo 2 with adjustment 3 gives slider 5 and lamp +5; with adjustment 10 the
  // slider is 12 but the lamp clamps to +5.
  tempo += KaraokeConfigPane.GLOBAL_TEMP_ADJ;
  tempoSlider.setValue(tempo);
  pitchSlider.setValue(pitch);
  selectStepButton(pitchGroup, pitch);
  selectStepButton(tempoGroup, tempo);

  if(success) {
    
    // Plugins and per-song EQ, mic and background setup run only when the playlist reports which
    // entry is playing.
    if( pe != null && pe.lastEntryPlayed != null) {
    	PlaybackEvent pbEvent = new PlaybackEvent(
    		pe.lastEntryPlayed.karaokeSingerName,
    		pe.lastEntryPlayed.songTitle,
    		pe.lastEntryPlayed.songHash);
    	pbEvent.setSongArtist(pe.lastEntryPlayed.songArtist);
    	pbEvent.setSingerHash(pe.lastEntryPlayed.singerHash);
    	pbEvent.setSongPath(pe.lastEntryPlayed.songPath);
    	pbEvent.setSongFilename(pe.lastEntryPlayed.songFileName);
    	pbEvent.setSongLength(pe.lastEntryPlayed.songLength);
    	pbEvent.setPitchTweak(pe.lastEntryPlayed.pitchTweak);
    	pbEvent.setTempoTweak(pe.lastEntryPlayed.speedTweak);
    	pbEvent.setFiller(pe.lastEntryPlayed.isFiller);
    	PluginLoader.notifySongStarted(pbEvent);

        // Switch EQ panel to show this song's per-song profile.
        // Filler tracks use a separate panel keyed by an 8-hex-digit hash of the
        // song hash (or of the lower-cased song path when there is no hash).
        if (pe.lastEntryPlayed.isFiller) {
            // The hash code is masked to an unsigned 32-bit value and printed as 8 lowercase hex
            // digits: a hashCode of -1 gives "ffffffff" and 255 gives "000000ff".
            String fillerHash = String.format("%08x", pe.lastEntryPlayed.songHash != null
                    ? pe.lastEntryPlayed.songHash.hashCode() & 0xFFFFFFFFL
                    : pe.lastEntryPlayed.songPath.toLowerCase().hashCode() & 0xFFFFFFFFL);
            if (Main.fillerEqPanel != null) Main.fillerEqPanel.setCurrentSong(fillerHash);
        } else {
            if (Main.eqPanel != null) Main.eqPanel.setCurrentSong(pe.lastEntryPlayed.songHash);
        }

        // Let the mic preset manager switch to this song's preset; failures are ignored.
        try {
            MicPresetManager.get().onSongStarted(
                    pe.lastEntryPlayed.songHash,
                    pe.lastEntryPlayed.songPath,
                    pe.lastEntryPlayed.songTitle);
        } catch (Throwable ignored) {}

        // Background video for this song (visualization plugin or a legacy
        // music-video plugin). A music video that is still processing is
        // picked up by the mid-song poll. Fillers don't get background video.
        if (mvPollTimer != null) {
            mvPollTimer.stop();
            mvPollTimer = null;
        }
        if (!pe.lastEntryPlayed.isFiller) {
            String mvHash = pe.lastEntryPlayed.songHash;
            // Tries the active visualization first, then a cached video; if neither is ready and
            // there is a hash, polls for one in the background.
            if (!startVisualizationBackground(mvHash)) {
                File mvFile = PluginLoader.getVideoForSong(mvHash);
                if (mvFile != null) {
                    System.out.println("[MusicVideo] Playing cached video (legacy path) for: "
                            + pe.lastEntryPlayed.songTitle);
                    startMusicVideoBackground(mvFile);
                } else if (mvHash != null) {
                    pollForMusicVideo(mvHash);
                }
            }
        }
    }
    
    CrossfadeLogger.log("PlayerGUI playSong() success - smartCrossfade.onKaraokeStart()");
    // The order is crossfade notice, play highlight, engine start, then volume, pitch and tempo
    // applied to the now-running engine, so the global tempo adjustment is in effect.
    smartCrossfade.onKaraokeStart();
    playButton();
    playerEngine.startPlayer();

    playerEngine.setVolume(volumeBar.getValue());
    playerEngine.setPitch(pitch);
    playerEngine.setTempo(tempo);
    
    setScrollEntries(pe.getScrollEntries());

    if( pe != null ) {
    	Main.updateNowSingingLabel("Now Singing: "+pe.lastEntryPlayed.karaokeSingerName+" - "+pe.lastEntryPlayed.songTitle);
        // Tell plugins about the upcoming songs so they can prefetch them
        try {
            List<PlaylistEntry> pl = pe.getCurrentPlaylist();
            if (pl != null) {
                List<PlaybackEvent> upcoming = new ArrayList<>();
                // Collects later playlist entries that are unplayed, not filler and have a hash.
                // The first one gets the next-song prefetch and the whole list gets the queue
                // prefetch; nothing is sent when none qualify.
                for (int i = pe.lastEntryIndex + 1; i < pl.size(); i++) {
                    PlaylistEntry e = pl.get(i);
                    if (e != null && !e.played && !e.isFiller && e.songHash != null) {
                        PlaybackEvent ev = new PlaybackEvent(e.karaokeSingerName, e.songTitle, e.songHash);
                        ev.setSongArtist(e.songArtist);
                        upcoming.add(ev);
                    }
                }
                if (!upcoming.isEmpty()) {
                    PluginLoader.notifyNextSongPrefetch(upcoming.get(0));
                    PluginLoader.notifyQueuePrefetch(upcoming);
                }
            }
        } catch (Exception ignored) { System.err.println("[WARN] Caught " + ignored.getMessage()); }
    } else {
    	Main.updateNowSingingLabel( null );
    }
     
  } else {
    // A failed load only clears the transport highlights; the sliders were already moved above.
    stopButton();  
  }

  return(success);

}

private boolean getNextSong() {
    
  // Asks the playlist for its next song and plays it through the playlist engine rather than
  // playSong directly. Returns true when a song was found; pe must already be registered.
  SongFile sf = pe.getNextSong(-1);
  if( sf != null ) pe.playSong(sf.file, sf.pitch, sf.tempo, false );
  return( (sf != null) );
  
}

public void setScrollText(String scrollText) {

  // Forwards straight to the CDG window, so it is usable only in karaoke mode.
  CDGDisplay1.setScrollText(scrollText);

}

public void setScrollEntries(List<ScrollEntry> entries) {

  CDGDisplay1.setScrollEntries(entries);

}

/**
 * Update the progress bar, waveform position, timer display and OSC status
 * from the player engine.
 */
private void showPos() {

  // Without an engine there is nothing to show, so the poll timer is stopped for good.
  if(playerEngine == null ) {
    pollTimer.stop();
    return;
  }

  if( playerEngine != null ) {
    
  	int time = playerEngine.getTimeLeft();

    // Refresh progress bar max while the song length is still being determined
    int knownLength = playerEngine.getSongLength();
    // Follows the length while it is still being determined, so the bar's scale corrects itself
    // during playback.
    if (knownLength > 0 && progressBar.getMaximum() != knownLength) {
        progressBar.setMaximum(knownLength);
    }

    // Record the known length for songs played from a plugin source
    if (knownLength > 0 && playerEngine.bassPlayer.isPluginSourceMode()) {
        SongSources.recordPlayedLength(
            playerEngine.bassPlayer.currentSongPath(), knownLength);
    }
	  	
    // Time left is in seconds, so with a maximum of 240 and 60 seconds left the bar reads 180.
    progressBar.setValue(progressBar.getMaximum()-time);

    // Follow the playback position on the waveform displays
    int sl = playerEngine.getSongLength();
    if (sl > 0) {
        waveformPanel.followLength(sl);
        if (Main.kjMiniWave != null) Main.kjMiniWave.followLength(sl);
        double currentMs = playerEngine.bassPlayer.getCurrentTime();
        if (currentMs >= 0.0) {
            // Position is a 0..1 fraction: 90000 ms into a 180-second song gives 0.5; values
            // outside 0..1 are clamped before they reach either waveform.
            float pos = (float) (currentMs / 1000.0 / (double) sl);
            float clampedPos = Math.max(0f, Math.min(1f, pos));
            waveformPanel.setPosition(clampedPos);
            if (Main.kjMiniWave != null) Main.kjMiniWave.setPosition(clampedPos);
        }
    }

	// Seconds split into minutes and zero-padded seconds: 125 left shows "-2:05", and 0 or less
	// shows " 0:00" with a leading space and no minus sign.
	int min = (int) Math.floor(time/60);
	int sec = time % 60;
  	String minSt = Integer.toString(min);
  	if( sec < 0 ) sec = 0;
    String secSt;
	if( sec < 10 ) secSt = "0"+Integer.toString(sec);
    else secSt = Integer.toString(sec);
    String timeRemaining;
    if( time < 1 ) {
      timeRemaining = " "+minSt+":"+secSt;
    } else {
      timeRemaining = "-"+minSt+":"+secSt;
    }

    if (vfdTimer.isShowingElapsed()) {
        // Elapsed mode counts up instead: a 200-second song with 125 left shows "+1:15"; a
        // negative result is shown as 0.
        int elapsed = playerEngine.getSongLength() - time;
        if (elapsed < 0) elapsed = 0;
        int eMin = elapsed / 60;
        int eSec = elapsed % 60;
        String eSecSt = (eSec < 10) ? "0" + eSec : Integer.toString(eSec);
        vfdTimer.setTime("+" + eMin + ":" + eSecSt);
    } else {
        vfdTimer.setTime(timeRemaining);
    }

    CDGDisplay1.setTimeLeftText(timeRemaining, time);

  } else {
    progressBar.setValue(0);
    vfdTimer.setTime("0:00");

    CDGDisplay1.setTimeLeftText(" 0:00 ");
    waveformPanel.reset();

    pollTimer.stop();
  }

	// OSC status messages
	if(NetworkConfigPane.OSC_ENABLED ) {

		// The OSC sender is created on the first tick when OSC is on and both address and port are
		// set; an unparseable port becomes 0.
		if( Main.oscSender == null && NetworkConfigPane.OSC_SEND_IP_ADDRESS1 != null && NetworkConfigPane.OSC_SEND_PORT1 != null ) {
			Main.oscSender = new OSCSender( NetworkConfigPane.OSC_SEND_IP_ADDRESS1, safeParseInt(NetworkConfigPane.OSC_SEND_PORT1) );
		}

		if( Main.oscSender != null ) {

			Object[] timeLeftArg = new Object[1];
			Object[] timePlayedArg = new Object[1];
			timeLeftArg[0] = playerEngine.getTimeLeft();
			timePlayedArg[0] = playerEngine.getSongLength()-playerEngine.getTimeLeft();
			Main.oscSender.sendOSCMessage(NetworkConfigPane.OSC_TIME_LEFT_MESSAGE, timeLeftArg);
			Main.oscSender.sendOSCMessage(NetworkConfigPane.OSC_TIME_PLAYED_MESSAGE, timePlayedArg);

			Object[] fillerArg = new Object[1];
			// Reports "TRUE" for play-filler-now whenever the engine is neither playing nor
			// paused, otherwise "FALSE", once per 200 ms tick.
			if (isPlaying() == false && isPaused() == false) {
				fillerArg[0] = "TRUE";
				Main.oscSender.sendOSCMessage(NetworkConfigPane.OSC_PLAY_FILLER_NOW, fillerArg);
			} else {
				fillerArg[0] = "FALSE";
				Main.oscSender.sendOSCMessage(NetworkConfigPane.OSC_PLAY_FILLER_NOW, fillerArg);
			}

		}

	}

}

/**
 * Handle a song that could not be played.
 */
public void playerSourceFailed(String song, String reason) {

  System.err.println("[PlayerGUI] song not played: "+song+": "+reason);
  // Marks the song as failed in the playlist, shows an 8-second toast, then goes through the
  // normal end-of-song path so the show can move on.
  if (pe != null) pe.markSourceSongFailed(song);
  HotkeyToast.showFor("Not played: " + reason, 8000);
  playerEOF();
    
}

/**
 * We handle end of file.
 */
public void playerEOF() {

	CrossfadeLogger.log("PlayerGUI playerEOF() - delegating to SmartCrossfade.onKaraokeEnd()");
	// Unlike externalRequestStopPlay, this end event is not debounced.
	smartCrossfade.onKaraokeEnd();
	
	PluginLoader.notifySongEnded();
	stopBackground();
	
	if(playerEngine != null ) {
		// Moves to the next song automatically unless the config asks to stop between songs.
		if( KaraokeConfigPane.STOP_BETWEEN_SONGS == false ) getNextSong();
	} 

}

private int safeParseInt (String s) {

  // Any parse failure, such as null, "abc" or a number beyond int range, gives 0.
  int i = 0;
  try {
    i = Integer.parseInt(s);
  } catch (Exception e) {
    i = 0;
  }

  return(i);

}

public class ProgressBarListener implements MouseListener {
  public void mouseReleased(MouseEvent me) { }

  public void mousePressed(MouseEvent me) {

    double dval = 0;

    // Maps the click's x position onto the current range with integer maths: min 5, max 245, width
    // 480 and x 240 gives 5 + 240*240/480 = 125. Only the bar moves; the next showPos tick sets
    // its value from the engine again.
    progressBar.setValue(progressBar.getMinimum() + (progressBar.getMaximum()-progressBar.getMinimum()) * me.getX()/progressBar.getWidth());

  }

  public void mouseClicked(MouseEvent me) { me.consume(); }
  public void mouseDragged(MouseEvent me) {  }

  public void mouseEntered(MouseEvent me) { }
  public void mouseExited(MouseEvent me) {  }
}

public class VolumeBarListener implements ChangeListener {

  public void stateChanged(ChangeEvent e) {

    int vol = volumeBar.getValue();
    int blue = 0;
    // Ignored without an engine, so in DJ mode dragging the bar neither changes volume nor sends
    // OSC.
    if( playerEngine != null ) {
      playerEngine.setVolume( vol);
      if (vol+25 <= 50) blue = vol*2;
      else blue = 200-vol*2;
      volumeLabel.setText("<html><FONT COLOR=#4169E1>Volume: "+volumeBar.getValue()+"</FONT></html>");
      // for OSC
      Object[] volumeArg = new Object[1];
      volumeArg[0] = volumeBar.getValue();
      // Sends the new volume over OSC only once showPos has created the sender.
      if(Main.oscSender != null) Main.oscSender.sendOSCMessage(NetworkConfigPane.OSC_VOLUME_MESSAGE, volumeArg);

    }

  }

}

private class MyTimerListener implements ActionListener {

  public void actionPerformed(ActionEvent e) {

    // Applies the configured volume once; if it differs from the bar's current value,
    // VolumeBarListener passes it to the engine.
    if( startup == true ) {
      volumeBar.setValue(KaraokeConfigPane.KARAOKE_MUSIC_VOLUME);
      startup=false;
    }

    showPos();
  }

}

@Override
public void run () {


}

@Override
protected void paintComponent(Graphics g) {
  // Fills the whole area with the skin background; super.paintComponent is not called, so nothing
  // from the parent's painting appears here.
  g.setColor(SkinTheme.get().panelBg);
  g.fillRect(0, 0, getWidth(), getHeight());
}

/** Paint a pitch/tempo step button through the active skin's "button.small"
    part (or the button's own part), with the skin's text color for the state.
    False when the skin carries no part (procedural default used instead). */
private static boolean paintSkinnedStep(javax.swing.JToggleButton b, Graphics baseGraphics) {

    // No skin part for this button means the skin has no art for it, so the procedural painter is
    // used.
    if (SkinEngine.partFor(b) == null) return(false);

    // The shared "button.small" art takes priority over a part registered for the button itself.
    SkinPart part = SkinEngine.part("button.small");
    if (part == null) part = SkinEngine.partFor(b);
    String state = SkinEngine.stateOf(b);

    // A failed skin paint also returns false, so the caller falls back to procedural drawing.
    if(SkinEngine.paint(b, baseGraphics, part, state,
            new Rectangle(0, 0, b.getWidth(), b.getHeight())) == false) return(false);

    Graphics2D g = (Graphics2D)baseGraphics.create();
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    java.awt.Color fg = SkinEngine.textColor(b, part, state);
    // Text color falls back from the part's state color, to the skin's active or plate color by
    // selection, to the button's foreground.
    if (fg == null) fg = SkinEngine.color(b, b.isSelected()?"text.active":"text.plate");
    g.setColor(fg != null ? fg : b.getForeground());
    g.setFont(b.getFont());
    FontMetrics fm = g.getFontMetrics();
    String t = b.getText();
    // Centers the label: in a 20x18 button, text 8 pixels wide with ascent 8 is drawn at x 6, y
    // (18+8)/2-2 = 11.
    g.drawString(t, (b.getWidth()-fm.stringWidth(t))/2,
        (b.getHeight()+fm.getAscent())/2 - 2);
    g.dispose();
    return(true);

}

/** Build a flat rectangular step button painted from SkinTheme colors,
    unless the active skin supplies its own art. */
private JToggleButton makeStepButton(String label, boolean isZero) {

    SkinTheme.get();
    JToggleButton btn = new JToggleButton(label) {
        @Override
        protected void paintComponent(Graphics g0) {
            // The active skin's state art paints if present
            if (paintSkinnedStep(this, g0)) return;

            Graphics2D g = (Graphics2D) g0.create();
            SkinTheme s = SkinTheme.get();
            int w = getWidth(), h = getHeight();
            boolean sel = isSelected();
            // Selected color beats the zero color, so the zero button stands out only while it is
            // not selected.
            g.setColor(sel ? s.ptcBtnSelBg : (isZero ? s.ptcBtnZeroBg : s.ptcBtnBg));
            g.fillRect(0, 0, w, h);
            // The bevel swaps light and dark edges between raised and pushed-in states.
            if (!sel) {
                g.setColor(new Color(255, 255, 255, 40)); // raised edge
                g.drawLine(1, 0, w - 2, 0);
                g.drawLine(0, 1, 0, h - 2);
                g.setColor(new Color(0, 0, 0, 60));
                g.drawLine(1, h - 1, w - 2, h - 1);
                g.drawLine(w - 1, 1, w - 1, h - 2);
            } else {
                g.setColor(new Color(0, 0, 0, 60)); // pushed in
                g.drawLine(1, 0, w - 2, 0);
                g.drawLine(0, 1, 0, h - 2);
                g.setColor(new Color(255, 255, 255, 40));
                g.drawLine(1, h - 1, w - 2, h - 1);
                g.drawLine(w - 1, 1, w - 1, h - 2);
            }
            g.setColor(s.ptcBtnBd);
            g.drawRect(0, 0, w - 1, h - 1);
            g.setColor(sel ? s.ptcBtnSelFg : s.ptcBtnFg);
            g.setFont(getFont());
            FontMetrics fm = g.getFontMetrics();
            String t = getText();
            g.drawString(t, (w - fm.stringWidth(t)) / 2, (h + fm.getAscent()) / 2 - 2);
            g.dispose();
        }
    };
    // An 8-point font keeps "+5" and "-5" inside the fixed 20x18 cells set by the panel layout.
    btn.setFont(new Font("SansSerif", Font.PLAIN, 8));
    btn.setMargin(new Insets(1, 1, 1, 1));
    btn.setFocusPainted(false);
    btn.setBorderPainted(false);
    btn.setContentAreaFilled(false);
    btn.setOpaque(false);   // we keep the parent panel's look, button floats
    return btn;

}

/** Select the nearest button on a step row (AbstractButton covers the
    JToggleButtons and any skin-created buttons in the group). */
private void selectStepButton(ButtonGroup group, int value) {

    // Relies on the group enumerating buttons in the same order as the step array, which holds
    // because the constructor adds them in loop order.
    int[] steps = group == cdgOffsetGroup ? CDG_OFFSET_STEPS : PITCH_TEMPO_STEPS;
    // Values outside the row clamp to the end button: 8 lights +5 and -7 lights -5. setSelected
    // fires no action, so the slider is not changed.
    int clamped = Math.max(steps[0], Math.min(steps[steps.length-1], value));
    Enumeration<AbstractButton> btns = group.getElements();
    int i = 0;
    while (btns.hasMoreElements()) {
        AbstractButton btn = btns.nextElement();
        if (i < steps.length && steps[i] == clamped) { btn.setSelected(true); break; }
        i++;
    }

}

public enum StepRow { PITCH, TEMPO, CDG_OFFSET }

/**
 * Press the next (delta>0) or previous row button; reset snaps to zero.
 * Drives the button exactly as the mouse would (doClick fires the listener,
 * which sets the slider, highlight and stored offset). Returns false when the
 * row is already at its end.
 */
public boolean pressStepButton(StepRow row, int delta, boolean reset) {

    ButtonGroup group = row == StepRow.PITCH ? pitchGroup
            : row == StepRow.TEMPO ? tempoGroup : cdgOffsetGroup;
    // The CDG row and the pitch/tempo rows share the same -5..5 layout but use separate arrays.
    int[] steps = group == cdgOffsetGroup ? CDG_OFFSET_STEPS : PITCH_TEMPO_STEPS;

    int current = row == StepRow.PITCH ? pitchSlider.getValue()
            : row == StepRow.TEMPO ? tempoSlider.getValue() : Math.round(cdgOffset / (float)CDG_STEP_MS);
    int target = reset ? 0 : current + delta;
    // Clamping decides the "already at the end" case: pitch at 5 with delta +1 clamps to 5 and
    // returns false. A slider at 8 with delta -1 clamps to 5 and presses +5. A reset always
    // presses 0.
    target = Math.max(steps[0], Math.min(steps[steps.length-1], target));
    if (!reset && target == current) return(false);

    Enumeration<AbstractButton> btns = group.getElements();
    int i = 0;
    while (btns.hasMoreElements()) {
        AbstractButton btn = btns.nextElement();
        if (i < steps.length && steps[i] == target) {
            btn.doClick(0);   // fires listener (setValue) -> slider -> syncs lights
            return(true);
        }
        i++;
    }
    return(false);

}

// Id of the visualization currently showing as background, if any.
private String activeVizId = null;

/**
 * Elapsed seconds of the background shown for the given visualization id,
 * or Double.NaN when that visualization is not showing.
 */
public double backgroundClockFor(String vizId) {
    // NaN also when the CDG window is absent, i.e. in DJ mode.
    if (vizId == null || !vizId.equals(activeVizId) || CDGDisplay1 == null) return(Double.NaN);
    return(CDGDisplay1.backgroundElapsed());
}

private void stopBackground() {
    // Stops whatever background the window is showing, whether a visualization or a music video.
    CDGDisplay1.stopMusicVideo();
    activeVizId = null;
}

/**
 * Ask the active visualization plugin for background content and, when it
 * has any, layer it under the lyrics. Returns false when there is nothing
 * to show.
 */
private boolean startVisualizationBackground(String songHash) {
    VisualizationPlugin viz = PluginLoader.getActiveVisualization();
    if (viz == null) return(false);
    // A repeat call for the same visualization is accepted without restarting. playSong clears the
    // id first, so this shortcut only applies within a song, e.g. when the poll retries.
    if (viz.getId().equals(activeVizId)) return(true);   // already showing
    // A plugin that fails on this hash is treated as having no content.
    try {
        if (!viz.hasContentFor(songHash)) return(false);
    } catch (Throwable t) {
        System.out.println("[Visualization] hasContentFor threw, skipping: " + t);
        return(false);
    }
    System.out.println("[Visualization] Starting background: " + viz.getName());
    // The dim amount is a supplier, so changes to the visualization settings take effect while the
    // background runs.
    CDGDisplay1.startVisualization(viz, backgroundElapsedSupplier(), () -> VisualizationSettings.effectiveDim());
    activeVizId = viz.getId();
    return(true);
}

private void startMusicVideoBackground(File videoFile) {
    // While a plain video plays, no visualization id is set, so backgroundClockFor returns NaN for
    // every id.
    activeVizId = null;
    CDGDisplay1.startMusicVideo(videoFile, backgroundElapsedSupplier(), () -> VisualizationSettings.effectiveDim());
}

// Clock for the background: elapsed playback seconds. When the video starts
// with the audio, returns -1 until the audio start is known (for up to
// MV_AUDIO_WAIT_LIMIT_SEC), then counts from that start.
private DoubleSupplier backgroundElapsedSupplier() {
    // Read once when the supplier is built, so a background keeps the start-with-audio choice it
    // began with.
    final boolean waitForAudio = PluginLoader.videoStartsWithAudio();
    return () -> {
        final int tl = playerEngine.getTimeLeft();
        if (tl < 0) return 0.0;
        final int total = playerEngine.getSongLength();
        // Starts from the engine's seconds and prefers the audio player's own millisecond clock
        // when it reports one: 150 s left of 200 gives 50, and a clock of 49500 ms gives 49.5.
        double elapsed = Math.max(0, total - tl);
        final JavaSoundPlayer bp = playerEngine.bassPlayer;
        if (bp != null) {
            double ms = bp.getCurrentTime();
            if (ms >= 0) elapsed = ms / 1000.0;
        }
        if (waitForAudio) {
            int startMs = (smartCrossfade != null) ? smartCrossfade.getAudioStartMs() : -1;
            // While the audio start is unknown it returns -1 for the first 15 seconds, e.g. -1 at
            // 10 s but 16 at 16 s. With an audio start of 2000 ms, 49.5 s becomes 47.5.
            if (startMs < 0) {
                if (elapsed < MV_AUDIO_WAIT_LIMIT_SEC) return -1.0;
            } else {
                elapsed = Math.max(0.0, elapsed - startMs / 1000.0);
            }
        }
        return elapsed;
    };
}

private void pollForMusicVideo(final String songHash) {
    if (mvPollTimer != null) mvPollTimer.stop();
    // Polls every 1.5 s and stops itself after 60 seconds; songHash must be non-null, which the
    // caller checks.
    final long deadline = System.currentTimeMillis() + 60_000L;
    // The one-element array lets the timer's own lambda stop the timer it belongs to.
    final Timer[] t = new Timer[1];
    t[0] = new Timer(1500, ev -> {
        String cur = (pe != null && pe.lastEntryPlayed != null) ? pe.lastEntryPlayed.songHash : null;
        // A change of current song, including none, ends the poll so a late video never appears
        // over the wrong song.
        if (!songHash.equals(cur) || System.currentTimeMillis() > deadline) {
            t[0].stop();   // moved on to another song (or gave up)
            return;
        }
        // Tries the visualization first on each tick, then the legacy cached video; the first that
        // is ready wins and the poll stops.
        if (startVisualizationBackground(songHash)) {
            t[0].stop();
            System.out.println("[Visualization] Background ready mid-song");
            return;
        }
        File f = PluginLoader.getVideoForSong(songHash);
        if (f != null) {
            t[0].stop();
            System.out.println("[MusicVideo] Background ready mid-song (legacy path): " + f.getName());
            startMusicVideoBackground(f);
        }
        // else: still processing - keep polling
    });
    t[0].setRepeats(true);
    mvPollTimer = t[0];
    t[0].start();
}

/**
 * Button highlights.
 */
public void playButton() {
  // Only one of play, pause and stop is lit at a time; stopButton and noButton both clear all
  // three.
  playButton.setHighlight(true);
  pauseButton.setHighlight(false);
  stopButton.setHighlight(false);
}

public void stopButton() {
  playButton.setHighlight(false);
  pauseButton.setHighlight(false);
  stopButton.setHighlight(false);
}

public void previousButton() {
}

/**
 * Same as the karaoke skip button: stop if playing, then play the next song; does nothing without
 * an engine.
 */
public void nextButton() {
    if (playerEngine != null) {
        if (playerEngine.isPlaying()) {
            externalRequestStopPlay();
        }
        getNextSong();
    }
}

public void pauseButton() {
  playButton.setHighlight(false);
  pauseButton.setHighlight(true);
  stopButton.setHighlight(false);
}

public void noButton() {
  playButton.setHighlight(false);
  pauseButton.setHighlight(false);
  stopButton.setHighlight(false);
}

public ImageIcon scaledImageIcon(URL imgName, int x, int y) {
    // A null URL gives a transparent x-by-y image; BufferedImage throws if x or y is not positive.
    if (imgName == null) {
      // Return a blank x-by-y ImageIcon instead of crashing
      BufferedImage placeholder = new BufferedImage(x, y, BufferedImage.TYPE_INT_ARGB);
      return new ImageIcon(placeholder);
    }
    ImageIcon sourceIcon = new ImageIcon(imgName);
    Image sourceImage = sourceIcon.getImage(); 
    // The image is scaled to exactly x by y with SCALE_SMOOTH, without keeping the aspect ratio.
    Image scaledImage = sourceImage.getScaledInstance(x,y, Image.SCALE_SMOOTH);
    ImageIcon scaledIcon = new ImageIcon(scaledImage);
    return(scaledIcon);
}

class slUI extends BasicSliderUI {

  Image im;

  public slUI(JSlider js) {

    super(js);

  }

  /**
   * Customize the thumb appearance.
   */
  public void paintThumb(Graphics g) {

    // Draws a fixed 5x20 blue bar at the thumb rectangle's top-left, whatever size the thumb is.
    Rectangle thumb = thumbRect;
    g.setColor(Color.BLUE);
    g.fillRect(thumb.x, thumb.y, 5,20);

  }


  /**
   * Customize the track appearance.
   */
  public void paintTrack(Graphics g) {

    Graphics2D g2d = (Graphics2D)g;
    Rectangle r = trackRect;
    Rectangle visible = slider.getVisibleRect();

  }

}

public class ProgressBar extends JSlider {

  public ProgressBar(int type, int min, int max, int start) {

    super(type, min, max, start);
    // Ticks every 20 and 5 units of whatever range is set, so on a song-length range they mark
    // seconds.
    setMajorTickSpacing(20);
    setMinorTickSpacing(5);
    setPaintTicks(true);
    setUI(new slUI(this));

  }

}

/**
 * Set the playlist engine so the player can play the next song in playlist
 * if current song finishes.
 */
public void registerPlaylistEngine (PlaylistEngine pe) {

  this.pe = pe;

}

/**
 * Tag this player's existing components with stable skin ids so the active
 * theme pack can repaint them. DJ Mode uses the "dj.a" prefix for the
 * transport and timer, karaoke mode uses "karaoke".
 */
public void registerSkinIds(boolean dj) {

    // DJ mode uses "dj.a" and karaoke mode uses "karaoke" as the id prefix for the transport
    // buttons and the timer.
    String p = dj ? "dj.a" : "karaoke";
    SkinIds.transport(p, prevButton, playButton, stopButton, pauseButton, forwardButton);
    SkinIds.reg(vfdTimer, p + ".timer", SkinKind.SEVEN_SEGMENT, SkinState.STATIC);
    SkinIds.reg(pitchTempoPanel, dj ? "dj.mixer.steps" : "mix.steps", SkinKind.STEP_BUTTON_ROW, SkinState.STATIC);
    // The same two groups get deck-tempo ids in DJ mode and pitch/tempo ids in karaoke; the CDG
    // row gets an id only in karaoke, where it is on screen.
    SkinIds.steps(pitchGroup, dj ? "dj.a.tempoStep" : "karaoke.pitch");
    SkinIds.steps(tempoGroup, dj ? "dj.b.tempoStep" : "karaoke.tempo");
    if (!dj) SkinIds.steps(cdgOffsetGroup, "karaoke.cdgOffset");

}
}
