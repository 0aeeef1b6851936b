package DrabeRel.MediaLibrary;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * User object of a media library tree leaf: its key (card name), the title shown in the tree,
 * an optional icon, the card content, an optional search bar and an optional action run when
 * the leaf is selected.
 */
public class MediaLibraryNode {

    private final String key;
    private final String title;
    private final Icon icon;
    private final JComponent content;
    private final JComponent searchComponent;
    private final Runnable onSelect;

    /**
     * Nothing is checked here. Icon, search component and onSelect are optional and may be null.
     * key is the card name the content is shown under.
     */
    public MediaLibraryNode(String key, String title, Icon icon, JComponent content,
                            JComponent searchComponent, Runnable onSelect) {
        this.key = key;
        this.title = title;
        this.icon = icon;
        this.content = content;
        this.searchComponent = searchComponent;
        this.onSelect = onSelect;
    }

    public String getKey() { return key; }

    public Icon getIcon() { return icon; }

    public JComponent getContent() { return content; }

    public JComponent getSearchComponent() { return searchComponent; }

    public Runnable getOnSelect() { return onSelect; }

    /** The tree shows a leaf by its title. */
    @Override
    public String toString() { return title; }
}
