/*
 * Provides global hotkeys on Windows: start links the native calls, spawns a daemon platform
 * thread and waits until that thread has a message queue, after which the thread loops on
 * GetMessageW. Hotkeys registered with a null window belong to the registering thread, so register
 * and unregister queue a task, wake the pump with a posted WM_APP and block on a future that the
 * pump completes. WM_HOTKEY messages are handed to the listener on the pump thread. If the pump
 * ends other than through shutdown it records a reason, and from then on register refuses every
 * key.
 */
package DrabeRel.Hotkeys;

import com.cyvatix.plugin.GlobalHotkeyProvider;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.StructLayout;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.VarHandle;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.function.IntConsumer;

import javax.swing.KeyStroke;

/**
 * Global hotkeys on Windows: user32 {@code RegisterHotKey} through java.lang.foreign. One platform
 * daemon thread owns the registrations and pumps {@code GetMessageW}; register and unregister are
 * handed to it, and WM_HOTKEY calls the listener on it.
 */
public final class WindowsGlobalHotkeys implements GlobalHotkeyProvider {

    /**
     * Windows fsModifiers bits; register always adds MOD_NOREPEAT, so holding a key fires it once.
     */
    private static final int MOD_ALT = 0x1, MOD_CONTROL = 0x2, MOD_SHIFT = 0x4, MOD_WIN = 0x8,
            MOD_NOREPEAT = 0x4000;
    private static final int WM_QUIT = 0x0012, WM_HOTKEY = 0x0312, WM_APP = 0x8000;
    private static final int PM_NOREMOVE = 0;
    private static final int ERROR_HOTKEY_ALREADY_REGISTERED = 1409;
    private static final long MSG_SIZE = 48;   // sizeof(MSG) on x64

    /**
     * Static and set once by link(), so every instance shares them; registerHotKey captures
     * GetLastError into a callState segment that is read through lastError.
     */
    private static MethodHandle registerHotKey, unregisterHotKey, getMessage, peekMessage,
            postThreadMessage, getCurrentThreadId;
    private static StructLayout callState;
    private static VarHandle lastError;

    /**
     * Injectable so tests can replace native linking; a throw from it marks the provider
     * unavailable.
     */
    private final Runnable ffmSetup;
    /**
     * Work handed to the pump thread, drained after each message and again as the pump exits.
     */
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /**
     * Holds only ids this provider registered, so unregister and the pump's exit release nothing
     * else.
     */
    private final Set<Integer> ids = new HashSet<>();   // touched on the pump thread only
    /**
     * Never null: setListener substitutes a no-op.
     */
    private volatile IntConsumer listener = id -> { };
    private volatile Thread pump;
    /**
     * Native thread id for PostThreadMessageW, set by the pump before start() is released.
     */
    private volatile int pumpThreadId;
    /**
     * Non-null means unusable; register returns it inside a Failed result.
     */
    private volatile String reason;
    /**
     * started makes start one-shot even after a failed link; stopping tells a planned exit apart
     * from a crash and stops onPump from queuing work.
     */
    private volatile boolean started, stopping;

    /** Test hooks. */
    volatile String lastRegisterThread;
    volatile int getMessageErrors;
    volatile boolean dieForTest;

    public WindowsGlobalHotkeys() {
        this(WindowsGlobalHotkeys::link);
    }

    WindowsGlobalHotkeys(Runnable ffmSetup) {
        this.ffmSetup = ffmSetup;
    }

