package DrabeRel.Utils;

import DrabeRel.Config.ScrollerConfigPane;
import DrabeRel.Main;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.JComponent;

/**
 * The singer screen's "Up Next" strip. The scene is drawn on the scroller's own thread at about
 * 50 frames a second into a back buffer and swapped to the front; paint() only blits the front
 * frame (or draws the scene itself when no frame fits, e.g. before the thread runs). Nothing is
 * drawn while the strip is hidden. With a FrameHost (the GL singer window) frames are drawn at the
 * host's size instead, and a plain marquee is handed over once as a Strip that the GPU scrolls.
 *
 * All letters go through paintText/paintGlyphRun: SOLID and ANIMATED fills draw each letter with
 * drawString, GRADIENT maps the stops from the cap height down to the baseline of each glyph, and
 * the optional outline is stroked at twice its width under the fill of the whole run.
 * The colour mode is the shared ScrollerConfigPane.COLOR_MODE.
 */
public class ScrollText extends JComponent implements Runnable {

    /** How the letters are drawn: fill kind, gradient stops, glyph outlines instead of drawString, outline stroke. */
    public static final class TextLook {
        /**
         * Solid fill, no stops, drawString letters and no outline.
         */
        public static final TextLook DEFAULT = new TextLook(TextFill.SOLID, null, false);

        public final TextFill fill;
        final GradientStops stops;
        final boolean outlinePath;
        final boolean stroke;
        final Color strokeColor;
        final int step;

        /**
         * No outline stroke; if one is switched on later, it is black at step 4.
         */
        public TextLook(TextFill fill, GradientStops stops, boolean outlinePath) {
            this(fill, stops, outlinePath, false, Color.BLACK, 4);
        }

        public TextLook(TextFill fill, GradientStops stops, boolean outlinePath, boolean stroke, Color strokeColor, int step) {
            // A null fill or outline colour falls back; null stops stay null, and fillPaint then
            // uses the default preset. step is clamped only in strokeWidth.
            this.fill = fill == null ? TextFill.SOLID : fill;
            this.stops = stops;
            this.outlinePath = outlinePath;
            this.stroke = stroke;
            this.strokeColor = strokeColor == null ? Color.BLACK : strokeColor;
            this.step = step;
        }
    }

    /** A consumer that shows the frames itself (GL), at its own size and device scale. */
    public interface FrameHost {
        /**
         * width and height are in canvas units; scale is device pixels per unit, so frames are
         * ceil(width * scale) pixels wide.
         */
        int width();
        int height();
        double scale();
        boolean acceptsStrip();
    }

    /**
     * A marquee drawn once: the still background (device pixels) and one tile of text cut into
     * chunks 4096 device pixels wide, repeated every tileW and moved at pxPerSec (canvas units).
     */
    public static final class Strip {
        /**
         * The host's size in canvas units when the strip was built; still is in device pixels.
         */
        public final int width, height;
        /**
         * Grows with every strip this scroller builds, so a host can tell a rebuilt strip from the
         * one it holds.
         */
        public final long version;
        public final double pxPerSec;
        public final double tileW;
        public final BufferedImage still;
        /**
         * x and width, in canvas units, of the text area the chunks scroll within; an inline QR
         * code may sit beside it.
         */
        public final int scrollX0, scrollW;
        /**
         * Chunk k holds device columns k * 4096 onwards of one tile. There is always at least one
         * chunk, and the last may be narrower.
         */
        public final BufferedImage[] chunks;

        Strip(int width, int height, long version, double pxPerSec, double tileW, BufferedImage still,
                int scrollX0, int scrollW, BufferedImage[] chunks) {
            this.width = width;
            this.height = height;
            this.version = version;
            this.pxPerSec = pxPerSec;
            this.tileW = tileW;
            this.still = still;
            this.scrollX0 = scrollX0;
            this.scrollW = scrollW;
            this.chunks = chunks;
        }
    }

    /**
     * 20 ms per frame gives 50 frames a second.
     */
    private static final int FRAME_NS = 20_000_000;
    /**
     * Out of 255, so an overlay background is about 63% opaque.
     */
    private static final int OVERLAY_ALPHA = 160;

    private final int prefWidth;
    /**
     * Scene time counts from construction, so now() starts near 0.
     */
    private final long t0 = System.currentTimeMillis();

