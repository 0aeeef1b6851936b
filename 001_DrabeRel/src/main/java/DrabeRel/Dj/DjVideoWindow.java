package DrabeRel.Dj;

import DrabeRel.Docking.WindowLayoutConfig;
import DrabeRel.GlPlatform;
import DrabeRel.Main;
import DrabeRel.MusicVideo.BackgroundSource;
import DrabeRel.MusicVideo.VisualizationSource;
import DrabeRel.Plugin.PluginLoader;
import DrabeRel.RunMode;
import DrabeRel.Utils.JFrameBorderless;
import DrabeRel.Utils.VideoWindowShell;

import com.cyvatix.plugin.VisualizationPlugin;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * The standalone, draggable <b>DJ visuals window</b>: both decks' CDG/video
 * graphics over the active visualization background, drawn by a GL surface or,
 * with {@code -Dqup.dj.gl} off, by a Swing fallback surface.
 * <p>The window is resizable with remembered bounds, and a small scaled
 * <b>preview</b> is provided for the DJ Program panel.
 * <p>The background follows the louder deck's elapsed time; each loaded deck's
 * frame is drawn over it at that deck's {@code faderGain()}, so the decks
 * crossfade as the fader moves.
 */
public final class DjVideoWindow {

    /** Swing render period (ms). */
    private static final long FRAME_MS = 33; // ~30fps
    /** Whether the GL surface is used ({@code qup.dj.gl}, resolved by {@link GlPlatform}). */
    private static final boolean GL_ENABLED = resolveGlDefault();
    private static boolean resolveGlDefault() {
        return GlPlatform.awtGlEnabled("qup.dj.gl");
    }
    private static DjVideoWindow instance;
    public static synchronized DjVideoWindow get() {
		// Outside DJ mode this returns null, and keeps returning null, instead of creating a
		// window.
		if (instance == null && RunMode.isDj())
			instance = new DjVideoWindow();
		return instance;
	}
	/** Existing instance without creating one; null before the first
	  * {@link #get()} in DJ mode. */
	public static synchronized DjVideoWindow peek() { return instance; }

    /** Window surface -- the drag/resize/context-menu target. */
    private final JFrameBorderless frame;
    /** Swing fallback surface, and the Program-panel preview (fed the same frames). */
    private final Surface windowSurface = new Surface(false);
    private final Surface previewSurface = new Surface(true);
    /** Opt-in race instrumentation ({@code -Dqup.dj.raceProbe=true}) -- see
     *  {@link RaceMonitor}; sized to the canvas pool. */
    final RaceMonitor raceMonitor = new RaceMonitor(Boolean.getBoolean("qup.dj.raceProbe"), resolveCanvasPoolSize());
    final PacingMonitor pacingMonitor = new PacingMonitor(Boolean.getBoolean("qup.dj.raceProbe"));
    private volatile BackgroundSource background;
    private volatile VisualizationPlugin viz;
    private volatile boolean running;
    private Thread renderThread;
    /** GL surface; null when {@link #GL_ENABLED} is false (Swing path). */
    private final DjGlSurface gl;
    /** Context menu; on the GL path it is shown from an explicit popup trigger. */
    private JPopupMenu menu;
    /** Set by stop(); start() does nothing afterwards. */
    private boolean shutDown;

    /** One-line description of the display the component is on. */
    static String displayInfo(Component c) {
		GraphicsConfiguration gc = c.getGraphicsConfiguration();
		// The configuration is null until the component has been added to a displayed window.
		if (gc == null) return "no GraphicsConfiguration yet (window not shown?)";
		GraphicsDevice dev = gc.getDevice();
		DisplayMode dm = dev.getDisplayMode();
		AffineTransform t = gc.getDefaultTransform();
		return String.format("display=%s bounds=%dx%d mode=%dx%d refresh=%s bitDepth=%d backingScale=%.2fx%.2f",
				dev.getIDstring(), gc.getBounds().width, gc.getBounds().height, dm.getWidth(), dm.getHeight(),
				dm.getRefreshRate() == 0 ? "unknown" : dm.getRefreshRate() + "Hz", dm.getBitDepth(),
				t.getScaleX(), t.getScaleY());
	}

