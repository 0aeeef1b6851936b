package DrabeRel.Skin;

/**
 * The widget kind a skinnable control draws as. Each kind owns an ordered list of {@linkplain #partNames() part slot
 * names}, the default slot vocabulary for that kind.
 *
 * {@link #TEXT} carries no parts and is drawn from tokens.
 */
public enum SkinKind {
    /* structural */
    PLATE("plate.main", "plate"),
    WELL("well"),
    WINDOW_FRAME("window.frame"),
    TITLE_BAR("titlebar"),
    BORDERLESS_WINDOW("plate.main", "plate"), /* a dressable without frame chrome, drawn with the plate parts */

    /* buttons & toggles */
    BUTTON("button"),
    TOGGLE("button.toggle", "button"),
    TRANSPORT_BUTTON("transport", "button"),
    STEP_BUTTON_ROW("button.small", "button"), /* row of small button-like toggles */

    /* dynamic controls */
    KNOB("knob.32", "knob.52", "knob"),
    VERTICAL_FADER("fader.v"),
    HORIZONTAL_SLIDER("slider.h"),
    CROSSFADER("crossfader", "slider.h"),

    /* meters */
    METER("meter", "meter.spectrum", "meter.vu"),

    /* readouts */
    SEVEN_SEGMENT("readout.digits", "well.lcd", "well"),
    DOT_MATRIX("readout.matrix", "well.lcd", "well"),

    /* content & chrome */
    WAVEFORM("waveform", "well"),
    EQ_CURVE("eq.curve", "well"),
    TABLE("table", "well"),
    TREE("tree", "well"),
    TAB("tab"),
    COMBO("combo"),
    TEXT_FIELD("textfield", "well"),
    CHECKBOX("checkbox"),
    RADIO("radio"),
    SCROLLBAR("scrollbar"),
    CONTEXT_MENU("menu"),
    TOOLTIP("tooltip"),
    PAD("pad"),
    LED("led"),
    RESIZE_GRIP("resize.grip"),

    /* drawn from tokens — no image parts */
    TEXT;

    private final String[] partNames;

    private SkinKind(String... partNames) {
        // The varargs array is kept as given, with slot order as listed in the constant. TEXT gets
        // an empty array.
        this.partNames = partNames;
    }

    /** The part slots this kind draws with. Empty for {@link #TEXT}. */
    public String[] partNames() {
        // A copy is returned so callers cannot change a kind's shared slot list.
        return partNames.clone();
    }

    /** {@code true} when the kind has no image parts and is drawn from tokens. */
    public boolean drawnFromTokens() {
        // Only TEXT declares no parts, so it is the only kind this returns true for.
        return partNames.length == 0;
    }
}
