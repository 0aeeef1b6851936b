/*
 * Builds the HTML strings for three pages: a queue page, a rotation page, and a combo page that
 * only embeds the other two through iframes at /left and /rotation. head() supplies the shared
 * document head. Only the two data pages load update.js. The queue page reads the playlist engine,
 * the player state and the config. The rotation page reads the rotation list, the first unplayed
 * playlist entry and the bribe setting. Every name and title passes through esc before it is
 * written.
 */
package ElnoRa;

import DrabeRel.Config.ConfigPane;
import DrabeRel.Playlist.PlaylistEngine;
import DrabeRel.Playlist.PlaylistEntry;
import DrabeRel.Rotation.RotationEngine;
import DrabeRel.Rotation.RotationEntry;

import FensaLix.PlayerGUI;

import java.util.List;

/**
 * The HTML of the playlist pages: "left" (the queue), "rotation" (the singers)
 * and "kcombo" (both side by side). The pages reload themselves through
 * update.js when the server says the playlist or rotation changed.
 */
public class PlaylistPageGenerator {

    /**
     * Returns everything from the doctype up to the closing head tag, so each caller must open the
     * body itself; the stylesheet path is prefixed with "/" so it resolves from the site root.
     */
    private String head(String title, String css, boolean update) {
        String s = "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\">\n"
                + "<title>" + title + "</title>\n"
                + "<link rel=\"stylesheet\" href=\"/" + css + "\">\n";
        if (update) {
            s = s + "<script src=\"/update.js\"></script>\n";
        }
        return s + "</head>\n";
    }

    /** The queue: the song playing now, then every song still to be sung. */
    public String left(RotationEngine re, PlaylistEngine ple, ConfigPane cp, PlayerGUI pg) {
        StringBuilder s = new StringBuilder(head("Playlist", "playlist_style.css", true));
        s.append("<body>\n<h1>Playlist</h1>\n");

        if (ple != null) {
            List<PlaylistEntry> pl = ple.getCurrentPlaylist();
            // r is the playing song's index only while the player reports playing, else -1; the
            // bounds check below guards an index past the list's end.
            int r = (pg != null && pg.isPlaying()) ? ple.getCurrentSongPlaying() : -1;
            if (r >= 0 && r < pl.size()) {
                s.append("<div class=\"nowsinging\">Now singing: ")
                        .append(esc(pl.get(r).karaokeSingerName)).append(" - ")
                        .append(esc(pl.get(r).songTitle)).append("</div>\n");
            }
            s.append("<table class=\"playlist\">\n<tr><th>#</th><th>Singer</th><th>Song</th><th>Artist</th></tr>\n");
            // n numbers only the visible rows, so for entries played, playing (r=1) and queued,
            // the queued one is shown as 1.
            int n = 0;
            for (int i = 0; i < pl.size(); i++) {
                PlaylistEntry e = pl.get(i);
                if (e.played || i == r) {
                    continue;
                }
                n++;
                s.append("<tr><td>").append(n).append("</td><td>").append(esc(e.karaokeSingerName))
                        .append("</td><td>").append(esc(e.songTitle))
                        .append("</td><td>").append(esc(e.songArtist)).append("</td></tr>\n");
            }
            s.append("</table>\n");
        }

        if (cp != null && cp.kcp != null) {
            // The closing time is taken as minutes and the hours wrap at 24: 1530 gives 25:30,
            // shown as "01:30".
            int t = cp.kcp.getClosingTime();
            s.append("<div class=\"closingtime\">Closing time: ")
                    .append(String.format("%02d:%02d", (t / 60) % 24, t % 60)).append("</div>\n");
        }
        return s.append("</body></html>\n").toString();
    }

    /** The rotation: every singer in order, with the songs queued and sung. */
    public String rotation(RotationEngine re, PlaylistEngine ple, ConfigPane cp) {
        StringBuilder s = new StringBuilder(head("Rotation", "rotation.css", true));
        s.append("<body>\n<h1>Rotation</h1>\n");

        // The singer of the next song to be sung is marked
        String nextHash = null;
        // nextHash stays null when every entry is played, and then no row gets the "next" class,
        // because equals(null) is false.
        if (ple != null) {
            for (PlaylistEntry e : ple.getCurrentPlaylist()) {
                if (!e.played) {
                    nextHash = e.singerHash;
                    break;
                }
            }
        }
        boolean bribes = cp != null && cp.bcp != null && cp.bcp.ENABLE_BRIBE_SYSTEM;

        s.append("<table class=\"rotation\">\n<tr><th>#</th><th>Singer</th><th>Queued</th><th>Sung</th>");
        if (bribes) {
            s.append("<th>Bribes</th>");
        }
        s.append("</tr>\n");
        if (re != null) {
            List<RotationEntry> rl = re.getSingerNamesList();
            // The row number is the singer's position in the rotation list, counted from 1.
            for (int i = 0; i < rl.size(); i++) {
                RotationEntry e = rl.get(i);
                s.append(e.singerHash != null && e.singerHash.equals(nextHash) ? "<tr class=\"next\">" : "<tr>")
                        .append("<td>").append(i + 1).append("</td><td>").append(esc(e.getSingerName()))
                        .append("</td><td>").append(e.numberOfSongsInQueue())
                        .append("</td><td>").append(e.numberOfSongsSung()).append("</td>");
                if (bribes) {
                    // Credits are kept in hundredths: 1250 prints as "12.50".
                    s.append("<td>").append(String.format("%d.%02d", e.bribeCreditsThisSession / 100, e.bribeCreditsThisSession % 100)).append("</td>");
                }
                s.append("</tr>\n");
            }
        }
        return s.append("</table>\n</body></html>\n").toString();
    }

    /** The queue and the rotation side by side. */
    public String kcombo() {
        // This page takes no data and skips update.js, because the framed pages reload themselves.
        return head("Karaoke", "frame_style.css", false)
                + "<body>\n<div class=\"kcombo\">\n"
                + "<iframe class=\"left\" src=\"/left\" title=\"Playlist\"></iframe>\n"
                + "<iframe class=\"rotation\" src=\"/rotation\" title=\"Rotation\"></iframe>\n"
                + "</div>\n</body></html>\n";
    }

    /**
     * A null becomes an empty cell, and "&" is replaced first so the entities added after it are
     * not escaped a second time.
     */
    private static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