    /** Binds the user32 and kernel32 calls, once per JVM. */
    private static synchronized void link() {
        // A second provider instance reuses the handles already bound.
        if (registerHotKey != null) return;
        Linker l = Linker.nativeLinker();
        SymbolLookup u = SymbolLookup.libraryLookup("user32", Arena.global());
        SymbolLookup k = SymbolLookup.libraryLookup("kernel32", Arena.global());
        var A = ValueLayout.ADDRESS;
        var I = ValueLayout.JAVA_INT;
        var J = ValueLayout.JAVA_LONG;
        // Capturing GetLastError as part of the call keeps the value from being overwritten by
        // later native activity in the JVM.
        callState = Linker.Option.captureStateLayout();
        lastError = callState.varHandle(MemoryLayout.PathElement.groupElement("GetLastError"));
        getMessage = l.downcallHandle(u.find("GetMessageW").orElseThrow(), FunctionDescriptor.of(I, A, A, I, I));
        peekMessage = l.downcallHandle(u.find("PeekMessageW").orElseThrow(), FunctionDescriptor.of(I, A, A, I, I, I));
        postThreadMessage = l.downcallHandle(u.find("PostThreadMessageW").orElseThrow(), FunctionDescriptor.of(I, I, I, J, J));
        unregisterHotKey = l.downcallHandle(u.find("UnregisterHotKey").orElseThrow(), FunctionDescriptor.of(I, A, I));
        getCurrentThreadId = l.downcallHandle(k.find("GetCurrentThreadId").orElseThrow(), FunctionDescriptor.of(I));
        registerHotKey = l.downcallHandle(u.find("RegisterHotKey").orElseThrow(), FunctionDescriptor.of(I, A, I, I, I),
                Linker.Option.captureCallState("GetLastError"));
    }

    @Override public String name() { return "Windows (RegisterHotKey)"; }

    @Override public String unavailableReason() { return reason; }

    @Override public void setListener(IntConsumer l) { listener = l != null ? l : id -> { }; }

