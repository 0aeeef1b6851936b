package DrabeRel.Dj;

/**
 * What a {@link TransitionRecipe} is given to drive one transition.
 */
public final class TransitionContext {

    /** Id of the recipe that ran the previous transition. */
    public final String lastRecipeId;

    public final Deck outgoing;
    public final Deck incoming;

    /** Base tempo of the outgoing deck before the transition engaged. */
    public final double preEngageBase;

    /** Whether the decks are synced for this transition. */
    public final boolean synced;

    /** Why {@link #synced} is false; may be null. */
    public final String fallbackReason;

    /**
     * Package-private, so only code in this package can build a context; all fields are final.
     */
    TransitionContext(Deck outgoing, Deck incoming, boolean synced, String fallbackReason,
                      double preEngageBase, String lastRecipeId) {
        this.outgoing = outgoing;
        this.incoming = incoming;
        this.synced = synced;
        this.fallbackReason = fallbackReason;
        this.preEngageBase = preEngageBase;
        this.lastRecipeId = lastRecipeId;
    }
}