    private volatile String text;
    private volatile List<ScrollEntry> entries = new ArrayList<>();
    private volatile ScrollStyle style = ScrollStyle.HORIZONTAL;
    private volatile int speed = 5;
    private volatile Color textColor = Color.ORANGE;
    private volatile Color bgColor = Color.BLACK;
    private volatile Color gradientEnd = Color.WHITE;
    private volatile TextFill fill = TextFill.SOLID;
    private volatile GradientStops stops;
    private volatile boolean strokeOn;
    private volatile Color strokeColor = Color.BLACK;
    private volatile int strokeStep = 4;
    private volatile int fontSize = 22;
    private volatile boolean overlay;
    private volatile boolean showQr;
    private volatile String qrPosition = "LEFT";
    private volatile Color qrFg = Color.WHITE, qrBg = Color.BLACK;
    private volatile String qrUrl;
    private volatile String fontFamily = "";
    private volatile FrameHost frameHost;

    private volatile String tempMessage;
    /**
     * tempUntil 0 means the end is not yet known; paintScene works it out from the message width.
     */
    private volatile long tempStart, tempUntil;

    /**
     * True while a thread is inside run(); at most one thread runs the loop.
     */
    private final AtomicBoolean looping = new AtomicBoolean();
    /**
     * Nothing here clears stop, so after stopRequest a re-added component starts no thread.
     */
    private volatile boolean stop;
    /**
     * Guards front and back, and is also the monitor the loop waits on, so stopRequest can wake
     * it.
     */
    private final Object frameLock = new Object();
    /**
     * front is the last finished frame; back is the buffer to reuse for the next one.
     */
    private BufferedImage front, back;
    private volatile long frameTime;
    private volatile long frameVersion;
    private volatile long framesRendered;
    private volatile Strip strip;
    /**
     * Used only on the render thread.
     */
    private String stripKey;
    private long stripVersion;
    private volatile long stripsBuilt;

    /**
     * Guarded by the synchronized qr().
     */
    private BufferedImage qrImage;
    private String qrKey;

    public ScrollText(String text, int width) {
        this.text = text;
        this.prefWidth = width;
        setOpaque(true);
        bundledFont(); // here, not in font() on the render thread: loading it may start Main's initialisation
    }

    // ---------------------------------------------------------------- settings

    public void setText(String text) { this.text = text; repaint(); }

    public void setEntries(List<ScrollEntry> entries) {
        // Copied, so later changes to the caller's list do not show; null gives an empty list.
        this.entries = entries == null ? new ArrayList<>() : new ArrayList<>(entries);
        repaint();
    }

    public void setStyle(ScrollStyle style) { this.style = style == null ? ScrollStyle.HORIZONTAL : style; repaint(); }

    /**
     * 0 becomes 1 and 15 becomes 10. No repaint is asked for; the next frame uses the new speed.
     */
    public void setSpeed(int speed) { this.speed = Math.max(1, Math.min(10, speed)); }

    public void setTextColor(Color c) { if (c != null) textColor = c; repaint(); }

    public void setBackgroundColor(Color c) { if (c != null) bgColor = c; repaint(); }

    public void setGradientEndColor(Color c) { if (c != null) gradientEnd = c; repaint(); }

    /** Sets the shared colour mode (ScrollerConfigPane.COLOR_MODE) that every scroller animates with. */
    public void setColorMode(ColorAnimator.Mode mode) {
        // A static field: every scroller changes together.
        ScrollerConfigPane.COLOR_MODE = mode == null ? ColorAnimator.Mode.STATIC : mode;
    }

    public void setTextFill(TextFill f) { fill = f == null ? TextFill.SOLID : f; repaint(); }

    public void setGradientStops(GradientStops s) { stops = s; repaint(); }

    public void setStroke(boolean on, Color color, int step) {
        strokeOn = on;
        if (color != null) strokeColor = color;
        strokeStep = step;
        repaint();
    }

    /** The host lays the strip out at the top or the bottom; the strip itself draws the same either way. */
    public void setPosition(ScrollPosition p) { }

    public void setFontSize(int px) {
        // A size that is not positive, or is unchanged, is ignored. Revalidate because the
        // preferred height follows the font.
        if (px > 0 && px != fontSize) {
            fontSize = px;
            revalidate();
            repaint();
        }
    }

    public int getFontSize() { return fontSize; }

    /** In overlay mode the strip is see-through: a translucent band in the background colour. */
    public void setOverlayMode(boolean on) {
        overlay = on;
        // Not opaque while in overlay, so Swing paints what lies behind the translucent band.
        setOpaque(!on);
        repaint();
    }

    public void setShowQrCode(boolean on) { showQr = on; repaint(); }

    public void setQrPosition(String pos) { qrPosition = pos == null ? "LEFT" : pos; repaint(); }

    public void setQrColors(Color fg, Color bg) {
        if (fg != null) qrFg = fg;
        if (bg != null) qrBg = bg;
        repaint();
    }

    public void setQrUrl(String url) { qrUrl = url; repaint(); }

