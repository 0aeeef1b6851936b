/*
 * Runs a fixed sequence of checks from main: no stray LWJGL jar, plugin discovery, shared
 * classloading of LWJGL, and a short render whose first and last frames are compared. Every check
 * goes through check, which bumps the static passed or failed counters and prints one line. report
 * prints the totals and ends the JVM, so it runs last, or early when the projectM plugin is
 * missing. The checks depend on order: PluginLoader.loadPlugins must run before the plugin list is
 * searched, and onVisualizationStart before renderFrame.
 */
package DrabeRel.Plugin;

import DrabeRel.RunMode;

import com.cyvatix.plugin.VisualizationPlugin;
import com.cyvatix.plugin.VisualizationPresets;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Regression smoke: checks that no LWJGL jar sits in {@code plugins/lib}, that LWJGL resolves to the
 * app classloader for both the app and the projectM plugin, and that the plugin renders moving frames.
 * Exits with 0 when every check passes, 1 otherwise.
 */
public final class LwjglPackagingSmokeTest
{
	private static int passed = 0;
	private static int failed = 0;

	public static void main(String[] args) throws Exception
	{
		System.out.println("=== P1.5 — LWJGL packaging / karaoke regression smoke ===");
		System.out.println("run mode: " + RunMode.active()
			+ "  (karaoke is the mode under test here)");

		// --- 1. No LWJGL jar in plugins/lib -------------------------------------------------------
		File libDir = new File("plugins/lib");
		File[] strays = libDir.isDirectory()
			? libDir.listFiles((d, n) -> n.toLowerCase().startsWith("lwjgl") && n.toLowerCase().endsWith(".jar"))
			: new File[0];
		// listFiles returns null on an I/O error, so the result is normalised to an empty array
		// before its length is read.
		if (strays == null) strays = new File[0];
		check("no LWJGL jar in plugins/lib", strays.length == 0,
			strays.length == 0 ? "clean" : "STRAY: " + Arrays.toString(strays));

		// --- 2. Discovery -------------------------------------------------------------------------
		PluginLoader.loadPlugins();

		ClassLoader appLoader = LwjglPackagingSmokeTest.class.getClassLoader();
		// If LWJGL is not on the classpath this throws ClassNotFoundException, which propagates
		// out of main before report runs.
		Class<?> fromApp = Class.forName("org.lwjgl.system.Library");
		ClassLoader lwjglLoader = fromApp.getClassLoader();
		check("LWJGL resolves to the app classloader", lwjglLoader == appLoader,
			"org.lwjgl.system.Library loaded by " + lwjglLoader);

		VisualizationPlugin viz = null;
		for (VisualizationPlugin v : PluginLoader.getVisualizationPlugins())
			if (String.valueOf(v.getId()).toLowerCase().contains("projectm")) { viz = v; break; }

		check("projectM plugin discovered", viz != null,
			viz == null ? "NOT FOUND — is plugins/projectm-plugin.jar built?" : viz.getId() + " v" + viz.getVersion());
		// report calls System.exit, so the return is never reached; the later checks cannot run
		// without a plugin.
		if (viz == null) { report(); return; }

		// --- 3. The plugin sees the same (app-loaded) LWJGL it depends on --------------------------
		ClassLoader pluginLoader = viz.getClass().getClassLoader();
		// Passing false skips static initialisation; only the loader that finally defines the
		// class is compared with the app loader.
		Class<?> fromPlugin = Class.forName("org.lwjgl.system.Library", false, pluginLoader);
		check("plugin sees the SAME LWJGL classes", fromPlugin.getClassLoader() == appLoader,
			"plugin loader " + pluginLoader.getClass().getSimpleName()
				+ " delegates LWJGL to " + fromPlugin.getClassLoader());

		// --- 4. Render ----------------------------------------------------------------------------
		check("hasContentFor (probes the native load)", viz.hasContentFor("smoke"),
			"the plugin reports the visualizer as available");

		// Stop cycling and pick a preset deliberately: a directory-qualified name first, then a
		// beatdetect one, otherwise leave the current preset.
		if (viz instanceof VisualizationPresets presets)
		{
			presets.setCycling(false);
			List<String> names = presets.getPresetNames();
			int pick = -1;
			// The pick < 0 condition stops at the first match, and running two passes lets any
			// name containing "/" win over a beatdetect name that comes earlier.
			for (int i = 0; i < names.size() && pick < 0; i++)
				if (names.get(i).contains("/")) pick = i;
			for (int i = 0; i < names.size() && pick < 0; i++)
				if (names.get(i).contains("beatdetect")) pick = i;
			if (pick >= 0)
			{
				presets.selectPreset(pick);
				System.out.println("    preset: " + names.get(pick));
			}
		}

		viz.onVisualizationStart(300, 216);

		BufferedImage first = null, later = null;
		// 90 frames with 33 ms sleeps take about three seconds; the time argument runs from 0.0 to
		// 89/30, about 2.97.
		for (int i = 0; i < 90; i++)
		{
			BufferedImage f = viz.renderFrame(300, 216, i / 30.0);
			// Copies keep first fixed even if the plugin hands back the same image object each
			// time.
			if (f != null) { if (first == null) first = deepCopy(f); later = deepCopy(f); }
			Thread.sleep(33);
		}
		check("frames are produced", first != null && later != null,
			first == null ? "renderFrame never returned an image" : "300x216 frames arriving");
		if (first != null && later != null)
			check("frames are MOVING", differs(first, later),
				differs(first, later) ? "later frame differs from the first" : "IDENTICAL — the visualizer is frozen");

		viz.onVisualizationStop();
		report();
	}

	private static BufferedImage deepCopy(BufferedImage src)
	{
		BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), src.getType());
		out.getGraphics().drawImage(src, 0, 0, null);
		return out;
	}

	private static boolean differs(BufferedImage a, BufferedImage b)
	{
		// A size mismatch counts as different.
		if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight()) return true;
		int diff = 0;
		// Samples every third pixel on both axes, 100 by 72 = 7200 points for 300x216, and reports
		// movement once the 51st differing point is seen.
		for (int y = 0; y < a.getHeight(); y += 3)
			for (int x = 0; x < a.getWidth(); x += 3)
				if (a.getRGB(x, y) != b.getRGB(x, y) && ++diff > 50) return true;
		return false;
	}

	private static void check(String name, boolean ok, String detail)
	{
		if (ok) passed++; else failed++;
		// The name is left-padded to 38 characters so the detail column lines up.
		System.out.printf("  [%s] %-38s  %s%n", ok ? "PASS" : "FAIL", name, detail);
	}

	private static void report()
	{
		System.out.printf("%n%d passed, %d failed%n", passed, failed);
		System.exit(failed == 0 ? 0 : 1);
	}

	private LwjglPackagingSmokeTest() {}
}