    private DjVideoWindow() {
		frame = new JFrameBorderless(true);
		frame.setTitle("QUP DJ - Visuals");
		frame.setIconImages(DrabeRel.Utils.AppIcon.images());
		frame.setDefaultCloseOperation(javax.swing.JFrame.HIDE_ON_CLOSE);
		frame.getContentPane().setBackground(Color.BLACK);
		frame.getContentPane().setLayout(new BorderLayout());
		// qup.dj.vsync: "monitor" (default) paces presents to the monitor's vblank,
		// "swap"/"true" use the GL swap interval instead.
		String djVsync = System.getProperty("qup.dj.vsync", "monitor");
		boolean monitorPaced = "monitor".equalsIgnoreCase(djVsync);
		gl = GL_ENABLED ? new DjGlSurface(
			"swap".equalsIgnoreCase(djVsync) || "true".equalsIgnoreCase(djVsync),
			Boolean.getBoolean("qup.dj.uncapped")) : null;
		// The vblank pacer is attached only in "monitor" mode without qup.dj.uncapped.
		// "swap"/"true" pass swap-interval vsync to DjGlSurface, and any other value gets neither.
		if (gl != null && monitorPaced && !Boolean.getBoolean("qup.dj.uncapped"))
			gl.setPresentPacer(new DrabeRel.Gl.WinVblankPacer(gl.component()));
		Component content = gl != null ? gl.component() : windowSurface;
		frame.getContentPane().add(content, BorderLayout.CENTER);
		frame.setSize(720, 480);

		// Standard video-window context menu (persists layout, resets position).
		this.menu = VideoWindowShell.standardMenu(frame, this::persist, this::resetPosition);
		if (gl == null) {
			windowSurface.setComponentPopupMenu(menu);
		} else {
			// The GL canvas gets an explicit popup trigger showing the same menu,
			// heavyweight so it is drawn above the canvas.
			menu.setLightWeightPopupEnabled(false);
			content.addMouseListener(new java.awt.event.MouseAdapter() {
				private void maybe(java.awt.event.MouseEvent e) {
					// Both press and release are checked because platforms differ on which event
					// is the popup trigger.
					if (e.isPopupTrigger())
						menu.show(e.getComponent(), e.getX(), e.getY());
				}
				@Override public void mousePressed(java.awt.event.MouseEvent e) { maybe(e); }
				@Override public void mouseReleased(java.awt.event.MouseEvent e) { maybe(e); }
			});
		}
		// Restore last position/size if sane, else center.
		Rectangle saved = savedBounds();
		// The saved bounds are applied before the component listener is added, so restoring them
		// does not write them straight back.
		if (saved != null) frame.setBounds(WindowLayoutConfig.clampToVisibleDesktop(saved));
		else frame.setLocationRelativeTo(null);
		frame.addComponentListener(new ComponentAdapter() {
			@Override public void componentMoved(ComponentEvent e) { persist(); }
			@Override public void componentResized(ComponentEvent e) { persist(); }
		});

		// Visualization changes may arrive on any thread; they are moved to the EDT before being
		// applied.
		PluginLoader.addActiveVisualizationListener(v -> SwingUtilities.invokeLater(() -> setVisualization(v)));
		start();
	}

