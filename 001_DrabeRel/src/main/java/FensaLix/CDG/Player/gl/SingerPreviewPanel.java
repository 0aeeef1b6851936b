/*
 * Receives CPU frames in show(), copies each into whichever of two reusable buffer images is not
 * currently front, swaps the front index under a lock and requests a repaint. paintComponent fills
 * black, then stretches the current front image to the panel size with bilinear filtering. Resize,
 * show and hierarchy events pass the panel's device-pixel size and the fixed interval to the GL
 * surface through setPreviewFormat.
 */
package FensaLix.CDG.Player.gl;

import DrabeRel.Gl.GlSurface;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import javax.swing.JComponent;

/**
 * Swing panel for the singer preview. It receives CPU frames via {@link #show} and paints the
 * latest one scaled to the panel. A small double buffer lets show() write into the image that is
 * not currently the front one.
 */
public final class SingerPreviewPanel extends JComponent {
    private static final long INTERVAL_MS = 33; // ~30 fps preview interval

    private final Object lock = new Object();
    private final BufferedImage[] buf = new BufferedImage[2];
    /**
     * -1 means no frame has arrived yet, so paintComponent draws only the black fill.
     */
    private int front = -1;
    private volatile long frames;

    public SingerPreviewPanel(GlSurface gl) {
        setOpaque(true);
        setBackground(Color.BLACK);
        setPreferredSize(new Dimension(1, 1));
        setMinimumSize(new Dimension(1, 1));
        addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent e) { resize(gl); }
            @Override public void componentShown(ComponentEvent e) { resize(gl); }
        });
        // Also resize on hierarchy changes, e.g. when the panel is first displayed.
        addHierarchyListener(e -> resize(gl));
    }

    public long frames() {
        return frames;
    }

    private void resize(GlSurface gl) {
        int w = getWidth();
        int h = getHeight();
        // A zero-sized panel (not yet laid out) sends no format.
        if (w <= 0 || h <= 0) {
            return;
        }
        // The default transform's X scale turns logical size into device pixels, e.g. a 400x300
        // panel at 1.5 asks for 600x450; with no graphics configuration it stays 1.
        double sc = 1;
        GraphicsConfiguration gc = getGraphicsConfiguration();
        if (gc != null) {
            sc = gc.getDefaultTransform().getScaleX();
        }
        gl.setPreviewFormat((int) Math.ceil(w * sc), (int) Math.ceil(h * sc), INTERVAL_MS);
    }

    public void show(BufferedImage img) {
        int w = img.getWidth();
        int h = img.getHeight();
        int back;
        synchronized (lock) {
            // Picks the buffer that is not front: 0 when front is -1 or 1, otherwise 1.
            back = (front == 0) ? 1 : 0;
        }
        BufferedImage b = buf[back];
        // A new buffer is allocated only when the frame size changes, so same-sized frames reuse
        // it.
        if (b == null || b.getWidth() != w || b.getHeight() != h) {
            b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            buf[back] = b;
        }
        // Int-backed sources are copied as w*h raw ints; other formats are converted by drawing
        // into the RGB buffer.
        if (img.getRaster().getDataBuffer() instanceof DataBufferInt src) {
            System.arraycopy(src.getData(), 0,
                    ((DataBufferInt) b.getRaster().getDataBuffer()).getData(), 0, w * h);
        } else {
            Graphics2D g = b.createGraphics();
            g.drawImage(img, 0, 0, null);
            g.dispose();
        }
        synchronized (lock) {
            // The new front is published only after the copy finishes, so paint picks up a fully
            // written frame.
            front = back;
        }
        frames++;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, getWidth(), getHeight());
        BufferedImage img;
        synchronized (lock) {
            img = (front < 0) ? null : buf[front];
        }
        if (img == null) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.drawImage(img, 0, 0, getWidth(), getHeight(), null);
    }
}