    @Override
    public synchronized void start() {
        // A second start does nothing, even after a failed setup.
        if (started) return;
        started = true;
        try {
            ffmSetup.run();
        } catch (Throwable t) {
            // No thread is started; reason makes every later register fail at once.
            reason = "Global hotkeys couldn't start on this machine: " + t.getMessage();
            return;
        }
        CountDownLatch ready = new CountDownLatch(1);
        // Daemon, so the pump never keeps the JVM alive.
        Thread t = Thread.ofPlatform().name("qup-global-hotkeys").daemon(true).unstarted(() -> pump(ready));
        pump = t;
        t.start();
        try {
            // Waiting ensures pumpThreadId is set and the queue exists before any register posts
            // to it; countDown sits in a finally, so this returns even if that setup throws.
            ready.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void pump(CountDownLatch ready) {
        try (Arena arena = Arena.ofConfined()) {
            // One MSG buffer reused by every GetMessageW call; confined to this thread, its only
            // reader.
            MemorySegment msg = arena.allocate(MSG_SIZE, 8);
            try {
                pumpThreadId = (int) getCurrentThreadId.invokeExact();
                // The first PeekMessage gives this thread its message queue, so posts reach it.
                int ignored = (int) peekMessage.invokeExact(msg, MemorySegment.NULL, 0, 0, PM_NOREMOVE);
            } finally {
                ready.countDown();
            }
            while (true) {
                // GetMessageW returns -1 on error, 0 for WM_QUIT and otherwise a message; with a
                // null window it also receives thread messages such as the WM_APP wake-ups.
                int r = (int) getMessage.invokeExact(msg, MemorySegment.NULL, 0, 0);
                if (r == -1) { getMessageErrors++; break; }
                if (r == 0) break;   // WM_QUIT
                if (dieForTest) break;
                // In the x64 MSG, message sits at offset 8 and wParam at 16; for WM_HOTKEY, wParam
                // carries the id given to RegisterHotKey.
                int message = msg.get(ValueLayout.JAVA_INT, 8);
                if (message == WM_HOTKEY) {
                    int id = (int) msg.get(ValueLayout.JAVA_LONG, 16);
                    // Listener errors are logged so one bad handler does not end the pump.
                    try { listener.accept(id); }
                    catch (Throwable t) { System.err.println("[Hotkeys] global hotkey listener failed: " + t); }
                }
                // Queued tasks run after every message, whatever its type, so any message serves
                // waiting register and unregister calls.
                Runnable task;
                while ((task = tasks.poll()) != null) task.run();
            }
            // These registrations belong to this thread, so they are released here before it ends.
            for (int id : ids) {
                int ignored = (int) unregisterHotKey.invokeExact(MemorySegment.NULL, id);
            }
        } catch (Throwable t) {
            System.err.println("[Hotkeys] global hotkey pump failed: " + t);
        } finally {
            ids.clear();
            // Only an unplanned exit (an error, a -1 result or the test hook) marks the provider
            // unusable.
            if (!stopping) reason = "Global hotkeys stopped working; restart the program to use them again.";
            // Whatever was still waiting for the pump gets an answer.
            Runnable task;
            while ((task = tasks.poll()) != null) task.run();
        }
    }

    /** Runs a call on the pump thread and waits for its answer. */
    private Result onPump(java.util.function.Supplier<Result> call) {
        // Read once, so the check and the task both refer to the same thread.
        Thread t = pump;
        if (t == null || !t.isAlive() || stopping) return new Result.Failed(0, "the hotkey thread is not running");
        CompletableFuture<Result> f = new CompletableFuture<>();
        tasks.add(() -> {
            // A task run by a caller's drain or after a test-forced stop completes as a failure
            // instead of touching registrations off the pump thread.
            if (Thread.currentThread() != t || !t.isAlive() || dieForTest) {
                f.complete(new Result.Failed(0, "the hotkey thread stopped"));
                return;
            }
            try { f.complete(call.get()); }
            catch (Throwable e) { f.complete(new Result.Failed(0, String.valueOf(e))); }
        });
        try {
            // WM_APP only wakes the pump, and its parameters are unused; a thread that is gone is
            // caught by the liveness check below.
            int ignored = (int) postThreadMessage.invokeExact(pumpThreadId, WM_APP, 0L, 0L);
        } catch (Throwable e) {
            return new Result.Failed(0, String.valueOf(e));
        }
        // The pump may have died between the check and the post: it drains the queue on the way out.
        if (!t.isAlive()) {
            // This drain completes the task through its failure branch, so the join below cannot
            // wait forever.
            Runnable task;
            while ((task = tasks.poll()) != null) task.run();
        }
        // Every path through the task completes f, including a call that throws.
        return f.join();
    }

    @Override
    public Result register(int id, KeyStroke ks) {
        // A failed start or a dead pump refuses without touching the thread.
        if (reason != null) return new Result.Failed(0, reason);
        if (ks.getKeyCode() == KeyEvent.VK_F12) {
            return new Result.Failed(0, "F12 is kept by Windows for debuggers");
        }
        int vk = toWinVk(ks.getKeyCode());
        if (vk == 0) return new Result.Failed(0, "this key has no Windows key code");
        int m = ks.getModifiers();
        // Example: Ctrl+Shift+K gives MOD_NOREPEAT|MOD_CONTROL|MOD_SHIFT = 0x4006 with vk 0x4B;
        // META maps to the Windows key.
        int mods = MOD_NOREPEAT
                | ((m & InputEvent.ALT_DOWN_MASK) != 0 ? MOD_ALT : 0)
                | ((m & InputEvent.CTRL_DOWN_MASK) != 0 ? MOD_CONTROL : 0)
                | ((m & InputEvent.SHIFT_DOWN_MASK) != 0 ? MOD_SHIFT : 0)
                | ((m & InputEvent.META_DOWN_MASK) != 0 ? MOD_WIN : 0);
        return onPump(() -> {
            // Test hook recording which thread made the native call.
            lastRegisterThread = Thread.currentThread().getName();
            try (Arena a = Arena.ofConfined()) {
                MemorySegment state = a.allocate(callState);
                // A null window ties the hotkey to the calling thread's queue, which is why this
                // runs on the pump.
                int ok = (int) registerHotKey.invokeExact(state, MemorySegment.NULL, id, mods, vk);
                if (ok != 0) {
                    ids.add(id);
                    return REGISTERED;
                }
                // Read from this call's captured state rather than a later query.
                int err = (int) lastError.get(state, 0L);
                if (err == ERROR_HOTKEY_ALREADY_REGISTERED) return TAKEN;
                return new Result.Failed(err, "RegisterHotKey failed");
            } catch (Throwable e) {
                return new Result.Failed(0, String.valueOf(e));
            }
        });
    }

    @Override
    public void unregister(int id) {
        onPump(() -> {
            try {
                // Only ids this provider registered are released; unknown or repeated ids are
                // ignored.
                if (ids.remove(id)) {
                    int ignored = (int) unregisterHotKey.invokeExact(MemorySegment.NULL, id);
                }
            } catch (Throwable e) {
                System.err.println("[Hotkeys] UnregisterHotKey " + id + " failed: " + e);
            }
            // unregister ignores this value; it only completes the future.
            return REGISTERED;
        });
    }

    /** Posts WM_QUIT and waits for the pump to let go of its keys and end. Harmless twice. */
    @Override
    public void shutdown() {
        Thread t = pump;
        // Nothing to do if the pump was never started or is already stopping.
        if (t == null || stopping) return;
        // Set before posting, so the pump's exit is not recorded as a failure and onPump stops
        // accepting work.
        stopping = true;
        if (t.isAlive()) {
            try {
                int ignored = (int) postThreadMessage.invokeExact(pumpThreadId, WM_QUIT, 0L, 0L);
                // Bounded wait: after two seconds shutdown returns even if the pump has not
                // finished.
                t.join(2000);
            } catch (Throwable e) {
                System.err.println("[Hotkeys] global hotkey shutdown: " + e);
            }
        }
        // Stopping on purpose isn't a failure.
        reason = null;
    }

    Thread pumpThreadForTest() {
        return pump;
    }

    /** The Windows virtual-key code for a Java key code, or 0 when there is none. */
    static int toWinVk(int k) {
        // Letters and digits have the same codes in both systems, e.g. VK_A is 0x41 in each.
        if ((k >= KeyEvent.VK_A && k <= KeyEvent.VK_Z) || (k >= KeyEvent.VK_0 && k <= KeyEvent.VK_9)) return k;
        if (k >= KeyEvent.VK_F1 && k <= KeyEvent.VK_F12) return k;                     // 0x70..0x7B
        // Java's F13 to F24 sit in a separate block; e.g. VK_F14 is VK_F13 + 1 and maps to 0x7D.
        if (k >= KeyEvent.VK_F13 && k <= KeyEvent.VK_F24) return 0x7C + (k - KeyEvent.VK_F13);
        if (k >= KeyEvent.VK_NUMPAD0 && k <= KeyEvent.VK_DIVIDE) return k;              // 0x60..0x6F
        if (k >= 0xA6 && k <= 0xB7) return k;                                         // browser/volume/media
        return switch (k) {
            // These Java codes equal their Windows values, so they pass through unchanged.
            case KeyEvent.VK_BACK_SPACE, KeyEvent.VK_TAB, KeyEvent.VK_SPACE, KeyEvent.VK_PAUSE,
                 KeyEvent.VK_PAGE_UP, KeyEvent.VK_PAGE_DOWN, KeyEvent.VK_END, KeyEvent.VK_HOME,
                 KeyEvent.VK_LEFT, KeyEvent.VK_UP, KeyEvent.VK_RIGHT, KeyEvent.VK_DOWN -> k;
            // The remaining keys have different codes and are mapped one by one; anything unlisted
            // gets 0, which register refuses.
            case KeyEvent.VK_ENTER -> 0x0D;
            case KeyEvent.VK_INSERT -> 0x2D;
            case KeyEvent.VK_DELETE -> 0x2E;
            case KeyEvent.VK_PRINTSCREEN -> 0x2C;
            case KeyEvent.VK_SEMICOLON -> 0xBA;
            case KeyEvent.VK_EQUALS -> 0xBB;
            case KeyEvent.VK_COMMA -> 0xBC;
            case KeyEvent.VK_MINUS -> 0xBD;
            case KeyEvent.VK_PERIOD -> 0xBE;
            case KeyEvent.VK_SLASH -> 0xBF;
            case KeyEvent.VK_BACK_QUOTE -> 0xC0;
            case KeyEvent.VK_OPEN_BRACKET -> 0xDB;
            case KeyEvent.VK_BACK_SLASH -> 0xDC;
            case KeyEvent.VK_CLOSE_BRACKET -> 0xDD;
            case KeyEvent.VK_QUOTE -> 0xDE;
            default -> 0;
        };
    }
}