    private static Rectangle savedBounds() {
		WindowLayoutConfig cfg = WindowLayoutConfig.get();
		int x = cfg.getInt("djVideo.x", Integer.MIN_VALUE), y = cfg.getInt("djVideo.y", Integer.MIN_VALUE);
		int w = cfg.getInt("djVideo.w", -1), h = cfg.getInt("djVideo.h", -1);
		// A missing x, or a width or height under 100, means no usable saved layout; y is not
		// checked separately. Any returned bounds are still clamped to the visible desktop by the
		// caller.
		if (x == Integer.MIN_VALUE || w < 100 || h < 100) return null;
		return new Rectangle(x, y, w, h);
	}
    private void persist() {
		WindowLayoutConfig cfg = WindowLayoutConfig.get();
		cfg.setInt("djVideo.x", frame.getX());
		cfg.setInt("djVideo.y", frame.getY());
		cfg.setInt("djVideo.w", frame.getWidth());
		cfg.setInt("djVideo.h", frame.getHeight());
	}

    /** Preview surface for the DJ Program panel, showing the same frames as the window. */
    public JComponent previewComponent() {
		// The preview shows the window's full composite scaled down, not a separate render.
		previewSurface.setPreferredSize(new Dimension(160, 90));
		previewSurface.setMinimumSize(new Dimension(80, 45));
		return previewSurface;
	}

    /** Set/clear the background (null = black) from the active visualization. */
    public void setVisualization(VisualizationPlugin v) {
		BackgroundSource old = background;
		viz = v;
		if (gl != null) {
			// On the GL path the GL surface draws the visualization itself, so no Swing
			// BackgroundSource is kept. Only the Swing path wraps the plugin in a
			// VisualizationSource.
			gl.setVisualization(v);
			background = null;
		} else {
			background = (v == null) ? null : new VisualizationSource(v);
		}
		// The old source is closed after the new one is installed, so compose() never sees a null
		// background in between. Close failures are ignored.
		if (old != null) try { old.close(); } catch (Throwable ignore) {}
	}
    /** Currently selected visualization (null = black). */
    public VisualizationPlugin visualization() { return viz; }

    // --- Detachable-window API ---
    public void showWindow() { if (!frame.isVisible()) frame.setVisible(true); frame.toFront(); }
    public void hideWindow() { frame.setVisible(false); }
    public boolean isWindowShowing() { return frame.isVisible(); }
    /** Underlying frame. */
    public JFrameBorderless windowFrame() { return frame; }
    /** Snap back onto the main window (context-menu remedy for "lost off-screen"). */
    public void resetPosition() { VideoWindowShell.resetOver(frame, Main.f, 720, 480); }

    /** Starts rendering (no-op when already running or after stop()). In GL mode
     *  the deck sources are handed to the GL surface; otherwise a daemon render
     *  thread drives the Swing surfaces. */
    public synchronized void start() {
		if (running || shutDown) return;
		running = true;
		if (gl != null) {
			// On the GL path no Swing render thread runs; the GL surface pulls frames through
			// these callbacks and pushes unpooled preview images.
			gl.setPreviewConsumer(previewSurface::show);
			gl.setElapsedSource(DjVideoWindow::louderElapsed);
			gl.setSceneTick(DjVideoWindow::advanceDeckCdg);
			gl.setCdgSource(DjVideoWindow::fillCdgLayers);
			gl.setVideoSource(DjVideoWindow::fillVideoLayers);
			gl.setVisualization(viz);
			gl.start();
			return;
		}
		renderThread = new Thread(this::renderLoop, "DJ-Visuals");
		renderThread.setDaemon(true);
		renderThread.start();
	}

    /** GL scene tick: advances each loaded deck's CDG. */
    private static void advanceDeckCdg() {
		DeckMixer m = DeckMixer.get();
		if (m == null) return;
		advanceOne(m.a());
		advanceOne(m.b());
	}

    /** Copies each loaded deck's CDG frame, fader gain and packet count into the
     *  GL layers (per-deck {@code faderGain()}, like the Swing composite). */
    private static void fillCdgLayers(DjCdgLayer.Layer a, DjCdgLayer.Layer b) {
		DeckMixer m = DeckMixer.get();
		if (m == null) return;
		fillOne(a, m.a());
		fillOne(b, m.b());
	}
    private static void fillOne(DjCdgLayer.Layer l, Deck d) {
		if (d == null) return;
		DeckCdg cdg = d.cdg();
		if (cdg == null || !cdg.isLoaded()) return;
		l.set(cdg.frame(), d.faderGain(), cdg.packetsPlayed());
	}

