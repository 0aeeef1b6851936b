package DrabeRel.Plugin;

import DrabeRel.Main;

import java.awt.Component;
import java.awt.Container;
import java.io.File;

import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Shot-mode hook for every tab of a Media Library plugin leaf.
 *
 * <p>The spec is {@code <leaf-name>} or {@code <leaf-name>;<output-dir>}; the output directory defaults to
 * {@code mediatab-shots}. The leaf name is the media-tree label of a plugin.
 *
 * <p>For every tab of the leaf's showing tabbed pane this selects the tab and writes a PNG named
 * {@code <leaf>-<tab>.png} after the tab's title. If no tabbed pane is showing, the whole pane is captured.
 *
 * <p>Table column diagnostics (actual and preferred widths, viewport width, row count) go to stderr.
 */
public class MediaTabShot
{
	public static void run(String spec)
	{
		try
		{
			String name = spec;
			File outDir = new File("mediatab-shots");
			// The last ';' splits the spec, so a leaf name may itself contain ';'. Requiring semi
			// > 0 means a leading ';' is kept in the name.
			int semi = spec.lastIndexOf(';');
			if (semi > 0)
			{
				name = spec.substring(0, semi);
				outDir = new File(spec.substring(semi + 1));
			}
			outDir.mkdirs();

			// This must match the media tree's plugin leaf key: the name is lowercased and every
			// non a-z0-9 character becomes '_'. For example, "My Tab" gives "plugin:my_tab".
			String key = "plugin:" + name.toLowerCase().replaceAll("[^a-z0-9]", "_");
			System.err.println("[mediaTabShot] leaf key = " + key + "  ->  " + outDir);

			if (Main.mediaLibrary == null)
			{
				System.err.println("[mediaTabShot] FAIL: media library window not constructed");
				return;
			}

			Main.mediaLibrary.selectLeaf(key);
			settle();

			Component content = Main.mediaLibrary.getContent();
			if (content == null)
			{
				System.err.println("[mediaTabShot] FAIL: media library has no content");
				return;
			}

			JTabbedPane tp = findShowingTabbedPane(content);
			AutomationImpl automation = new AutomationImpl();

			if (tp == null)
			{
				// The file is named with the raw leaf name, not the key, so characters that are
				// illegal in filenames there will make the capture fail.
				File f = automation.capturePane("library", new File(outDir, name + ".png"));
				System.err.println("[mediaTabShot] no JTabbedPane showing; whole-pane shot: " + f);
				report(f);
				return;
			}

			// Select each tab, let it settle, capture it and dump its table measurements.
			for (int i = 0; i < tp.getTabCount(); i++)
			{
				final int idx = i;
				// Swing components must be changed on the EDT. invokeAndWait blocks until the tab
				// switch has happened.
				onEdt(() -> tp.setSelectedIndex(idx));
				settle();
				String tab = tp.getTitleAt(i).toLowerCase().replaceAll("[^a-z0-9]", "_");
				File f = automation.capturePane("library", new File(outDir, name + "-" + tab + ".png"));
				System.err.println("[mediaTabShot] tab '" + tp.getTitleAt(i) + "' -> " + f);
				report(f);
				// This reads the component from tp off the EDT, after settle().
				dumpTables(tp.getComponentAt(idx));
			}
		}
		catch (Throwable t)
		{
			System.err.println("[mediaTabShot] blew up:");
			t.printStackTrace();
		}
	}

	private static void report(File f)
	{
		if (f == null || !f.exists() || f.length() == 0)
			System.err.println("[mediaTabShot]   WARNING: nothing was captured");
		else
			System.err.println("[mediaTabShot]   ok, " + f.length() + " bytes");
	}

	/**
	 * Prints, for the first table found, whether it is as wide as its viewport and how its columns are sized.
	 */
	private static void dumpTables(Component c)
	{
		// Only the first JTable is reported, because this branch returns without searching deeper.
		if (c instanceof JTable)
		{
			JTable t = (JTable) c;
			StringBuilder b = new StringBuilder();
			TableColumnModel cm = t.getColumnModel();
			for (int i = 0; i < cm.getColumnCount(); i++)
			{
				if (i > 0) b.append(", ");
				TableColumn col = cm.getColumn(i);
				b.append(t.getColumnName(i)).append('=').append(col.getWidth())
					.append('/').append(col.getPreferredWidth());
			}
			Component vp = SwingUtilities.getAncestorOfClass(JViewport.class, t);
			System.err.println("[mediaTabShot]   table " + t.getWidth() + "px"
				+ (vp != null ? " in viewport " + vp.getWidth() + "px" : "")
				+ ", tracksViewportWidth=" + t.getScrollableTracksViewportWidth()
				+ ", rows=" + t.getRowCount());
			System.err.println("[mediaTabShot]   cols (actual/preferred): " + b);
			return;
		}
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents())
				dumpTables(k);
	}

	private static JTabbedPane findShowingTabbedPane(Component c)
	{
		// Only a showing pane counts, so hidden tabbed panes inside other cards are skipped. The
		// search is depth-first, so the first match in component order wins.
		if (c instanceof JTabbedPane && c.isShowing()) return (JTabbedPane) c;
		if (c instanceof Container)
		{
			for (Component k : ((Container) c).getComponents())
			{
				JTabbedPane found = findShowingTabbedPane(k);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static void onEdt(Runnable r)
	{
		try
		{
			// invokeAndWait throws if called on the EDT, so that case runs the task directly.
			if (SwingUtilities.isEventDispatchThread()) r.run();
			else SwingUtilities.invokeAndWait(r);
		}
		catch (Exception e)
		{
			System.err.println("[mediaTabShot] EDT hop failed: " + e);
		}
	}

	private static void settle()
	{
		// The 900 ms sleep is an empirical wait for layout and loading. The empty EDT task then
		// flushes events already queued.
		try { Thread.sleep(900); } catch (InterruptedException ie) {}
		onEdt(() -> {});
	}
}
