package DrabeRel.About.gl;

import DrabeRel.About.CrawlEffect;
import DrabeRel.BuildInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * A {@link JPanel} hosting {@link SceneCanvas}/{@link StarWarsScene} (the GL "Star Wars crawl"
 * scene) with a version label underneath.
 *
 * <ul>
 *   <li>{@link #start()} — starts the scene.</li>
 *   <li>{@link #reset()} — resets the scene.</li>
 *   <li>{@link #setOnFatalFailure} — callback fired once, on the Swing thread, when the
 *       canvas reports a fatal error; polled every 500 ms.</li>
 * </ul>
 */
public final class AboutGlPanel extends JPanel implements CrawlEffect {
	private final StarWarsScene scene;
	private final SceneCanvas canvas;
	private final Timer fatalWatcher;
	/**
	 * Volatile because the flag and callback may be written off the Swing thread while the timer
	 * reads them on it.
	 */
	private volatile boolean failureReported = false;
	private volatile Runnable onFatalFailure;

	public AboutGlPanel() {
		super(new BorderLayout());
		this.scene = new StarWarsScene();
		this.canvas = new SceneCanvas(scene);
		setBackground(Color.BLACK);
		add(canvas, BorderLayout.CENTER);
		JLabel version = new JLabel(BuildInfo.version + "  -  " + BuildInfo.date,
				SwingConstants.CENTER);
		version.setOpaque(true);
		version.setBackground(Color.BLACK);
		version.setForeground(new Color(0x00, 0xCC, 0x00));
		version.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
		version.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
		add(version, BorderLayout.SOUTH);
		// Swing timer, so the callback always runs on the Swing thread; it polls because the
		// canvas only records the fatal error.
		fatalWatcher = new Timer(500, e -> {
			if (failureReported) {
				return;
			}
			Throwable fatal = canvas.fatal();
			if (fatal == null) {
				return;
			}
			// Set before stopping and calling back so the callback fires at most once even if a
			// tick is already queued.
			failureReported = true;
			((Timer) e.getSource()).stop();
			// Read once into a local so a concurrent setOnFatalFailure cannot change it between
			// the null check and the call.
			Runnable cb = onFatalFailure;
			if (cb != null) {
				cb.run();
			}
		});
		fatalWatcher.start();
	}

	/**
	 * A callback set after the failure was already reported is never called.
	 */
	public void setOnFatalFailure(Runnable r) {
		this.onFatalFailure = r;
	}

	@Override
	public void start() {
		scene.start();
	}

	@Override
	public void reset() {
		scene.reset();
	}

	public int contextGeneration() {
		return canvas.contextGeneration();
	}

	public long frameCounter() {
		return canvas.frameCounter();
	}

	public Throwable fatal() {
		return canvas.fatal();
	}
}
