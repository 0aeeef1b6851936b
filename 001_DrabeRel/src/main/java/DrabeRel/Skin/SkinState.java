package DrabeRel.Skin;

/**
 * The states a skinnable component can be painted in, and the sets of
 * states each kind of part uses.
 */
public enum SkinState {
	/** Resting fill, resting content. The baseline every part has. */
	NORMAL,
	/** Pointer over the part. */
	HOVER,
	/** The part is held down. */
	PRESSED,
	/** On because it is selected. */
	ACTIVE,
	/** Has keyboard focus. */
	FOCUSED,
	/** Cannot be used. */
	DISABLED;

	/** A part with exactly this one state. */
	public static final SkinState[] STATIC = { NORMAL };
	/** A command button: fires once, so ACTIVE does not exist. */
	public static final SkinState[] BUTTON =
			{ NORMAL, HOVER, PRESSED, DISABLED };
	/** A button that can stay on. */
	public static final SkinState[] TOGGLE =
			{ NORMAL, HOVER, PRESSED, ACTIVE, DISABLED };
	/** A part that takes keyboard focus. */
	public static final SkinState[] CONTROL =
			{ NORMAL, HOVER, PRESSED, FOCUSED, DISABLED };
	/** A title bar: active or not, or disabled. */
	public static final SkinState[] TITLE =
			{ NORMAL, ACTIVE, DISABLED };
}
