/*
 * Picks one transition recipe from a registry. Recipes are sorted by ascending priority number and
 * kept only if every capability they require is built and their own eligible check accepts the
 * context. The first one left wins, and each recipe passed over is recorded with a readable
 * reason. If the winner has the same id as the previous transition and another recipe qualifies,
 * the runner-up is taken instead.
 */
package DrabeRel.Dj;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

final class RecipeSelector {

    private RecipeSelector() {}

    /**
     * Result of select: the chosen recipe plus the reasons for every recipe passed over.
     */
    static final class Selection {
        final TransitionRecipe recipe;

        final List<String> rejects;

        Selection(TransitionRecipe recipe, List<String> rejects) {
            this.recipe = recipe;
            this.rejects = rejects;
        }
    }

    static Selection select(List<TransitionRecipe> registry,
                            Set<String> builtCapabilities,
                            TransitionContext ctx) {
        // The sort works on a copy, and because it is stable, equal priorities keep their registry
        // order.
        List<TransitionRecipe> ordered = new ArrayList<>(registry);
        ordered.sort(Comparator.comparingInt(TransitionRecipe::priority));

        List<String> rejects = new ArrayList<>();
        List<TransitionRecipe> eligible = new ArrayList<>();
        for (TransitionRecipe r : ordered) {
            if (!builtCapabilities.containsAll(r.requires())) {
                rejects.add(r.id() + ": capability not built yet");
                continue;
            }
            if (!r.eligible(ctx)) {
                rejects.add(r.id() + ": not eligible for this pair");
                continue;
            }
            eligible.add(r);
        }
        if (eligible.isEmpty()) {
            throw new IllegalStateException(
                    "no eligible transition recipe -- the floor recipe must always be eligible "
                            + "(registry misconfigured): " + rejects);
        }

        TransitionRecipe chosen = eligible.get(0);

        // Avoid repeating the previous transition when another recipe qualifies.
        if (eligible.size() > 1 && chosen.id().equals(ctx.lastRecipeId)) {
            rejects.add(chosen.id() + ": no-repeat (ran the last transition)");
            chosen = eligible.get(1);
        }
        return new Selection(chosen, rejects);
    }
}
