package com.cyvatix.plugins.cdgenhance;

import FensaLix.CDG.Analysis.CdgAnalysis;
import FensaLix.CDG.Analysis.CdgLineExtractor;
import FensaLix.CDG.Analysis.CdgLiveTrap;
import FensaLix.CDG.Analysis.CdgLyricTimeline;
import FensaLix.CDG.Analysis.CdgTemplateLibrary;
import FensaLix.CDG.Render.Java2DLyricRenderer;
import FensaLix.CDG.Render.LyricStyle;

import com.cyvatix.plugin.CdgLyricPlugin;
import com.cyvatix.plugin.PluginContext;
import com.cyvatix.plugin.QUPPlugin;

import java.awt.Graphics2D;
import java.io.File;
import java.util.logging.Logger;

import javax.swing.JPanel;

/**
 * Redraws CD+G lyrics at projector resolution.
 *
 * <p>The whole thing is gated: switched off in the settings, a timeline the analysis demoted,
 * no lines recovered, or a timeline with holes in it while the disc is still carrying lyrics.
 * Any of those and we hand back {@code null}, which puts playback on the disc's own bitmap.
 */
public final class CdgEnhancePlugin implements QUPPlugin, CdgLyricPlugin {

    /**
     * Stable plugin identifier; changing it makes the host treat this as a different plugin.
     */
    static final String ID = "com.cyvatix.cdgenhance";

    /** A timeline with no lyric for this long, while the disc is mid-song, is a miss. */
    private static final double MAX_SINGLE_GAP_MS = 4000;

    /** ...or a worse-than-permitted total share of the lyric span. */
    private static final double MAX_GAP_FRACTION = 0.05;

    private PluginContext ctx;
    private Logger log;
    private CdgEnhanceSettings settings;
    private CdgTimelineCache cache;
    private CdgTemplateLibrary templates;
    private File templateDir;

    /** Signature of what was loaded, so the templates are reloaded only when it changes. */
    private String templateSig;

    @Override public String getId() { return ID; }
    @Override public String getName() { return "CDG Enhancement"; }
    @Override public String getVersion() { return "1.0.0"; }
    @Override public String getAuthor() { return "QUP Karaoke"; }
    @Override public String getDescription() {
        return "Redraws CD+G lyrics at projector resolution over a replaceable background";
    }

    /**
     * Loads settings, cache and templates from the plugin data directory before registering, so
     * open never sees uninitialised fields.
     */
    @Override public void init(PluginContext ctx) {
        this.ctx = ctx;
        this.log = ctx.getLogger();

        File dir = ctx.getPluginDataDir();
        settings = CdgEnhanceSettings.load(dir);
        cache = new CdgTimelineCache(new File(dir, "cache"));
        templateDir = new File(dir, "templates");
        templates = CdgTemplateLibrary.load(templateDir);
        // Recorded at load so open can detect a changed template directory and reload it.
        templateSig = CdgTemplateLibrary.signature(templateDir);

        // Without a labelled library every disc is tier 2, traced from its own bitmap.
        log.info("CDG Enhancement ready; " + (templates == null
                ? "no labelled tables (every disc is tier 2)"
                : templates.size() + " labelled glyphs from " + templates.sources()));

        ctx.registerCdgLyricPlugin(this);
    }

    @Override public JPanel getConfigPanel() {
        return new CdgEnhanceConfigPanel(ctx, settings);
    }

    /**
     * Settings are written to disk only here; edits made in the panel live in memory until the
     * panel closes.
     */
    @Override public void onConfigPanelClosed() {
        settings.save(ctx.getPluginDataDir());
    }

    @Override public void shutdown() {}

