package DrabeRel.Utils;

import java.awt.Image;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/** The program icon for window title bars, the task bar and the tray, from the classpath. */
public final class AppIcon {

    private static final String[] RESOURCES = { "/DrabeRel/res/appicon-32.png", "/DrabeRel/res/appicon-64.png" };
    private static List<Image> images;

    private AppIcon() {}

    /** The icon in every size shipped, smallest first; empty when none could be read. */
    public static synchronized List<Image> images() {
        // Loaded once, on the first call; every later call returns that same list, even when it
        // came out empty.
        if (images == null) {
            List<Image> out = new ArrayList<>();
            for (String r : RESOURCES) {
                // A missing resource gives a null stream and an unreadable one a null image; both
                // are skipped.
                try (InputStream in = AppIcon.class.getResourceAsStream(r)) {
                    if (in != null) {
                        Image img = ImageIO.read(in);
                        if (img != null) out.add(img);
                    }
                } catch (Exception e) {
                    System.err.println("[AppIcon] " + r + ": " + e);
                }
            }
            images = Collections.unmodifiableList(out);
        }
        return images;
    }
}
