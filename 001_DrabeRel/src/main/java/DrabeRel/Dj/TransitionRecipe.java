package DrabeRel.Dj;

import java.util.Set;

/**
 * One way of getting from the outgoing track to the incoming one.
 */
public abstract class TransitionRecipe {

    /** Identifier of the recipe; also its {@link #toString()}. */
    public abstract String id();

    /** Capability flags the recipe needs. */
    public abstract Set<String> requires();

    /** Whether the recipe can run for this transition. */
    public abstract boolean eligible(TransitionContext ctx);

    /** Used to rank eligible recipes. */
    public abstract int priority();

    /** Drives the whole transition. */
    public abstract boolean run(TransitionContext ctx) throws Exception;

    /** Undoes whatever {@link #run} left applied after it failed. */
    public abstract void panic(TransitionContext ctx);

    /**
     * toString returns id(), so logs and string joins show the recipe id.
     */
    @Override
    public String toString() {
        return id();
    }
}
