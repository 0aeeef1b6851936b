/*
 * Blocks each presentation until the next vertical blank of the monitor that currently holds the
 * window, using the D3DKMT vblank wait from gdi32 through JNA. waitForRefresh finds the window's
 * monitor again periodically, or whenever no adapter is open. It opens a D3DKMT adapter for that
 * monitor's display device through a temporary device context and then waits on it. Any failure
 * closes the adapter and makes the call return false; close releases the adapter.
 */
package DrabeRel.Gl;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

import java.awt.Component;

/**
 * Paces presentation on the vertical blank of the monitor the window is on,
 * by waiting on D3DKMT vblank events for that monitor's adapter.
 */
public final class WinVblankPacer implements GlSurface.PresentPacer {
	private final java.awt.Component window;
	private WaitVblank wait;
	private String device;
	private int sinceResolve = RESOLVE_EVERY;
	/**
	 * Volatile so other threads can read it; closeAdapter leaves it at the last device opened.
	 */
	private volatile String monitorName = "(none)";

	public WinVblankPacer(Component window) {
		this.window = window;
	}

	public String monitorName() {
		return monitorName;
	}

	@Override
	public boolean waitForRefresh() {
		try {
			// sinceResolve starts at the limit, so the first call resolves. After a reset to 0,
			// the next 59 calls count 1 to 59 and the 60th reaches 60 and resolves again. While no
			// adapter is open, every call retries.
			if (++sinceResolve >= RESOLVE_EVERY || wait == null) {
				sinceResolve = 0;
				resolve();
			}
			if (wait == null) return false;
			int st = Gdi32.I.D3DKMTWaitForVerticalBlankEvent(wait);
			// Status 0 means the wait succeeded; any other status drops the adapter, so the next
			// call resolves afresh.
			if (st == 0) return true;
			closeAdapter();
			return false;
		} catch (Throwable t) {
			closeAdapter();
			return false;
		}
	}

	private void resolve() {
		var hwndPtr = Native.getComponentPointer(window);
		if (hwndPtr == null) { closeAdapter(); return; }
		var hwnd = new WinDef.HWND(hwndPtr);
		var mon = User32.INSTANCE.MonitorFromWindow(hwnd, User32.MONITOR_DEFAULTTONEAREST);
		var info = new WinUser.MONITORINFOEX();
		if (mon == null || !User32.INSTANCE.GetMonitorInfo(mon, info).booleanValue()) { closeAdapter(); return; }

		String dev = Native.toString(info.szDevice);
		// The same device with an open adapter is kept, so the periodic check causes no reopen.
		if (dev.equals(device) && wait != null) return; // same monitor, adapter still valid

		closeAdapter();
		// The explicit terminator is needed because JNA passes the char array as a raw
		// wide-character buffer.
		var hdc = Gdi32.I.CreateDCW(null, (dev + "\0").toCharArray(), null, null);
		if (hdc == null) return;
		try {
			var o = new OpenAdapter();
			o.hDc = hdc;
			if (Gdi32.I.D3DKMTOpenAdapterFromHdc(o) != 0) return;
			var w = new WaitVblank();
			w.hAdapter = o.hAdapter;
			w.vidPnSourceId = o.vidPnSourceId;
			wait = w;
			device = dev;
			monitorName = dev;
			System.out.println("[GlPacer] following the refresh of " + dev);
		} finally {
			// The DC serves only to open the adapter and is deleted on every path once that has
			// been tried.
			Gdi32.I.DeleteDC(hdc);
		}
	}

	private void closeAdapter() {
		var w = wait;
		// Fields are cleared before the native close, so the pacer counts as closed even if that
		// call throws.
		wait = null;
		device = null;
		if (w == null) return;
		try {
			var c = new CloseAdapter();
			c.hAdapter = w.hAdapter;
			Gdi32.I.D3DKMTCloseAdapter(c);
		} catch (Throwable ignored) {
		}
	}

	@Override
	public void close() {
		closeAdapter();
	}

	interface Gdi32 extends Library {
		Gdi32 I = Native.load("gdi32", Gdi32.class);
		Pointer CreateDCW(char[] driver, char[] device, Pointer output, Pointer initData);
		boolean DeleteDC(Pointer hdc);
		int D3DKMTOpenAdapterFromHdc(OpenAdapter a);
		int D3DKMTWaitForVerticalBlankEvent(WaitVblank w);
		int D3DKMTCloseAdapter(CloseAdapter c);
	}

	public static class OpenAdapter extends Structure {
		public Pointer hDc;
		public int hAdapter, vidPnSourceId, luidLow, luidHigh;

		@Override protected java.util.List<String> getFieldOrder() {
			// JNA lays the fields out in this list's order, not in declaration order, so the LUID
			// halves sit between hAdapter and vidPnSourceId.
			return java.util.List.of("hDc", "hAdapter", "luidLow", "luidHigh", "vidPnSourceId");
		}
	}

	public static class WaitVblank extends Structure {
		public int hAdapter, hDevice, vidPnSourceId;

		@Override protected java.util.List<String> getFieldOrder() {
			return java.util.List.of("hAdapter", "hDevice", "vidPnSourceId");
		}
	}

	public static class CloseAdapter extends Structure {
		public int hAdapter;

		@Override protected java.util.List<String> getFieldOrder() {
			return java.util.List.of("hAdapter");
		}
	}

	/** Re-query the monitor every this many waits, so a move to another
	 * screen is followed. */
	private static final int RESOLVE_EVERY = 60;
}
