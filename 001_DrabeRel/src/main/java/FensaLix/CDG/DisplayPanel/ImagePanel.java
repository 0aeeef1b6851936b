package FensaLix.CDG.DisplayPanel;

/**
 * The CD+G screen of the singer window and its preview: the 300x216 palette-index plane
 * with its 16-colour palette, as {@link DrabeRel.Utils.ImagePanel} shows it with no picture.
 */
public class ImagePanel extends DrabeRel.Utils.ImagePanel {
}