    /** Copies each loaded deck's video frame, size, fader gain and frame version
     *  into the GL layers. */
    private static void fillVideoLayers(DjVideoLayer.Layer a, DjVideoLayer.Layer b) {
		DeckMixer m = DeckMixer.get();
		if (m == null) return;
		fillOneVideo(a, m.a());
		fillOneVideo(b, m.b());
	}
    private static void fillOneVideo(DjVideoLayer.Layer l, Deck d) {
		if (d == null) return;
		DeckVideoSource v = d.video();
		if (v == null || !v.isLoaded()) return;
		l.set(v.frame(), v.width(), v.height(), d.faderGain(), v.frameVersion());
	}
    private static void advanceOne(Deck d) {
		if (d == null) return;
		DeckCdg cdg = d.cdg();
		if (cdg == null || !cdg.isLoaded()) return;
		d.advanceCdg();
	}
    /** Elapsed seconds of the louder deck (0 when none) for the GL scene time --
     *  the same rule the Swing composite uses for the background. */
    private static double louderElapsed() {
		try {
			DeckMixer m = DeckMixer.get();
			if (m == null) return 0;
			Deck w = louder(m);
			return w == null ? 0 : w.elapsedSeconds();
		} catch (Throwable t) {
			return 0;
		}
	}

    /** Stops rendering for good and releases the background source. */
    public synchronized void stop() {
		running = false;
		// shutDown makes the stop permanent: a later start() returns at once even though running
		// is false.
		shutDown = true;
		Thread t = renderThread;
		if (t != null) { t.interrupt(); renderThread = null; }
		if (gl != null) {
			// If the GL thread has not stopped within 2 s, the code below still clears the
			// background and viz fields; only GL teardown is skipped.
			if (!gl.stopAndJoin(2000))
				// GL objects are left alone while the GL thread may still be running.
				System.err.println("[DjVisuals] DJ-GL thread did not stop within 2s -- " +
					"NOT proceeding to tear down GL");
		}
		BackgroundSource b = background; background = null; viz = null;
		if (b != null) try { b.close(); } catch (Throwable ignore) {}
	}

    /** Test seam: enables the GL surface's probe and returns it (null on the Swing path). */
    DjGlSurface glSurface() {
		if (gl != null) gl.enableProbe();
		return gl;
	}
    /** Test seam: the window's popup menu. */
    JPopupMenu contextMenu() { return menu; }
    /** True when the GL surface is active (harness/diagnostics). */
    public boolean isGlBacked() { return gl != null; }

    /** Pixel size of the last background frame (0x0 until one has been drawn). */
    private volatile int bgFrameW, bgFrameH;
    public int backgroundFrameWidth() { return bgFrameW; }
    public int backgroundFrameHeight() { return bgFrameH; }
    /** Frames the Swing fallback has presented. */
    private volatile long swingFrames;
    public long swingFrames() { return swingFrames; }

    private void renderLoop() {
		long next = System.currentTimeMillis();
		while (running && !Thread.currentThread().isInterrupted()) {
			try {
				// The size falls back to the frame size before the surface is laid out, with a
				// floor of 160x120. This keeps compose() from creating zero-sized images.
				int w = Math.max(160, windowSurface.getWidth() > 0 ? windowSurface.getWidth() : frame.getWidth());
				int h = Math.max(120, windowSurface.getHeight() > 0 ? windowSurface.getHeight() : frame.getHeight());
				// One compose; window and preview show the same pooled frame.
				PublishedFrame f = compose(w, h);
				if (f != null) {
					windowSurface.show(f);
					previewSurface.show(f);
					swingFrames++;
					pacingMonitor.tick();
				}
			} catch (Throwable t) {
				// A failed frame is logged; the loop keeps running.
				System.err.println("[DjVisuals] frame failed: " + t);
			}
			next += FRAME_MS;
			long now = System.currentTimeMillis();
			// When a frame overruns its 33 ms budget, the schedule restarts from now instead of
			// trying to catch up. For example, a 50 ms frame is followed by the next frame at
			// once, not by a burst of frames.
			if (next <= now) { next = now; continue; }
			// An interrupt from stop() ends the loop here, as well as through the while condition.
			try { Thread.sleep(next - now); } catch (InterruptedException e) { break; }
		}
	}

