package DrabeRel.Skin;

import DrabeRel.Audio.StripRack;
import DrabeRel.Config.Knob;
import DrabeRel.Config.MicStripsConfigPane;
import DrabeRel.Docking.DockablePane;
import DrabeRel.Docking.WindowRegistry;
import DrabeRel.Main;
import DrabeRel.MediaLibrary.MediaLibraryWindow;
import DrabeRel.RunMode;

import FensaLix.SpectrumPanel;
import FensaLix.VUMeterPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;

/**
 * Renders every surface the active skin touches to PNG files at several
 * scales, beside a plain-text report.
 * <p>
 * Shoots each required floating window, the meters (and, in DJ mode, the
 * knobs) pinned at fixed levels, the docked main window, an application
 * popup menu, any showing option dialog, and the Preferences and About
 * boundaries. Output lands in {@code <dir>/<mode>/}.
 * <p>
 * Properties: {@code -Dqup.skinShot.baseline=<dir>} compares each picture
 * with the same-named one under that root, ignoring live regions;
 * {@code -Dqup.skinShot.overlay=true} turns on the skin dev overlay;
 * {@code -Dqup.skinShot.layout=true} also shoots the docked layout;
 * {@code -Dqup.skinShot.layoutOnly=true} skips the floating windows and,
 * together with {@code layout}, stops after the layout shot.
 * <p>
 * {@code qup.dock.arranged} and the docking state found at start are
 * restored at the end.
 */
public final class SkinShot {

	private SkinShot() {
	}

	/** Render scales: native plus one fractional. */
	public static final double[] SCALES = { 1.0, 1.5 };

	/** Skin kinds whose content is live: left out of the baseline
	    comparison. */
	private static final Set<SkinKind> LIVE = Set.of(
			SkinKind.DOT_MATRIX, SkinKind.METER,
			SkinKind.SEVEN_SEGMENT, SkinKind.WAVEFORM);

	/** Skinned ids whose content is live. */
	private static final Set<String> LIVE_IDS = Set.of(
			"cdgPreview.well", "dj.visuals.well", "status.text");

	/** Text that changes between runs. Matched against
	    AbstractButton/JLabel/JTextComponent text only. */
	private static final Pattern LIVE_TEXT = Pattern.compile(
			"You have run .*[0-9,]+ times|Buy Me .[0-9]+.");

	private static PrintWriter report;
	private static int compared;
	private static int differing;

	private static void say(String line) {
		System.out.println("[skinShot] " + line);
		if (report != null) {
			report.println(line);
		}
	}

