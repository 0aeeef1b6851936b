package DrabeRel.Skin;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/** One stacked layer of a skin {@link SkinPart}. A layer either draws an {@link #image} or
 *  renders a named {@link #effect} in code, with its own opacity, tint, {@link #blend} mode,
 *  capability {@link #tier} and a {@link #fallback} effect. */
public final class SkinLayer {
	/** How an image fills the part rect: TILE repeats, NINE is a nine-slice with {@link #insets},
	 *  STRETCH scales, FIXED draws once, ROTATE rotates about the {@link #pivot}. */
	public enum Mode { TILE, NINE, STRETCH, FIXED, ROTATE }

	/** How the layer composites over what's beneath. */
	public enum Blend { NORMAL, ADD, SCREEN, MULTIPLY }

	/** The capability tier a layer needs to be drawn. */
	public enum Tier {
		BASIC,
		STANDARD,
		FULL };

	/** The known effect names. */
	public static final Set<String> STATIC_EFFECTS = Set.of(
			"gradient", "dropShadow", "innerShadow", "outerGlow", "roundedClip", "tint");
	public static final Set<String> DYNAMIC_EFFECTS = Set.of(
			"pulse", "trail", "transition", "blur");

	/** Image layer: the image name and its resolved files at 1x and 2x. Null on effect layers. */
	public final String image;
	/**
	 * Both files are null on effect layers. The absence of one file is not checked here.
	 */
	public final File   file1x, file2x;
	public final Mode   mode;
	public final int[]  insets;    // {l,t,r,b} for NINE, or null
	public final int[]  overflow;  // outward growth beyond the rect, or null
	public final int[]  pivot;     // {x,y} pivot point, or null
	/** Effect layer: a named effect with its {@link #params}. Null on image layers. */
	public final String                effect;
	public final Map<String, Object>   params;
	public final float                 opacity;
	public final String                tint;    // tint colour token, or null
	public final Blend                 blend;   // composite mode of this layer
	public final Tier                  tier;    // capability gate
	public final String                fallback;// the effect to use instead on a weaker tier

	SkinLayer(String image, File f1, File f2, Mode mode, int[] insets, int[] overflow, int[] pivot,
			String effect, Map<String, Object> params,
			float opacity, String tint, Blend blend, Tier tier, String fallback) {
		this.image = image; this.file1x = f1; this.file2x = f2; this.mode = mode; this.insets = insets;
		this.overflow = overflow; this.pivot = pivot; this.effect = effect;
		// Null params become an empty map. Otherwise the map is wrapped read-only, but changes the
		// caller makes to its own map still show through.
		this.params = params == null ? Map.of() : Collections.unmodifiableMap(params);
		this.opacity = opacity; this.tint = tint; this.blend = blend;
		this.tier = tier; this.fallback = fallback;
	}

	/**
	 * The two tests are independent. The constructor does not enforce that exactly one of image
	 * and effect is set.
	 */
	public boolean isImage()  { return image != null; }
	public boolean isEffect() { return effect != null; }

	@Override public String toString() {
		return isImage() ? "image " + image + " " + mode + " " + tier
				: "effect " + effect + " " + tier;
	}
}