    /** "" uses the bundled Salade face (lib/salade.ttf), anything else is a system family. */
    public void setFontFamily(String family) { fontFamily = family == null ? "" : family; repaint(); }

    public void setFrameHost(FrameHost host) {
        frameHost = host;
        // Dropping the strip means no host is handed one sized for the previous host.
        if (host == null) strip = null;
    }

    /** Shows msg in place of the entries for one pass (at least 8 s). */
    public void showTemporaryMessage(String msg) {
        // tempUntil 0 makes the next paint compute the end from this message's width.
        tempMessage = msg;
        tempStart = now();
        tempUntil = 0;
    }

    public void stopRequest() {
        stop = true;
        // Wakes the loop from its wait at once instead of after the timeout.
        synchronized (frameLock) { frameLock.notifyAll(); }
    }

    // ---------------------------------------------------------------- frames

    public Strip currentStrip() { return strip; }

    public long frameVersion() { return frameVersion; }

    public long stripsBuilt() { return stripsBuilt; }

    public long framesRenderedForTest() { return framesRendered; }

    /** Hands the front frame to c under the frame lock; nothing when no frame exists yet. */
    public void readFrontFrame(Consumer<BufferedImage> c) {
        synchronized (frameLock) {
            // c runs with the lock held. It must be quick and must not wait on the render thread,
            // which needs the lock to swap frames.
            if (front != null) c.accept(front);
        }
    }

    /** Paints the scene at the time of the last frame straight into g. */
    public void paintSceneForTest(Graphics2D g, int w, int h) {
        paintScene(g, w, h, frameTime);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // A host that does not run the loop itself gets the scroller's own thread.
        if (!stop && !looping.get()) {
            Thread th = new Thread(this, "ScrollText");
            th.setDaemon(true);
            th.start();
        }
    }

    @Override
    public void run() {
        // Only one caller gets the loop, whether a host calls run() itself or addNotify started a
        // thread.
        if (!looping.compareAndSet(false, true)) return;
        try {
            long next = System.nanoTime();
            while (!stop) {
                FrameHost host = frameHost;
                // With no host, the loop waits in 100 ms steps while the strip is hidden or has no
                // size. next is reset so showing it again starts no catch-up burst.
                if (host == null && !(isShowing() && getWidth() > 0 && getHeight() > 0)) {
                    pause(100);
                    next = System.nanoTime();
                    continue;
                }
                try {
                    // The host scrolls a strip where one fits. Otherwise full frames are drawn,
                    // and the strip is cleared so the host goes back to frames.
                    if (host != null && host.acceptsStrip() && stripFits()) {
                        buildStripIfChanged(host);
                    } else {
                        strip = null;
                        renderFrame(host);
                    }
                } catch (Throwable t) {
                    // A failed frame is logged and the loop backs off 500 ms rather than ending.
                    System.err.println("[ScrollText] " + t);
                    pause(500);
                }
                // Each target is 20 ms after the last one, so timing does not drift. When a frame
                // overruns (say 25 ms), the schedule restarts from now instead of racing to catch
                // up.
                next += FRAME_NS;
                long wait = next - System.nanoTime();
                if (wait > 0) pause(wait / 1_000_000L);
                else next = System.nanoTime();
            }
        } finally {
            looping.set(false);
        }
    }

    private void pause(long ms) {
        synchronized (frameLock) {
            try {
                // The ms > 0 check matters: wait(0) would wait until notified, and a wait under 1
                // ms truncates to 0.
                if (!stop && ms > 0) frameLock.wait(ms);
            } catch (InterruptedException e) {
                // An interrupt ends the loop.
                stop = true;
            }
        }
    }

    private long now() {
        return System.currentTimeMillis() - t0;
    }

