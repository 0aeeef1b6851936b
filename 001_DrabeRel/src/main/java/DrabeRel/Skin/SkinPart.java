package DrabeRel.Skin;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * One part a skin draws - a plate, a deck's play button, the EQ curve - as
 * named states over named layers.
 *
 * A part MAY declare <b>slots</b> - named regions, each with its own layers.
 */
public final class SkinPart {

    /** Part name, e.g. "plate". */
    public final String name;
    /** state -> layers. */
    public final Map<String, List<SkinLayer>> states;
    /** Slot name -> its layers. */
    public final Map<String, List<SkinLayer>> slots;
    /** The part's raw properties. */
    public final JSONObject props;

    SkinPart(String name, Map<String, List<SkinLayer>> states, Map<String, List<SkinLayer>> slots, JSONObject props) {
        this.name = name;
        // The maps are copied before wrapping, so later changes to the caller's maps do not reach
        // this part, but the layer lists inside are shared.
        this.states = Collections.unmodifiableMap(new LinkedHashMap<>(states));
        this.slots = Collections.unmodifiableMap(new LinkedHashMap<>(slots));
        // Props are kept as given, not copied; whoever changes the passed JSONObject changes this
        // part.
        this.props = props;
    }

    /** The layers of {@code state}, falling back to "normal", or an empty list. */
    public List<SkinLayer> layers(String state) {
        List<SkinLayer> l = states.get(state);
        // A state with no layers of its own falls back to "normal"; only when neither is present
        // does the part draw nothing.
        if (l == null) l = states.get("normal");
        return l == null ? List.of() : l;
    }

    @Override public String toString() { return "part " + name + " states=" + states.keySet() + " slots=" + slots.keySet(); }
}