    /** A published composite plus which pool slot produced it (-1 = not
     *  pooled, e.g. preview frames handed over by the GL surface). */
    private static final class PublishedFrame {
		final java.awt.image.BufferedImage img;
		final int slot;
		PublishedFrame(java.awt.image.BufferedImage img, int slot) { this.img = img; this.slot = slot; }
	}

    // --- Canvas pool: compose() cycles through these canvases, and a surface
    //     flags a slot while painting it, so rewriting a canvas that is still
    //     being read is counted. ---

    /** Pool depth: {@code -Dqup.dj.raceProbe.poolSize}, default 3, at least 1. */
    private static int resolveCanvasPoolSize() {
		return Math.max(1, Integer.getInteger("qup.dj.raceProbe.poolSize", 3).intValue());
	}

    private final int canvasPoolSize = resolveCanvasPoolSize();
    /**
     * The pool is written only by the render thread, through compose(), which owns these fields.
     */
    private final BufferedImage[] canvasPool = new BufferedImage[canvasPoolSize]; // single-producer, sized to canvasPoolSize
    private int canvasW = -1, canvasH = -1;
    private int nextSlot = 0;
    /** Per slot: set while a surface is painting that canvas. */
    private final java.util.concurrent.atomic.AtomicBoolean[] readInFlight = newFlags(canvasPoolSize);
    private final java.util.concurrent.atomic.AtomicLong bufferReuseHazard = new java.util.concurrent.atomic.AtomicLong();

    private static java.util.concurrent.atomic.AtomicBoolean[] newFlags(int n) {
		java.util.concurrent.atomic.AtomicBoolean[] a = new java.util.concurrent.atomic.AtomicBoolean[n];
		for (int i = 0; i < a.length; i++) a[i] = new java.util.concurrent.atomic.AtomicBoolean();
		return a;
	}

    /** Times a canvas was picked for rewriting while a surface was still painting it. */
    long bufferReuseHazardCount() { return bufferReuseHazard.get(); }