    private void renderFrame(FrameHost host) {
        double scale = host == null ? 1.0 : host.scale();
        int w = host == null ? getWidth() : host.width();
        int h = host == null ? getHeight() : host.height();
        // Device pixels: 800 x 40 at scale 1.5 gives 1200 x 60.
        int pw = (int) Math.ceil(w * scale), ph = (int) Math.ceil(h * scale);
        // Zero size: no frame is drawn and nothing is swapped.
        if (pw <= 0 || ph <= 0) return;
        BufferedImage buf = back;
        // The old buffer is reused when its size matches. Premultiplied ARGB keeps the overlay's
        // transparency.
        if (buf == null || buf.getWidth() != pw || buf.getHeight() != ph) {
            buf = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_ARGB_PRE);
        }
        long t = now();
        Graphics2D g = buf.createGraphics();
        // The reused buffer still holds an older frame. A translucent background drawn over it
        // with SrcOver would build up.
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(0, 0, pw, ph);
        g.setComposite(AlphaComposite.SrcOver);
        g.scale(scale, scale);
        paintScene(g, w, h, t);
        g.dispose();
        // Readers use front only inside this lock, so the buffer that becomes back is not being
        // read when the next frame draws into it, as long as they keep no reference past the lock.
        synchronized (frameLock) {
            back = front;
            front = buf;
            frameTime = t;
            frameVersion++;
        }
        framesRendered++;
        // A host pulls frames itself; only the component needs a repaint.
        if (host == null) repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Blitted under the lock, so the thread never draws into the frame being shown.
        synchronized (frameLock) {
            BufferedImage f = front;
            // Only a frame from the running loop at exactly the current size is blitted. After a
            // resize, before the first frame or with a host, the scene is drawn here directly.
            if (looping.get() && frameHost == null && f != null && f.getWidth() == getWidth() && f.getHeight() == getHeight()) {
                g.drawImage(f, 0, 0, null);
                return;
            }
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            paintScene(g2, getWidth(), getHeight(), now());
        } finally {
            g2.dispose();
        }
    }

    @Override
    public Dimension getPreferredSize() {
        if (isPreferredSizeSet()) return super.getPreferredSize();
        FontMetrics fm = getFontMetrics(font(fontSize));
        // The font's line height plus 8 px; a negative width counts as 0.
        return new Dimension(Math.max(0, prefWidth), fm.getHeight() + 8);
    }

    // ---------------------------------------------------------------- the scene

    private TextLook look() {
        // Built per call, so one frame sees a single consistent set of settings.
        return new TextLook(fill, stops, false, strokeOn, strokeColor, strokeStep);
    }

    private double pxPerSec() {
        // Canvas units per second: speed 5 at 22 px gives 33.
        return speed * fontSize * 0.3;
    }

    /** The lines to show: a temporary message, else the entries, else the plain text. */
    private List<String> lines(long t) {
        List<String> out = new ArrayList<>();
        String msg = tempMessage;
        // The message shows while its end is unknown or not yet reached; once expired it is
        // cleared, and the entries return.
        if (msg != null && (tempUntil == 0 || t < tempUntil)) {
            out.add(msg);
            return out;
        }
        tempMessage = null;
        for (ScrollEntry e : entries) out.add(formatEntry(e));
        // The plain text shows only when there are no entries.
        if (out.isEmpty() && text != null && !text.isEmpty()) out.add(text);
        return out;
    }

    private static String joined(List<String> lines) {
        String sep = ScrollerConfigPane.ENTRY_SEPARATOR == null ? " ....... " : ScrollerConfigPane.ENTRY_SEPARATOR;
        StringBuilder sb = new StringBuilder();
        // The separator also follows the last line, so repeated tiles keep it between the last
        // entry and the first.
        for (String l : lines) sb.append(l).append(sep);
        return sb.toString();
    }

    private boolean inlineQr() {
        String url = qrUrl;
        // A QR code floating over an overlay strip takes no room, so the text gets the full width.
        return showQr && url != null && !url.isEmpty() && !(ScrollerConfigPane.QR_FLOAT && overlay);
    }

    /** The part of a w x h strip left for text once an inline QR code has its square. */
    private Rectangle textArea(int w, int h) {
        if (!inlineQr()) return new Rectangle(0, 0, w, h);
        // At h = 40, 44 px are kept back, and the QR code is 36 px at x = 2.
        int q = h + 4;
        return "RIGHT".equalsIgnoreCase(qrPosition) ? new Rectangle(0, 0, Math.max(0, w - q), h)
                : new Rectangle(q, 0, Math.max(0, w - q), h);
    }

    private void paintBackground(Graphics2D g, int w, int h) {
        Color bg = bgColor;
        // An overlay always uses alpha 160, whatever alpha the background colour had.
        g.setColor(overlay ? new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), OVERLAY_ALPHA) : bg);
        g.fillRect(0, 0, w, h);
        if (inlineQr()) {
            int size = Math.max(16, h - 4);
            BufferedImage qr = qr(size);
            if (qr != null) {
                int x = "RIGHT".equalsIgnoreCase(qrPosition) ? w - size - 2 : 2;
                g.drawImage(qr, x, 2, size, size, null);
            }
        }
    }

    /**
     * Synchronized because the render thread and the event thread both paint. A new code is made
     * only when the URL, size or colours change, and a null result stays cached until then.
     */
    private synchronized BufferedImage qr(int size) {
        String key = qrUrl + "|" + size + "|" + qrFg.getRGB() + "|" + qrBg.getRGB();
        if (!key.equals(qrKey)) {
            qrKey = key;
            qrImage = QRCodeGenerator.generate(qrUrl, size, qrFg, qrBg);
        }
        return qrImage;
    }

    private void paintScene(Graphics2D g, int w, int h, long t) {
        // A zero-size area draws nothing.
        if (w <= 0 || h <= 0) return;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        paintBackground(g, w, h);
        List<String> lines = lines(t);
        if (lines.isEmpty()) return;
        Rectangle area = textArea(w, h);
        Graphics2D gc = (Graphics2D) g.create();
        try {
            gc.clipRect(area.x, area.y, area.width, area.height);
            gc.setFont(font(fontSize));
            FontMetrics fm = gc.getFontMetrics();
            // Centres ascent plus descent: h 40, ascent 20, descent 5 gives baseline 7 + 20 = 27.
            int baseline = area.y + (area.height - (fm.getAscent() + fm.getDescent())) / 2 + fm.getAscent();
            ColorAnimator.Mode mode = ScrollerConfigPane.COLOR_MODE;
            TextLook look = look();
            // The first paint after showTemporaryMessage fixes the end: one crossing of the area,
            // at least 8 s. A 400 px message over 600 px at 33 px/s takes about 30.3 s, so
            // tempUntil = tempStart + 30303.
            if (tempMessage != null && tempUntil == 0) {
                double pass = (width(lines.get(0), fm) + area.width) / pxPerSec();
                tempUntil = tempStart + Math.max(8000L, (long) (pass * 1000));
            }
            switch (style) {
                case VERTICAL_LIST: paintList(gc, look, lines, area, fm, mode, t); break;
                case FLIP: paintFlip(gc, look, lines, area, baseline, fm, mode, t); break;
                default: paintMarquee(gc, look, joined(lines), area, baseline, fm, mode, t); break;
            }
        } finally {
            gc.dispose();
        }
    }

    /** HORIZONTAL, MATRIX and WAVE: the joined line tiled from the left edge, moving left. */
    private void paintMarquee(Graphics2D g, TextLook look, String line, Rectangle area, int baseline, FontMetrics fm,
            ColorAnimator.Mode mode, long t) {
        int tileW = width(line, fm);
        if (tileW <= 0) return;
        // The offset stays within one tile: tileW 500 at 33 px/s and t = 20 s gives 660 % 500 =
        // 160.
        int offset = (int) ((t / 1000.0 * pxPerSec()) % tileW);
        // The first tile starts up to one tile left of the area, and tiles repeat until the area
        // is covered.
        for (int x = area.x - offset; x < area.x + area.width; x += tileW) {
            if (x + tileW < area.x) continue;
            if (style == ScrollStyle.HORIZONTAL) {
                paintText(g, look, line, x, baseline, fm, textColor, gradientEnd, mode, t, speed);
            } else {
                paintLetters(g, look, line, x, baseline, area, fm, mode, t);
            }
        }
    }

    /** MATRIX (a bright band sweeping over dimmed letters) and WAVE (letters riding a sine wave). */
    private void paintLetters(Graphics2D g, TextLook look, String line, int x, int baseline, Rectangle area,
            FontMetrics fm, ColorAnimator.Mode mode, long t) {
        int n = line.length();
        // Band position 0..1 across the area. At speed 5 it moves 0.75 a second, one sweep every
        // 1.33 s.
        double band = (t / 1000.0 * speed * 0.15) % 1.0;
        // Half the room left below the ascent, at least 2 px.
        double amp = Math.max(2, (area.height - fm.getAscent()) / 2.0);
        for (int i = 0; i < n; i++) {
            char c = line.charAt(i);
            int cw = fm.charWidth(c);
            // Letters outside the area and whitespace are not drawn, but x still advances past
            // them.
            if (x + cw >= area.x && x <= area.x + area.width && !Character.isWhitespace(c)) {
                Color col = look.fill == TextFill.ANIMATED
                        ? ColorAnimator.getColor(mode, textColor, gradientEnd, i, n, t, speed) : textColor;
                int y = baseline;
                if (style == ScrollStyle.MATRIX) {
                    double pos = (x - area.x) / (double) Math.max(1, area.width);
                    // Letters more than 0.12 of the area width from the band are dimmed.
                    if (Math.abs(pos - band) > 0.12) col = dim(col);
                } else {
                    // The phase follows screen x, so the wave holds its place while the letters
                    // travel through it.
                    y += (int) Math.round(amp * Math.sin((x - area.x) / (fm.getHeight() * 1.5) - t / 1000.0 * speed * 0.8));
                }
                paintGlyphRun(g, look, String.valueOf(c), x, y, fm, col);
            }
            x += cw;
        }
    }

    private static Color dim(Color c) {
        // Red and blue drop by 80 and green by 20, each no lower than 0; alpha is dropped.
        return new Color(Math.max(0, c.getRed() - 80), Math.max(0, c.getGreen() - 20), Math.max(0, c.getBlue() - 80));
    }

    /** VERTICAL_LIST: one line per entry, centred when they fit, otherwise rolling upwards. */
    private void paintList(Graphics2D g, TextLook look, List<String> lines, Rectangle area, FontMetrics fm,
            ColorAnimator.Mode mode, long t) {
        int lineH = fm.getHeight();
        int total = lines.size() * lineH;
        int x = area.x + fm.charWidth(' ');
        if (total <= area.height) {
            int y = area.y + (area.height - total) / 2 + fm.getAscent();
            for (String l : lines) {
                paintText(g, look, l, x, y, fm, textColor, gradientEnd, mode, t, speed);
                y += lineH;
            }
            return;
        }
        // One line height longer than the block, leaving a blank line before it starts again. It
        // rolls at half the marquee speed.
        int period = total + lineH;
        int offset = (int) ((t / 1000.0 * pxPerSec() * 0.5) % period);
        // A second copy fills in below while the first rolls off the top.
        for (int copy = 0; copy < 2; copy++) {
            int y = area.y - offset + copy * period + fm.getAscent();
            for (String l : lines) {
                if (y + fm.getDescent() >= area.y && y - fm.getAscent() <= area.y + area.height) {
                    paintText(g, look, l, x, y, fm, textColor, gradientEnd, mode, t, speed);
                }
                y += lineH;
            }
        }
    }

    /** FLIP: one entry at a time, centred, flipping over (squashed about its middle) to the next. */
    private void paintFlip(Graphics2D g, TextLook look, List<String> lines, Rectangle area, int baseline,
            FontMetrics fm, ColorAnimator.Mode mode, long t) {
        // Speed 1 gives 6050 ms and speed 10 gives 2000 ms; setSpeed's clamp keeps the period
        // positive.
        long period = 6500 - speed * 450L;
        // paintScene returns on no lines, so the list is never empty here.
        String line = lines.get((int) ((t / period) % lines.size()));
        // Unfolds over the first 350 ms of each period, then stays flat.
        double k = Math.min(1.0, (t % period) / 350.0);
        int x = area.x + Math.max(0, (area.width - width(line, fm)) / 2);
        double mid = baseline - fm.getAscent() / 2.0;
        Graphics2D gf = (Graphics2D) g.create();
        try {
            gf.translate(0, mid);
            // At least 0.05, so the transform never collapses to zero height.
            gf.scale(1, Math.max(0.05, k));
            gf.translate(0, -mid);
            int n = line.length();
            for (int i = 0; i < n; i++) {
                char c = line.charAt(i);
                Color col = look.fill == TextFill.ANIMATED
                        ? ColorAnimator.getColor(mode, textColor, gradientEnd, i, n, t, speed) : textColor;
                x = paintGlyphRun(gf, look, String.valueOf(c), x, baseline, fm, col);
            }
        } finally {
            gf.dispose();
        }
    }

    /**
     * Sums charWidth the same way the letters are advanced, so measured and drawn widths agree.
     */
    private static int width(String s, FontMetrics fm) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) w += fm.charWidth(s.charAt(i));
        return w;
    }

    // ---------------------------------------------------------------- the GPU strip

    /** Only a plain marquee with a fixed fill can be drawn once and scrolled by the host. */
    private boolean stripFits() {
        // Other styles, animated fills and a temporary message with an end time change every
        // frame, so they need full frames.
        return style == ScrollStyle.HORIZONTAL && fill != TextFill.ANIMATED && tempMessage == null;
    }

    private void buildStripIfChanged(FrameHost host) {
        int w = host.width(), h = host.height();
        double scale = host.scale();
        if (w <= 0 || h <= 0) return;
        String line = joined(lines(now()));
        GradientStops st = stops;
        String key = w + "x" + h + "@" + scale + "|" + line + "|" + fontFamily + fontSize + "|" + speed + "|"
                + textColor.getRGB() + "|" + bgColor.getRGB() + "|" + overlay + "|" + fill + "|"
                + (st == null ? "" : st.toSpec()) + "|" + strokeOn + strokeColor.getRGB() + strokeStep + "|"
                + inlineQr() + qrPosition + qrUrl + qrFg.getRGB() + qrBg.getRGB();
        // Nothing in the key changed, so the host keeps the same strip and version.
        if (strip != null && key.equals(stripKey)) return;

        BufferedImage still = new BufferedImage((int) Math.ceil(w * scale), (int) Math.ceil(h * scale),
                BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics2D g = still.createGraphics();
        g.scale(scale, scale);
        paintBackground(g, w, h);
        Font font = font(fontSize);
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        g.dispose();

        Rectangle area = textArea(w, h);
        // At least 1, so an empty line still gives valid image sizes.
        int tileW = Math.max(1, width(line, fm));
        int devW = (int) Math.ceil(tileW * scale), devH = still.getHeight();
        // Ceiling division: devW 9000 gives 3 chunks of 4096, 4096 and 808.
        BufferedImage[] chunks = new BufferedImage[Math.max(1, (devW + 4095) / 4096)];
        int baseline = area.y + (area.height - (fm.getAscent() + fm.getDescent())) / 2 + fm.getAscent();
        for (int k = 0; k < chunks.length; k++) {
            chunks[k] = new BufferedImage(Math.max(1, Math.min(4096, devW - k * 4096)), devH, BufferedImage.TYPE_INT_ARGB_PRE);
            Graphics2D gc = chunks[k].createGraphics();
            gc.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            gc.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // Translating before scaling shifts by device pixels, so chunk k starts at device
            // column k * 4096 of the tile.
            gc.translate(-k * 4096, 0);
            gc.scale(scale, scale);
            gc.setFont(font);
            if (!line.isEmpty()) {
                // Drawn once with STATIC and t = 0, so the strip carries no colour animation.
                paintText(gc, look(), line, 0, baseline, gc.getFontMetrics(), textColor, gradientEnd,
                        ColorAnimator.Mode.STATIC, 0L, speed);
            }
            gc.dispose();
        }
        stripKey = key;
        strip = new Strip(w, h, ++stripVersion, pxPerSec(), tileW, still, area.x, area.width, chunks);
        stripsBuilt++;
    }

    // ---------------------------------------------------------------- fonts

    private static volatile Font bundled;
    /**
     * Set before loading, so a failed load is not retried and later calls return null.
     */
    private static volatile boolean bundledTried;
    /**
     * Keyed by family and size and never emptied; each new size adds one font.
     */
    private static final Map<String, Font> fonts = new ConcurrentHashMap<>();
    private static final Map<Font, Float> capHeights = new ConcurrentHashMap<>();

    private static Font bundledFont() {
        if (!bundledTried) {
            bundledTried = true;
            try {
                bundled = Font.createFont(Font.TRUETYPE_FONT, Main.appFile("lib/salade.ttf"));
            } catch (Exception e) {
                System.err.println("[ScrollText] bundled font lib/salade.ttf not loaded (" + e + "); using SansSerif");
            }
        }
        return bundled;
    }

    private Font font(int px) {
        String fam = fontFamily;
        // The family is read once, so the key and the font built for it agree.
        return fonts.computeIfAbsent(fam + "|" + px, k -> {
            Font base = fam.isEmpty() ? bundledFont() : new Font(fam, Font.BOLD, 12);
            if (base == null) base = new Font(Font.SANS_SERIF, Font.BOLD, 12);
            return base.deriveFont(Font.BOLD, (float) px);
        });
    }

    // ---------------------------------------------------------------- text primitives

    /**
     * Outline width for a glyph size and a thickness step: 1.5% of the size at step 1 up to 12% at
     * step 10 (steps clamped to 1..10), never under 1 px.
     */
    public static float strokeWidth(float fontPx, int step) {
        int s = Math.max(1, Math.min(10, step));
        // Step 1 gives 1.5% and step 10 gives 12%. 22 px at step 4 is 5%, so 1.1 px.
        float pct = 1.5f + (s - 1) * (10.5f / 9f);
        return Math.max(1f, fontPx * pct / 100f);
    }

    /** The scroller's text for one entry: label, singer, separator, title and the wait, as configured. */
    public static String formatEntry(ScrollEntry e) {
        StringBuilder sb = new StringBuilder();
        if (e.label != null) sb.append(e.label);
        String name = ScrollerConfigPane.SHOW_SINGER_NAME ? e.singerName : null;
        String title = ScrollerConfigPane.SHOW_SONG_TITLE ? e.songTitle : null;
        if (name != null) sb.append(name);
        // A name or title hidden by the settings counts as missing, so the separator appears only
        // when both are shown.
        if (name != null && title != null) sb.append(ScrollerConfigPane.SEPARATOR == null ? " - " : ScrollerConfigPane.SEPARATOR);
        if (title != null) sb.append(title);
        if (ScrollerConfigPane.SHOW_WAIT_TIME && e.waitMinutes >= 0) sb.append(" (~").append(e.waitMinutes).append(" min)");
        return sb.toString();
    }

    /**
     * Draws s letter by letter from (x, y), advancing by charWidth. ANIMATED colours letter i of n
     * with ColorAnimator(mode, fg, end, i, n, t, speed); SOLID uses fg and GRADIENT the look's
     * stops. Returns the x after the last letter.
     */
    public static int paintText(Graphics2D g, TextLook look, String s, int x, int y, FontMetrics fm, Color fg, Color end,
            ColorAnimator.Mode mode, long t, int speed) {
        if (look == null) look = TextLook.DEFAULT;
        // The outline goes under the whole run first, so the fill covers its inner half.
        if (look.stroke) strokeRun(g, look, s, x, y, fm);
        Paint old = g.getPaint();
        int n = s.length();
        // A fixed fill sets the paint once for the run, with the gradient anchored at this
        // baseline.
        if (look.fill != TextFill.ANIMATED) g.setPaint(fillPaint(g, look, fg, y, fm));
        for (int i = 0; i < n; i++) {
            if (look.fill == TextFill.ANIMATED) g.setColor(ColorAnimator.getColor(mode, fg, end, i, n, t, speed));
            x = fillLetter(g, look, s.charAt(i), x, y, fm);
        }
        g.setPaint(old);
        return x;
    }

    /** Draws a run of letters in one colour (the gradient for a GRADIENT look), outline first. Returns the x after it. */
    public static int paintGlyphRun(Graphics2D g, TextLook look, String s, int x, int y, FontMetrics fm, Color color) {
        if (look == null) look = TextLook.DEFAULT;
        if (look.stroke) strokeRun(g, look, s, x, y, fm);
        Paint old = g.getPaint();
        // Other fills, ANIMATED included, use color, which the caller picks per letter.
        g.setPaint(look.fill == TextFill.GRADIENT ? fillPaint(g, look, color, y, fm) : color);
        for (int i = 0; i < s.length(); i++) x = fillLetter(g, look, s.charAt(i), x, y, fm);
        g.setPaint(old);
        return x;
    }

    private static int fillLetter(Graphics2D g, TextLook look, char c, int x, int y, FontMetrics fm) {
        if (!Character.isWhitespace(c)) {
            // outlinePath fills the glyph shape instead of calling drawString.
            if (look.outlinePath) g.fill(outline(g, fm.getFont(), String.valueOf(c), x, y));
            else g.drawString(String.valueOf(c), x, y);
        }
        return x + fm.charWidth(c);
    }

    private static Shape outline(Graphics2D g, Font f, String s, int x, int y) {
        return new TextLayout(s, f, g.getFontRenderContext()).getOutline(AffineTransform.getTranslateInstance(x, y));
    }

    /** The outline of the whole run at twice the stroke width, so the fill drawn after covers its inner half. */
    private static void strokeRun(Graphics2D g, TextLook look, String s, int x, int y, FontMetrics fm) {
        Path2D.Float path = new Path2D.Float();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Appended as separate subpaths, so glyphs are not joined by stray lines.
            if (!Character.isWhitespace(c)) path.append(outline(g, fm.getFont(), String.valueOf(c), x, y), false);
            x += fm.charWidth(c);
        }
        Stroke oldStroke = g.getStroke();
        Paint oldPaint = g.getPaint();
        // The stroke is centred on the outline. At twice the width, the visible outer half is
        // strokeWidth wide.
        g.setStroke(new BasicStroke(2f * strokeWidth(fm.getFont().getSize2D(), look.step),
                BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(look.strokeColor);
        g.draw(path);
        g.setStroke(oldStroke);
        g.setPaint(oldPaint);
    }

    /** fg, or for GRADIENT the stops laid from the cap height (0) down to the baseline (1). */
    private static Paint fillPaint(Graphics2D g, TextLook look, Color fg, int y, FontMetrics fm) {
        if (look.fill != TextFill.GRADIENT) return fg;
        GradientStops st = look.stops == null ? GradientStops.defaultPreset() : look.stops;
        Color[] cs = st.colors();
        boolean flat = true;
        // If every stop is the same colour, the plain colour is used instead of a gradient.
        for (Color c : cs) flat &= c.equals(cs[0]);
        float cap = capHeights.computeIfAbsent(fm.getFont(),
                f -> (float) -f.createGlyphVector(g.getFontRenderContext(), "H").getVisualBounds().getMinY());
        // A font whose "H" has no height gets the first stop's colour.
        if (flat || cap <= 0) return cs[0];
        // Vertical only. Descenders below the baseline keep the last stop's colour, because the
        // paint does not cycle.
        return new LinearGradientPaint(0f, y - cap, 0f, y, st.fractions(), cs);
    }
}