	/** Run on the EDT and return its value (rethrowing failures). */
	private static <T> T edt(Callable<T> c) throws Exception {
		// References carry the value and any exception out of the EDT lambda, because
		// invokeAndWait returns nothing and its Runnable cannot throw checked exceptions.
		java.util.concurrent.atomic.AtomicReference<T> r =
				new java.util.concurrent.atomic.AtomicReference<>();
		java.util.concurrent.atomic.AtomicReference<Exception> ex =
				new java.util.concurrent.atomic.AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				r.set(c.call());
			} catch (Exception e) {
				ex.set(e);
			}
		});
		// A failure inside the callable is rethrown here on the caller's thread rather than lost
		// on the EDT.
		if (ex.get() != null) {
			throw ex.get();
		}
		return r.get();
	}

	/**
	 * @param dir     directory for the PNGs and the report; created
	 *                if it does not exist
	 */
	public static void run(File dir) throws Exception {
		boolean dj = RunMode.isDj();
		String mode = dj ? "dj" : "karaoke";
		File out = new File(dir, mode);
		out.mkdirs();
		String base = System.getProperty("qup.skinShot.baseline");
		File baseDir = base == null ? null : new File(base, mode);
		report = new PrintWriter(new FileWriter(new File(out, "report.txt")));
		try {
			say("mode " + mode + ", skin " + SkinEngine.describe()
					+ (baseDir == null ? "" : ", baseline " + baseDir));
			boolean overlay = Boolean.getBoolean("qup.skinShot.overlay");
			// A null player window counts as docked, so the final restore docks everything.
			boolean startedDocked = edt(() -> Main.playerWindow == null
					|| Main.playerWindow.isDocked());
			edt(() -> {
				DockablePane.setAllDocked(false);
				return null;
			});
			// Fixed sleeps after each docking change give the windows time to move and repaint;
			// shooting earlier could catch a half-laid-out frame.
			Thread.sleep(3000);   // let the floating windows settle
			if (overlay) {
				edt(() -> {
					SkinDevOverlay.set(true);
					return null;
				});
				Thread.sleep(500);
			}
			for (String key : (Boolean.getBoolean("qup.skinShot.layoutOnly")
					? java.util.List.<String>of()
					: SkinRequired.floatingKeys(dj))) {
				JRootPane root = edt(() -> {
					DockablePane p = WindowRegistry.get(key);
					java.awt.Window w = p == null ? null
							: p.getFloatingWindow();
					return (w instanceof RootPaneContainer && w.isShowing())
							? ((RootPaneContainer) w).getRootPane() : null;
				});
				if (root == null) {
					say("  " + key + ": not showing, skipped");
					continue;
				}
				shoot(root, key, out, baseDir);
			}
			// Remember the arrangement so it can be restored at the end.
			String arranged = System.getProperty("qup.dock.arranged");
			if (Boolean.getBoolean("qup.skinShot.layout")) {
				// The layout shot runs with qup.dock.arranged set to true; the value found at
				// start is kept in arranged and put back before either return.
				System.setProperty("qup.dock.arranged", "true");
				edt(() -> {
					DockablePane.setAllDocked(true);
					return null;
				});
				Thread.sleep(3000);
				JRootPane laid = edt(() -> {
					DockablePane lib = WindowRegistry.get("medialibrary");
					java.awt.Window w = lib == null ? null
							: SwingUtilities.getWindowAncestor(
							lib.getDockedSlot());
					return w instanceof RootPaneContainer
							? ((RootPaneContainer) w).getRootPane() : null;
				});
				if (laid != null) {
					shoot(laid, "layout", out, null);
				} else {
					say("  layout: main window not found");
				}
				edt(() -> {
					DockablePane.setAllDocked(false);
					return null;
				});
				Thread.sleep(1500);
				if (Boolean.getBoolean("qup.skinShot.layoutOnly")) {
					if (arranged == null) {
						System.clearProperty("qup.dock.arranged");
					} else {
						System.setProperty("qup.dock.arranged", arranged);
					}
					boolean back = startedDocked;
					edt(() -> {
						DockablePane.setAllDocked(back);
						return null;
					});
					// In layoutOnly mode with layout set, the run stops here after restoring the
					// arrangement and docking, so no meters, docked, menu or boundary shots are
					// taken.
					return;
				}
			}
			// The property is forced to false for the rest of the run and only restored at the
			// end.
			System.setProperty("qup.dock.arranged", "false");
			meters(dj, out, baseDir);
			edt(() -> {
				DockablePane.setAllDocked(true);
				return null;
			});
			Thread.sleep(3000);
			JRootPane main = edt(() -> {
				DockablePane lib = WindowRegistry.get("medialibrary");
				java.awt.Window w = lib == null ? null
						: SwingUtilities.getWindowAncestor(lib.getDockedSlot());
				return w instanceof RootPaneContainer
						? ((RootPaneContainer) w).getRootPane() : null;
			});
			// Size the main window so its root pane matches the
			// baseline's docked picture, so the two can be compared.
			Dimension want = null;
			if (baseDir != null
					&& new File(baseDir, "docked@1x.png").isFile()) {
				BufferedImage bi = ImageIO.read(
						new File(baseDir, "docked@1x.png"));
				want = new Dimension(bi.getWidth(), bi.getHeight());
			}
			if (main != null && want != null) {
				Dimension size = want;
				edt(() -> {
					java.awt.Window w = SwingUtilities
							.getWindowAncestor(main);
					Dimension now = main.getSize();
					// Only the root pane size is known from the baseline, so the window is resized
					// by the difference, keeping its frame and decorations.
					w.setSize(w.getWidth() + size.width - now.width,
							w.getHeight() + size.height - now.height);
					w.validate();
					return null;
				});
				Thread.sleep(1500);
			}
			if (overlay) {
				edt(() -> {
					SkinDevOverlay.set(false);
					// Turning the overlay off and on again makes it pick up the window's new size
					// and docking.
					SkinDevOverlay.set(true);
					return null;
				});
				Thread.sleep(500);
			}
			if (main != null) {
				shoot(main, "docked", out, baseDir);
			} else {
				say("  docked: main window not found");
			}
			if (overlay) {
				edt(() -> {
					SkinDevOverlay.set(false);
					return null;
				});
			}
			// The application menu, shown as a popup over the main window.
			if (main != null) {
				JPopupMenu menu = edt(() -> {
					JPopupMenu m = new JPopupMenu();
					m.add(new javax.swing.JMenuItem("Undock"));
					Main.populateAppMenu(m);
					m.show(main, 40, 40);
					return m;
				});
				Thread.sleep(1200);
				// Arm the second item so the armed state is in the picture.
				edt(() -> {
					// The armed state is set only if a second item exists and is a JMenuItem;
					// index 0 is the Undock item added first.
					if (menu.getComponentCount() > 1
							&& menu.getComponent(1)
							instanceof javax.swing.JMenuItem) {
						((javax.swing.JMenuItem) menu.getComponent(1))
								.setArmed(true);
					}
					return null;
				});
				Thread.sleep(400);
				for (double s : SCALES) {
					String name = "menu@" + (s == 1.0 ? "1x" : "1.5x")
							+ ".png";
					BufferedImage img = edt(() -> render(menu, s));
					ImageIO.write(img, "png", new File(out, name));
					say("  " + name + " " + img.getWidth() + "x"
							+ img.getHeight());
				}
				edt(() -> {
					menu.setVisible(false);
					return null;
				});
			}
			// Any option dialog that is showing, other than a skin boundary.
			JRootPane dlg = edt(() -> {
				for (java.awt.Window w : java.awt.Window.getWindows()) {
					// Boundary dialogs and empty dialogs are skipped; only a dialog whose first
					// content child is a JOptionPane is shot, and only the first one found.
					if (!w.isShowing() || !(w instanceof JDialog)
							|| SkinTheme.isBoundary(w)
							|| ((JDialog) w).getContentPane()
							.getComponentCount() == 0) {
						continue;
					}
					if (((JDialog) w).getContentPane().getComponent(0)
							instanceof JOptionPane) {
						return ((JDialog) w).getRootPane();
					}
				}
				return null;
			});
			if (dlg != null) {
				shoot(dlg, "dialog", out, null);
			}
			boundary("preferences", () -> Main.showPreferences(),
					() -> Main.cp, out, baseDir);
			boundary("about", () -> {
						if (Main.instance != null) {
							Main.instance.showAbout();
						}
					},
					() -> {
						for (java.awt.Window w : java.awt.Window
								.getWindows()) {
							if (w.isShowing() && w.getClass().getName()
									.equals("DrabeRel.About"
											+ ".AboutPane")) {
								return w;
							}
						}
						return null;
					},
					out, baseDir);
			// Restore the arrangement and the docking state found at start.
			if (arranged == null) {
				System.clearProperty("qup.dock.arranged");
			} else {
				System.setProperty("qup.dock.arranged", arranged);
			}
			boolean back = startedDocked;
			edt(() -> {
				DockablePane.setAllDocked(back);
				return null;
			});
			Thread.sleep(1500);
			if (baseDir != null) {
				say(differing == 0
						? "SAME AS BASELINE: " + compared + " pictures"
						: "DIFFERS FROM BASELINE: " + differing
						+ " of " + compared + " pictures");
			}
		} finally {
			// The report is closed and cleared even on failure, so say() afterwards prints only to
			// the console.
			report.close();
			report = null;
		}
	}

	/**
	 * Open one modal boundary, wait for its Close button to show, bring
	 * any EULA tab to the front, shoot it and hide it again.
	 */
	private static void boundary(String key, Runnable open,
			java.util.function.Supplier<java.awt.Window> find,
			File out, File baseDir)
			throws Exception {
		// invokeLater is used, not edt(), because the boundaries are modal: waiting on the EDT for
		// open would block until the dialog closed.
		javax.swing.SwingUtilities.invokeLater(open);
		java.awt.Window w = null;
		// The window is polled every 250 ms for up to 40 tries, about 10 seconds, before the
		// boundary is skipped.
		for (int i = 0; i < 40
				&& (w == null || !w.isShowing()); i++) {
			Thread.sleep(250);
			w = edt(() -> find.get());
		}
		if (w == null || !w.isShowing()) {
			say("  " + key + ": did not open, skipped");
			return;
		}
		java.awt.Window win = w;
		// Waits up to 120 times 500 ms, one minute, for a showing Close button; after that the
		// window is shot anyway.
		for (int i = 0; i < 120; i++) {
			boolean counting = edt(() -> {
				for (Component c : descendants(win,
						javax.swing.AbstractButton.class)) {
					String t = ((javax.swing.AbstractButton) c).getText();
					if ("Close".equals(t) && c.isShowing()) {
						return false;
					}
				}
				return true;
			});
			if (!counting) {
				break;
			}
			Thread.sleep(500);
		}
		// Bring any EULA tab to the front, then let it lay out.
		edt(() -> {
			for (Component c : descendants(win, javax.swing.JTabbedPane.class)) {
				javax.swing.JTabbedPane tp = (javax.swing.JTabbedPane) c;
				for (int i2 = 0; i2 < tp.getTabCount(); i2++) {
					if ("EULA".equals(tp.getTitleAt(i2))) {
						tp.setSelectedIndex(i2);
					}
				}
			}
			return null;
		});
		Thread.sleep(1500);
		JRootPane root = edt(() -> win instanceof RootPaneContainer
				? ((RootPaneContainer) win).getRootPane() : null);
		// Select the EULA tab again right before each render.
		Runnable eula = () -> {
			for (Component c : descendants(win, javax.swing.JTabbedPane.class)) {
				javax.swing.JTabbedPane tp = (javax.swing.JTabbedPane) c;
				for (int i2 = 0; i2 < tp.getTabCount(); i2++) {
					if ("EULA".equals(tp.getTitleAt(i2))) {
						tp.setSelectedIndex(i2);
					}
				}
			}
			win.validate();
		};
		if (root != null) {
			shoot(root, key, out, baseDir, eula);
		}
		edt(() -> {
			win.setVisible(false);
			return null;
		});
		Thread.sleep(500);
	}

	private static void shoot(JRootPane root, String key, File out,
			File baseDir) throws Exception {
		shoot(root, key, out, baseDir, null);
	}

	private static void shoot(JRootPane root, String key, File out,
			File baseDir, Runnable before) throws Exception {
		for (double s : SCALES) {
			String name = key + "@" + (s == 1.0 ? "1x" : "1.5x") + ".png";
			BufferedImage img = edt(() -> {
				if (before != null) {
					before.run();
				}
				return render(root, s);
			});
			// Live regions are computed after the render and from the same root and scale, so
			// rectangles line up with the picture's pixels.
			List<Rectangle> live = edt(() -> liveRegions(root, s));
			File f = new File(out, name);
			ImageIO.write(img, "png", f);
			String verdict = "";
			if (baseDir != null) {
				File bf = new File(baseDir, name);
				if (!bf.isFile()) {
					verdict = "  (no baseline)";
				} else {
					BufferedImage b = ImageIO.read(bf);
					int d = diff(b, img, live);
					// Only pictures that have a baseline file count toward compared and differing.
					compared++;
					if (d != 0) {
						differing++;
					}
					verdict = d == 0 ? "  same"
							: (d == Integer.MAX_VALUE
							? "  DIFFERENT SIZE (baseline "
							+ b.getWidth() + "x" + b.getHeight() + ")"
							: "  DIFFERS: " + d + " px outside "
							+ live.size() + " live regions");
				}
			}
			say("  " + name + " " + img.getWidth() + "x" + img.getHeight()
					+ verdict);
		}
	}

	/**
	 * Fixed levels the meters are pinned at: { name, spectrum bar level,
	 * VU level, mic meter level, knob value }.
	 */
	private static final Object[][] LEVELS = {
			{ "quiet", 0.12f, -45f, 0.10f, 0.0 },
			{ "mid", 0.50f, -20f, 0.50f, 0.5 },
			{ "clip", 0.93f, -1f, 0.98f, 1.0 } };

	/** Windows whose knobs are shot in DJ mode. */
	private static final String[] KNOB_WINDOWS = {
			"deckAStrip", "deckBStrip", "performA", "performB" };

	/** Set while pinned meters are shot: meter regions then count in
	    the comparison instead of being treated as live. */
	private static volatile boolean pinnedShot;

	private static String[] meterWindows(boolean dj) {
		return dj ? new String[] { "deckA", "deckB", "mixer" }
				: new String[] { "karaokeTransport", "fillerTransport",
				"mix" };
	}

	private static void meters(boolean dj, File out, File baseDir)
			throws Exception {
		say("  -- meters at fixed levels --");
		// Make sure there is at least one mic strip to show meters for.
		edt(() -> {
			// Meters need at least one mic strip to exist; one is added only when the rack is
			// empty, and it is left in place afterwards.
			if (StripRack.get().strips().isEmpty()) {
				StripRack.get().addStrip(-1);
				say("  (added a Mic Effects strip to the test profile)");
			}
			return null;
		});
		Thread.sleep(1000);
		// Select the mic effects page in the library, remembering the
		// previous selection.
		Object[] before = edt(() -> {
			MediaLibraryWindow ml = Main.mediaLibrary;
			if (ml == null) {
				return null;
			}
			TreePath sel = ml.getTree().getSelectionPath();
			ml.selectLeaf("plugin:mic_effects");
			// The old selection is wrapped in an array so a null result means there was no
			// library, while a null element means nothing was selected.
			return new Object[] { sel };
		});
		Thread.sleep(1500);
		// Remember every knob's value so it can be put back afterwards.
		Map<Knob, Double> knobs = edt(() -> {
			Map<Knob, Double> m = new LinkedHashMap<>();
			for (java.awt.Window w : java.awt.Window.getWindows()) {
				for (Component c : descendants(w, JComponent.class)) {
					if (c instanceof Knob) {
						m.put((Knob) c, ((Knob) c).getValue());
					}
				}
			}
			return m;
		});
		for (Object[] lv : LEVELS) {
			String name = (String) lv[0];
			float bar = (Float) lv[1];
			float vu = (Float) lv[2];
			float mic = (Float) lv[3];
			double kv = ((Double) lv[4]);
			edt(() -> {
				pinAll(bar, vu, mic);
				for (Knob k : knobs.keySet()) {
					// setValueSilent moves knobs to the fixed value for the picture only; it is
					// undone by the loop after all levels are shot.
					k.setValueSilent(kv);
				}
				return null;
			});
			Thread.sleep(400);
			for (String key : meterWindows(dj)) {
				JRootPane root = rootOf(key);
				if (root != null) {
					shootPinned(root, "meters-" + name + "-" + key, out, baseDir);
				}
			}
			if (dj) {
				for (String key : KNOB_WINDOWS) {
					JRootPane root = rootOf(key);
					if (root != null) {
						shootPinned(root, "knobs-" + name + "-" + key, out, baseDir);
					}
				}
			}
			JRootPane lib = rootOf("medialibrary");
			if (lib != null) {
				shootPinned(lib, "meters-" + name + "-micEffects", out, baseDir);
			}
		}
		edt(() -> {
			// Unpinning and knob restore happen together on the EDT so no frame shows meters live
			// with knobs still pinned.
			unpinAll();
			for (Map.Entry<Knob, Double> e : knobs.entrySet()) {
				e.getKey().setValueSilent(e.getValue());
			}
			return null;
		});
		// Put the library selection back where it was.
		if (before != null && before[0] != null) {
			edt(() -> {
				Main.mediaLibrary.getTree().setSelectionPath(
						(TreePath) before[0]);
				return null;
			});
		}
		Thread.sleep(1000);
	}

	private static JRootPane rootOf(String key) throws Exception {
		return edt(() -> {
			DockablePane p = WindowRegistry.get(key);
			java.awt.Window w = p == null ? null : p.getFloatingWindow();
			return (w instanceof RootPaneContainer && w.isShowing())
					? ((RootPaneContainer) w).getRootPane() : null;
		});
	}

	/** Pin every visual meter to a fixed level: the spectrum panels to
	    [bar] with a matching peak row, every VU meter to [vu] with the
	    peak 4 above (capped at 0), and every mic strip meter to [mic]. */
	private static void pinAll(float bar, float vu, float mic) {
		// Forty bands of bar heights; the cosine gives each band a factor between 0.5 and 1.0, so
		// with bar 0.5 the heights run from 0.25 to 0.5, and each peak sits 0.10 above its bar,
		// capped at 1.
		int n = 40;
		float[] h = new float[n];
		float[] p = new float[n];
		for (int i = 0; i < n; i++) {
			// Vary the bar heights across the bands.
			float shape = 0.75f + 0.25f
					* (float) Math.cos(i * 0.6);
			h[i] = Math.max(0, Math.min(1, bar * shape));
			p[i] = Math.min(1, h[i] + 0.10f);
		}
		for (java.awt.Window w : java.awt.Window.getWindows()) {
			for (Component c : descendants(w, JComponent.class)) {
				if (c instanceof SpectrumPanel) {
					((SpectrumPanel) c).pinForShot(h, p);
				} else if (c instanceof VUMeterPanel) {
					((VUMeterPanel) c).pinForShot(
							vu, Math.min(0, vu + 4));
				} else if (c instanceof MicStripsConfigPane) {
					((MicStripsConfigPane) c).pinMetersForShot(mic);
				}
			}
		}
	}

	private static void unpinAll() {
		for (java.awt.Window w : java.awt.Window.getWindows()) {
			for (Component c : descendants(w, JComponent.class)) {
				if (c instanceof SpectrumPanel) {
					((SpectrumPanel) c).unpinForShot();
				} else if (c instanceof VUMeterPanel) {
					((VUMeterPanel) c).unpinForShot();
				} else if (c instanceof MicStripsConfigPane) {
					((MicStripsConfigPane) c).unpinMetersForShot();
				}
			}
		}
	}

	/** Shoot a pinned payload: see pinnedShot. */
	private static void shootPinned(JRootPane root, String key,
			File out, File baseDir) throws Exception {
		// The flag is volatile because it is set on this thread and read by liveRegions on the
		// EDT; finally clears it even if a shot fails, so later shots go back to treating meters
		// as live.
		pinnedShot = true;
		try {
			shoot(root, key, out, baseDir);
		} finally {
			pinnedShot = false;
		}
	}

	/** Render a component at scale [s] into an RGB image. */
	static BufferedImage render(JComponent c, double s) {
		// Sizes are ceiled and kept at least 1, because a zero-sized BufferedImage cannot be
		// created; a 101-pixel width at 1.5x gives 152.
		int w = Math.max(1, (int) Math.ceil(c.getWidth() * s));
		int h = Math.max(1, (int) Math.ceil(c.getHeight() * s));
		// TYPE_INT_RGB has no alpha, so transparent areas render as black and stay comparable with
		// the alpha-blind diff.
		BufferedImage img = new BufferedImage(w, h,
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.scale(s, s);
			// printAll paints the whole tree into the image without needing it on screen, and
			// g.scale makes the same layout come out at each render scale.
			c.printAll(g);
		} finally {
			g.dispose();
		}
		return img;
	}

	/** Rectangles (in target-scale pixels) whose pixels are EXCLUDED
	    from the comparison: scrollbars, components showing live text,
	    and skinned components of a live kind or id. */
	static List<Rectangle> liveRegions(JComponent root, double s) {
		List<Rectangle> l = new ArrayList<>();
		// Scrollbars are always treated as live.
		for (Component c : descendants(root, javax.swing.JScrollBar.class)) {
			addScaled(l, c, root, s);
		}
		// Components whose text matches LIVE_TEXT, with a margin around them.
		for (Component c : descendants(root, JComponent.class)) {
			String t = c instanceof AbstractButton
					? ((AbstractButton) c).getText()
					: c instanceof JLabel
					? ((JLabel) c).getText()
					: c instanceof JTextComponent
					? ((JTextComponent) c).getText()
					: null;
			if (t == null || !LIVE_TEXT.matcher(t).find()) {
				continue;
			}
			Rectangle r = addScaled(l, c, root, s);
			if (r != null) {
				// The six-pixel margin scales with s, 9 pixels at 1.5x, so glyphs spilling past
				// the component bounds stay excluded.
				r.grow((int) Math.ceil(6.0 * s), (int) Math.ceil(6.0 * s));
			}
		}
		for (SkinRegistry.Entry e : SkinRegistry.all()) {
			Component c = e.component();
			// Registry entries belong to every window, so only showing components under this root
			// yield regions.
			if (c == null || !c.isShowing()
					|| !SwingUtilities.isDescendingFrom(c, root)) {
				continue;
			}
			if (LIVE.contains(e.kind) || LIVE_IDS.contains(e.id)) {
				// Pinned meters hold still, so they are compared.
				if (pinnedShot && e.kind == SkinKind.METER) {
					continue;
				}
				addScaled(l, c, root, s);
			}
		}
		return l;
	}

	private static Rectangle addScaled(List<Rectangle> l, Component c,
			JComponent root, double s) {
		// A component that is not showing adds no region and returns null, which callers must
		// check before growing it.
		if (!c.isShowing()) {
			return null;
		}
		// Bounds are in the parent's space, so they are converted to root coordinates before
		// scaling to image pixels.
		Rectangle r = SwingUtilities.convertRectangle(
				c.getParent(), c.getBounds(), root);
		// Floor origins / ceil extents so a 1.5x region always covers
		// its full on-screen footprint.
		Rectangle out = new Rectangle(
				(int) Math.floor(r.x * s) - 1,
				(int) Math.floor(r.y * s) - 1,
				(int) Math.ceil(r.width * s) + 2,
				(int) Math.ceil(r.height * s) + 2);
		l.add(out);
		return out;
	}

	/**
	 * Recursive walk that also looks inside matching components; the root itself is never
	 * included.
	 */
	private static List<Component> descendants(Container root, Class<?> need) {
		List<Component> out = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (need.isInstance(c)) {
				out.add(c);
			}
			if (c instanceof Container) {
				out.addAll(descendants((Container) c, need));
			}
		}
		return out;
	}

	/** Count pixels that differ OUTSIDE the live regions, ignoring
	    the alpha channel. Differing pixels INSIDE a region are not
	    counted; differing size is reported as MAX_VALUE. */
	static int diff(BufferedImage a, BufferedImage b, List<Rectangle> live) {
		// Different sizes return MAX_VALUE at once, so shoot() can report the baseline's size
		// instead of a pixel count; a real count can only reach MAX_VALUE on an image of over two
		// billion pixels.
		if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight()) {
			return Integer.MAX_VALUE;
		}
		int n = 0;
		for (int y = 0; y < a.getHeight(); y++) {
			for (int x = 0; x < a.getWidth(); x++) {
				// Masking with 0xFFFFFF drops the alpha byte, so two pixels that differ only in
				// alpha count as equal.
				if ((a.getRGB(x, y) & 0xFFFFFF)
						== (b.getRGB(x, y) & 0xFFFFFF)) {
					continue;
				}
				boolean inLive = false;
				// Every differing pixel is tested against every live rectangle, so cost grows with
				// differing pixels times regions; matching pixels skip this loop.
				for (Rectangle r : live) {
					if (r.contains(x, y)) {
						inLive = true;
						break;
					}
				}
				if (!inLive) {
					n++;
				}
			}
		}
		return n;
	}
}