    @Override
    public CdgLyricPlugin.Surface open(final CdgLyricPlugin.Song song) {
        // Every exit here is a deliberate hand-back to the disc's own bitmap.
        if (!settings.enabled) {
            log.info("CDG Enhancement: switched off in its settings - legacy path for " + name(song));
            return null;
        }

        try {
            long t0 = System.nanoTime();
            // Analysis runs only on a cache miss; a null result is not cached, so the next open
            // tries again.
            CdgLyricTimeline timeline = cache.get(song.cdgBytes(), () -> analyse(song.cdgBytes()));
            if (timeline == null) return null;

            // A demoted timeline is cached as it is, so every later open of the same disc logs and
            // falls back without analysing again.
            if (timeline.demotedBecause != null) {
                log.info("CDG Enhancement: legacy path for " + name(song)
                        + " - " + timeline.demotedBecause);
                return null;
            }

            // Pick up newly dropped templates without a restart.
            String sig = CdgTemplateLibrary.signature(templateDir);
            // Compared on every open. A reload may yield null, in which case recognition is
            // skipped and every line traces.
            if (!sig.equals(templateSig)) {
                templates = CdgTemplateLibrary.load(templateDir);
                templateSig = sig;
                log.info("CDG Enhancement: template set changed, reloaded "
                        + (templates == null ? 0 : templates.size()) + " labels");
            }
            // Recognition must run before applyTiers, because the tiers count recognised glyphs.
            if (templates != null) templates.recognise(timeline);
            applyTiers(timeline);

            if (timeline.lines.isEmpty()) {
                log.info("CDG Enhancement: legacy path for " + name(song) + " - no lines recovered");
                return null;
            }

            // A timeline with holes in it, while the disc is still carrying lyrics,
            // is treated as a broken analysis.
            double span = Math.max(1.0, timeline.lyricSpanMs);
            double share = timeline.inkGapTotalMs / span;
            // Either a single hole over 4000 ms or a total over 5% of the span sends playback to
            // the disc bitmap.
            if (timeline.inkGapMs > MAX_SINGLE_GAP_MS || share > MAX_GAP_FRACTION) {
                log.info(String.format(
                        "CDG Enhancement: legacy path for %s - timeline leaves holes while the disc "
                        + "still has lyrics up (worst %.0f ms, %.0f ms total, %.1f %% of the song)",
                        name(song), timeline.inkGapMs, timeline.inkGapTotalMs, share * 100.0));
                return null;
            }

            final LyricStyle style = settings.toStyle(timeline);
            final Java2DLyricRenderer renderer = new Java2DLyricRenderer(timeline, style);
            // Diagnostic hook, registered only when the trap is on.
            if (CdgLiveTrap.enabled()) CdgLiveTrap.get().stateSource(renderer::describeState);

            log.info(String.format("CDG Enhancement: %s, %d lines, %d%% recognised, %d ms",
                    name(song), timeline.lines.size(), timeline.coveragePercent,
                    (System.nanoTime() - t0) / 1_000_000));

            // The returned surface owns the renderer; close must be called to release it.
            return new CdgLyricPlugin.Surface() {
                @Override public void paint(Graphics2D g, int x, int y) {
                    // The song clock is read on every paint, so the wipe tracks playback position
                    // and not frame count.
                    double posMs = song.positionMs().getAsDouble();
                    if (CdgLiveTrap.enabled()) CdgLiveTrap.get().lyricClock(posMs);
                    renderer.paint(g, x, y, posMs);
                }
                @Override public void close() { renderer.dispose(); }
            };
        } catch (Throwable t) {
            // Never let an enhancement fault take the show; the disc's own bitmap is always there.
            log.warning("CDG Enhancement: analysis failed for " + name(song)
                    + ", staying on the legacy path: " + t);
            return null;
        }
    }

    private static CdgLyricTimeline analyse(byte[] cdc) {
        return CdgLineExtractor.extract(
                CdgAnalysis.analyse(cdc, CdgAnalysis.Mode.VOTE, true));
    }

    /**
     * Lines with at least 85% recognised glyphs are re-rendered; the rest are traced from the
     * disc's own bitmap.
     */
    private void applyTiers(CdgLyricTimeline t) {
        for (CdgLyricTimeline.LyricLine line : t.lines) {
            int known = 0;
            for (CdgLyricTimeline.Glyph g : line.glyphs) if (g.isRecognised()) known++;
            // Integer percentage with truncation: 17 of 20 known is 85 and re-renders, while 16 of
            // 19 is 84 and traces. A line with no glyphs counts as 0% and traces.
            int pct = line.glyphs.isEmpty() ? 0 : known * 100 / line.glyphs.size();
            line.tier = pct >= 85
                    ? CdgLyricTimeline.Tier.RERENDER : CdgLyricTimeline.Tier.TRACE;
        }
        // Song tier is RERENDER as soon as any line is.
        t.tier = CdgLyricTimeline.Tier.TRACE;
        for (CdgLyricTimeline.LyricLine line : t.lines) {
            if (line.tier == CdgLyricTimeline.Tier.RERENDER) {
                t.tier = CdgLyricTimeline.Tier.RERENDER;
                break;
            }
        }
    }

    private static String name(CdgLyricPlugin.Song s) {
        String p = s.audioPath();
        // Handles both slash styles; with no separator the whole path is the name.
        int cut = Math.max(p.lastIndexOf('/'), p.lastIndexOf('\\'));
        return cut < 0 ? p : p.substring(cut + 1);
    }
}