    /** Composes the background and each loaded deck's CDG onto the next pooled
     *  canvas at the given size, recording each draw phase for the race probe.
     *  The preview mirrors the window 1:1, so one compose serves both surfaces. */
    private PublishedFrame compose(int w, int h) {
		// A size change replaces every canvas in the pool at once. Frames already published keep
		// their old images, so a surface can still paint the previous size until it is handed a
		// new frame.
		if (canvasW != w || canvasH != h) {
			for (int i = 0; i < canvasPoolSize; i++)
				canvasPool[i] = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
			canvasW = w; canvasH = h;
		}

		int slot = nextSlot;
		// Round-robin over the pool: with the default size 3 the slots go 0, 1, 2, 0, so a canvas
		// is rewritten two frames after it was published. A pool size of 1 rewrites the canvas
		// every frame.
		nextSlot = (nextSlot + 1) % canvasPoolSize;
		// The hazard is only counted here; the canvas is still rewritten while a surface may be
		// painting it.
		if (readInFlight[slot].get())
			bufferReuseHazard.incrementAndGet();

		java.awt.image.BufferedImage canvas = canvasPool[slot];
		DeckMixer mix = DeckMixer.get();
		Graphics2D g = canvas.createGraphics();
		try {
			raceMonitor.phase(slot, RaceMonitor.PHASE_CLEARING);
			g.setColor(Color.BLACK); g.fillRect(0, 0, w, h);

			raceMonitor.phase(slot, RaceMonitor.PHASE_BG);
			BackgroundSource bg = background;
			if (bg != null) {
				// Background clock follows the louder deck (or 0 if neither plays).
				double elapsed = 0;
				if (mix != null) {
					Deck loud = louder(mix);
					if (loud != null) elapsed = loud.elapsedSeconds();
				}
				java.awt.image.BufferedImage frameImg = bg.frame(elapsed, w, h);
				if (frameImg != null) {
					bgFrameW = frameImg.getWidth(); bgFrameH = frameImg.getHeight();
					g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
					g.drawImage(frameImg, 0, 0, w, h, null);
				}
			}

			raceMonitor.phase(slot, RaceMonitor.PHASE_DECK_A);
			if (mix != null) {
				drawDeckCdg(g, mix.a(), w, h);
				raceMonitor.phase(slot, RaceMonitor.PHASE_DECK_B);
				drawDeckCdg(g, mix.b(), w, h);
			}
		} finally {
			// The phase is marked COMPLETE even when a draw throws, so the probe does not report a
			// slot as stuck mid-compose.
			g.dispose(); // release the graphics context even when a draw fails
			raceMonitor.phase(slot, RaceMonitor.PHASE_COMPLETE);
		}
		return new PublishedFrame(canvas, slot);
	}

    /** Louder deck by effective gain; lone-player fallback. */
    private static Deck louder(DeckMixer mix) {
		boolean ap = mix.a().player().isPlaying(), bp = mix.b().player().isPlaying();
		// Ties go to deck A. When only one deck plays it wins regardless of gain, and null means
		// neither deck plays, which gives the background a time of 0.
		if (ap && bp) return mix.a().effectiveGain() >= mix.b().effectiveGain() ? mix.a() : mix.b();
		if (ap) return mix.a();
		if (bp) return mix.b();
		return null;
	}

    /** Advances one deck's CDG and blends its frame at the deck's fader gain. */
    private void drawDeckCdg(Graphics2D g, Deck d, int w, int h) {
		DeckCdg cdg = d.cdg();
		if (cdg == null || !cdg.isLoaded()) return;
		// On the Swing path the CDG is advanced once per composed frame; on the GL path
		// advanceDeckCdg does this in the scene tick instead.
		d.advanceCdg();
		blendCdg(g, cdg.frame(), d.faderGain(), w, h);
	}

