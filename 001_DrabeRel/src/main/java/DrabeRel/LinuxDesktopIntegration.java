package DrabeRel;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

/**
 * Makes QUP appear in the applications menu (and, best-effort, on the Desktop) when running as an
 * AppImage on Linux.
 *
 * <p>The launchers point at the AppImage that is currently running. A marker file in the data home
 * makes this happen only once. Everything is best-effort: any failure is logged and skipped.</p>
 */
final class LinuxDesktopIntegration {

    private static final Logger LOG = Logger.getLogger(LinuxDesktopIntegration.class.getName());

    /** Base name of the launcher files, the icon and the window class. */
    private static final String APP_ID = "DrabeRel";

    private LinuxDesktopIntegration() {}

    /** Installs the launchers once, recording that in a marker under {@code Main.DATA_HOME}. */
    static void maybeInstallShortcuts() {
        String appImage = System.getenv("APPIMAGE");
        String appDir = System.getenv("APPDIR");
        // APPIMAGE is set only when the process runs as an AppImage; elsewhere this does nothing.
        if (appImage == null || appImage.isBlank()) return; // not running as an AppImage

        if (!System.getProperty("os.name", "").toLowerCase().contains("linux")) return;

        File marker = new File(Main.DATA_HOME, ".desktop-integrated");
        // The marker makes this run only once: deleted launchers are not recreated unless the
        // marker is removed.
        if (marker.exists()) return;

        try {
            String home = System.getProperty("user.home");
            Path apps = Path.of(home, ".local", "share", "applications");
            Files.createDirectories(apps);

            String iconPath = installIcon(appDir, home);
            String desktop = buildDesktopEntry(appImage, iconPath);

            // Applications menu entry.
            Path menuEntry = apps.resolve(APP_ID + ".desktop");
            Files.writeString(menuEntry, desktop, StandardCharsets.UTF_8);
            // Executable for everyone (ownerOnly false); some desktops refuse to launch a .desktop
            // file without the bit.
            menuEntry.toFile().setExecutable(true, false);

            // Desktop copy, in the XDG desktop dir.
            File deskDir = desktopDir(home);
            if (deskDir != null) {
                deskDir.mkdirs();
                Path deskEntry = deskDir.toPath().resolve(APP_ID + ".desktop");
                Files.writeString(deskEntry, desktop, StandardCharsets.UTF_8);
                deskEntry.toFile().setExecutable(true, false);
                // GNOME only treats a desktop launcher as launchable once trusted; mark it.
                bestEffort("gio", "set", deskEntry.toString(), "metadata::trusted", "true");
            }

            // Refreshes the menu cache; missing tools are ignored because bestEffort swallows all
            // failures.
            bestEffort("update-desktop-database", apps.toString());

            // The marker is written last, so a failure above leaves it absent and the install is
            // retried on the next start.
            Files.createDirectories(marker.getParentFile().toPath());
            Files.writeString(marker.toPath(), "shortcuts installed for " + appImage + "\n",
                StandardCharsets.UTF_8);
            LOG.info("[desktop] installed menu + desktop shortcuts -> " + appImage);
        } catch (Throwable t) {
            LOG.fine("[desktop] integration skipped: " + t);
        }
    }

    /** Copy the AppImage icon into the user icon theme; fall back to the bare icon name when no
     *  icon file is found. */
    private static String installIcon(String appDir, String home) {
        // Paths are tried in order; a null entry means APPDIR is unset.
        String[] candidates = {
            appDir != null ? appDir + "/DrabeRel.png" : null,
            appDir != null ? appDir + "/usr/share/icons/hicolor/256x256/apps/DrabeRel.png" : null,
        };
        for (String c : candidates) {
            if (c == null) continue;
            File src = new File(c);
            if (!src.isFile()) continue;
            try {
                Path dest = Path.of(home, ".local", "share", "icons", "hicolor", "256x256", "apps",
                    "DrabeRel.png");
                Files.createDirectories(dest.getParent());
                Files.copy(src.toPath(), dest, StandardCopyOption.REPLACE_EXISTING);
                return dest.toString();
            } catch (IOException e) {
                // Copy failed: point at the icon inside the AppImage directly.
                return src.getAbsolutePath();
            }
        }
        // With no icon file, the bare id lets the desktop look the icon up by name in the theme.
        return APP_ID;
    }

    private static String buildDesktopEntry(String appImage, String iconPath) {
        return "[Desktop Entry]\n"
            + "Type=Application\n"
            + "Name=QUP Karaoke Engine\n"
            + "Comment=Professional karaoke hosting engine\n"
            + "Exec=\"" + appImage + "\"\n"
            + "Icon=" + iconPath + "\n"
            + "Categories=AudioVideo;Audio;Player;\n"
            + "Terminal=false\n"
            + "StartupWMClass=" + APP_ID + "\n";
    }

    /** The Desktop dir reported by {@code xdg-user-dir} (handles non-English names and relocation),
     *  falling back to {@code ~/Desktop}. */
    private static File desktopDir(String home) {
        try {
            Process p = new ProcessBuilder("xdg-user-dir", "DESKTOP")
                .redirectErrorStream(true).start();
            // Output is read fully before waitFor so a full pipe cannot block the child.
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            p.waitFor();
            // A Desktop that is the home dir itself is not used; fall back to ~/Desktop instead.
            if (!out.isBlank()) {
                File d = new File(out);
                // xdg-user-dir reports the home dir when no Desktop is configured; writing a
                // launcher there is avoided.
                if (!d.getAbsolutePath().equals(new File(home).getAbsolutePath())) return d;
            }
        } catch (Throwable ignored) { }
        return new File(home, "Desktop");
    }

    private static void bestEffort(String... cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            // Output is drained so the child cannot block on a full pipe before waitFor.
            p.getInputStream().readAllBytes();
            p.waitFor();
        } catch (Throwable ignored) { }
    }
}