    /** Draws a CDG frame scaled to w x h at the given gain; skips a null frame
     *  or a gain of 0.01 or less. */
    static void blendCdg(Graphics2D g, java.awt.image.BufferedImage frameImg, float gain, int w, int h) {
		if (frameImg == null) return;
		// Gains of 0.01 or less are skipped so a nearly closed fader costs no draw. Gains above 1
		// are clamped for AlphaComposite, which rejects alpha outside 0..1.
		if (gain <= 0.01f) return;                                   // no contribution
		Composite old = g.getComposite();
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.min(1f, gain)));
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(frameImg, 0, 0, w, h, null);
		// Restoring the composite keeps this deck's alpha from carrying over to the next deck
		// drawn on the same Graphics.
		g.setComposite(old);
	}

    /** Paints the published canvas scaled to its bounds. */
    private final class Surface extends JPanel {
		private volatile PublishedFrame current;
		/** Preview surface: its paints are counted separately by the race probe. */
		private final boolean preview;
		/**
		 * The preview flag only selects which probe counters this surface's paints go to.
		 */
		Surface(boolean preview) { this.preview = preview; setBackground(Color.BLACK); setOpaque(true); setPreferredSize(new Dimension(320, 216)); }
		void show(PublishedFrame f) { current = f; repaint(); }
		/** Unpooled image (e.g. a GL preview frame). */
		void show(BufferedImage img) { show(new PublishedFrame(img, -1)); }
		@Override protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			PublishedFrame f = current;
			if (f == null) return;
			// Flag the slot as being read so compose() can count reuse hazards;
			// unpooled frames are drawn without tracking.
			boolean pooled = f.slot >= 0;
			// The flag is set before the draw and cleared in finally, so a failed paint does not
			// leave the slot marked as being read.
			if (pooled) readInFlight[f.slot].set(true);
			try {
				// The stall runs while the slot is flagged, so it widens the window in which
				// compose() can count a reuse hazard.
				raceMonitor.stallPaint();   // injected inside the tracked region
				raceMonitor.onPaint(preview, f.slot);
				g.drawImage(f.img, 0, 0, getWidth(), getHeight(), null);
			} finally {
				if (pooled) readInFlight[f.slot].set(false);
			}
		}
	}

    /** Opt-in ({@code -Dqup.dj.raceProbe}) probe for paints racing the compose:
     *  it records which draw phase each pool slot is in and counts surface paints
     *  by the phase of the canvas they drew. Optional injected delays widen the
     *  windows so a torn frame is easier to see. */
    static final class RaceMonitor {
		// Compose phases; a paint landing in any phase but COMPLETE reads a
		// half-drawn frame.
		static final int PHASE_COMPLETE = 0, PHASE_CLEARING = 1, PHASE_BG = 2,
			PHASE_DECK_A = 3, PHASE_DECK_B = 4;
		private static final String[] PHASE_NAMES = {
			"COMPLETE (safe)", "CLEARING (-> presented frame is solid black)",
			"BG (-> presented frame is background only, no CDG)",
			"DECK_A (-> presented frame is missing deck B's graphics)",
			"DECK_B (-> presented frame caught mid-draw of deck B)"
		};

		private final boolean enabled;
		private final int[] slotPhase; // per pool slot: where compose() is inside that canvas
		private final java.util.concurrent.atomic.AtomicLong[] windowPaints = newCounters();
		private final java.util.concurrent.atomic.AtomicLong[] previewPaints = newCounters();

		/** Sleep after each phase change (0 = none). */
		volatile long injectedDelayNanosPerPhase;
		/** Sleep inside each tracked paint, before the image is drawn (0 = none). */
		volatile long injectedPaintDelayNanos;

		RaceMonitor(boolean enabled, int poolSize) {
			this.enabled = enabled;
			this.slotPhase = new int[poolSize];
		}
		private static java.util.concurrent.atomic.AtomicLong[] newCounters() {
			java.util.concurrent.atomic.AtomicLong[] a = new java.util.concurrent.atomic.AtomicLong[5];
			for (int i = 0; i < a.length; i++) a[i] = new java.util.concurrent.atomic.AtomicLong();
			return a;
		}

		/** Phase-boundary seam (no-op unless opted in). {@code slot} is the
		 *  canvas pool index being drawn. */
		void phase(int slot, int p) {
			if (!enabled) return;
			// Plain int writes from the render thread are read by paints on the EDT without
			// synchronization, so the phase a paint sees is approximate.
			slotPhase[slot] = p;
			long d = injectedDelayNanosPerPhase;
			if (d > 0) {
				try { java.util.concurrent.TimeUnit.NANOSECONDS.sleep(d); }
				catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
			}
		}

		/** Paint seam. {@code slot} < 0 means the canvas did not come from the
		 *  pool; such paints are counted as complete. */
		void onPaint(boolean preview, int slot) {
			if (!enabled) return;
			// Unpooled frames never go through a compose phase, so they are recorded as complete.
			int p = slot < 0 ? PHASE_COMPLETE : slotPhase[slot];
			(preview ? previewPaints : windowPaints)[p].incrementAndGet();
		}

		/** Stall seam, called inside a tracked surface paint (no-op unless opted in). */
		void stallPaint() {
			if (!enabled) return;
			long d = injectedPaintDelayNanos;
			if (d > 0) {
				try { java.util.concurrent.TimeUnit.NANOSECONDS.sleep(d); }
				catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
			}
		}

		boolean isEnabled() { return enabled; }

		/** Paints that landed while their canvas was mid-compose (phases
		 *  CLEARING..DECK_B). */
		long collisions(boolean preview) {
			java.util.concurrent.atomic.AtomicLong[] c = preview ? previewPaints : windowPaints;
			long sum = 0;
			// Index 0 is COMPLETE; indices 1 through 4 are the mid-compose phases.
			for (int i = 1; i <= PHASE_DECK_B; i++) sum += c[i].get();
			return sum;
		}
		long totalPaints(boolean preview) {
			java.util.concurrent.atomic.AtomicLong[] c = preview ? previewPaints : windowPaints;
			long sum = 0; for (java.util.concurrent.atomic.AtomicLong a : c) sum += a.get();
			return sum;
		}
		void reset() {
			for (java.util.concurrent.atomic.AtomicLong a : windowPaints) a.set(0);
			for (java.util.concurrent.atomic.AtomicLong a : previewPaints) a.set(0);
		}
		String report() {
			StringBuilder sb = new StringBuilder();
			for (boolean preview : new boolean[]{false, true}) {
				java.util.concurrent.atomic.AtomicLong[] c = preview ? previewPaints : windowPaints;
				long total = totalPaints(preview), coll = collisions(preview);
				sb.append(preview ? "previewSurface" : "windowSurface").append(": ").append(total)
				    .append(" paints, ").append(coll).append(" landed mid-compose (")
				    .append(total == 0 ? "0.00" : String.format("%.2f", 100.0 * coll / total)).append("%)\n");
				for (int i = 0; i < PHASE_NAMES.length; i++)
					if (c[i].get() != 0) sb.append("    ").append(PHASE_NAMES[i]).append(": ").append(c[i].get()).append('\n');
			}
			return sb.toString();
		}
	}
    /** Opt-in recorder of the intervals between frames presented by the Swing
     *  fallback (up to 20000 samples). */
    static final class PacingMonitor {
		private final boolean enabled;
		private final long[] samples;
		private final java.util.concurrent.atomic.AtomicInteger count = new java.util.concurrent.atomic.AtomicInteger();
		private volatile long lastNanos = -1;
		PacingMonitor(boolean enabled) {
			this.enabled = enabled;
			this.samples = enabled ? new long[20000] : new long[0]; // raw intervals for forensics
		}
		void tick() {      // render thread only -- single writer
			if (!enabled) return;
			long now = System.nanoTime();
			long prev = lastNanos;
			lastNanos = now;
			// The first tick only sets the baseline, so n frames produce n-1 intervals.
			if (prev < 0) return;
			int idx = count.getAndIncrement();
			// Ticks after 20000 samples still advance count but are not stored; sampleCount caps
			// the result at the array length.
			if (idx < samples.length) samples[idx] = now - prev;
		}
		int sampleCount() { return Math.min(count.get(), samples.length); }
		String report() {
			int n = sampleCount();
			if (n == 0) return "no frames sampled";
			long[] copy = java.util.Arrays.copyOf(samples, n);
			java.util.Arrays.sort(copy);
			double min = copy[0] / 1e6, max = copy[n - 1] / 1e6;
			// The percentiles are nearest-rank on the sorted copy. For n=200, p50 is copy[100] and
			// p99 is copy[198].
			double p50 = copy[(int) (n * 0.50)] / 1e6, p99 = copy[Math.min(n - 1, (int) (n * 0.99))] / 1e6;
			long over100 = 0;
			// 100_000_000 ns is 100 ms.
			for (long v : copy) if (v > 100_000_000L) over100++;
			return String.format("n=%d min=%.1fms p50=%.1fms p99=%.1fms max=%.1fms intervals>100ms=%d",
					n, min, p50, p99, max, over100);
		}
	}
}
