package DrabeRel.Dj;

import java.util.List;
import java.util.Set;

public final class RecipeSelectorSelfTest {
    private static int passed = 0;
    private static int failed = 0;

    private static void check(String name, boolean cond) {
        if (cond) {
            passed++;
        } else {
            failed++;
            System.err.println("FAIL: " + name);
        }
    }

    /**
     * This fake returns fixed answers so each selection rule can be tested on its own.
     */
    private static final class FakeRecipe extends TransitionRecipe {
        final String id;
        final Set<String> requires;
        final boolean eligible;
        final int priority;
        boolean ran = false;

        FakeRecipe(String id, Set<String> requires, boolean eligible, int priority) {
            this.id = id;
            this.requires = requires;
            this.eligible = eligible;
            this.priority = priority;
        }

        @Override public String id() { return id; }
        @Override public Set<String> requires() { return requires; }
        @Override public boolean eligible(TransitionContext ctx) { return eligible; }
        @Override public int priority() { return priority; }
        /**
         * The ran flag records a call, but select() never runs a recipe.
         */
        @Override public boolean run(TransitionContext ctx) { ran = true; return true; }
        @Override public void panic(TransitionContext ctx) {}
    }

    /**
     * Any field that select() starts reading will show up here as a null dereference.
     */
    private static TransitionContext ctx(String lastRecipeId) {
        // Only lastRecipeId is read by select(); the rest stays null.
        return new TransitionContext(null, null, false, null, 0.0, lastRecipeId);
    }

    public static void main(String[] args) {
        // 1. Only the floor registered, nothing built -> floor wins.
        {
            FakeRecipe floor = new FakeRecipe("floor", Set.of(), true, 100);
            RecipeSelector.Selection sel = RecipeSelector.select(List.of(floor), Set.of(), ctx(null));
            // Identity comparison checks that the exact registered instance is returned.
            check("floor alone: selected", sel.recipe == floor);
            // An eligible pick with nothing skipped leaves the reject list empty.
            check("floor alone: no rejects", sel.rejects.isEmpty());
        }

        // 2. Higher-priority (lower number) recipe whose capability hasn't
        //    been built yet is rejected; floor is selected. The reject is
        //    NAMED, not silently dropped.
        {
            FakeRecipe floor = new FakeRecipe("floor", Set.of(), true, 100);
            FakeRecipe fancy = new FakeRecipe("fancy", Set.of("post-fader-send"), true, 10);
            // The registry is listed floor first, so the selector has to reach fancy through its
            // priority number.
            RecipeSelector.Selection sel = RecipeSelector.select(List.of(floor, fancy), Set.of(), ctx(null));
            check("unbuilt capability: floor wins", sel.recipe == floor);
            // The test matches on prefix because each reject line begins with the recipe id.
            check("unbuilt capability: reject mentions fancy",
                    sel.rejects.stream().anyMatch(r -> r.startsWith("fancy")));
        }

        // 3. Capability IS built but eligible() returns false for the
        //    actual pair -> rejected, named in the returned list.
        {
            FakeRecipe floor = new FakeRecipe("floor", Set.of(), true, 100);
            FakeRecipe cap = new FakeRecipe("built-but-ineligible", Set.of("quantize"), false, 10);
            RecipeSelector.Selection sel = RecipeSelector.select(List.of(floor, cap),
                    Set.of("quantize"), ctx(null));
            check("ineligible: floor wins", sel.recipe == floor);
            check("ineligible: reject mentions it",
                    sel.rejects.stream().anyMatch(r -> r.startsWith("built-but-ineligible")));
        }

        // 4. Capability IS built, eligible is true, LOWER priority value ->
        //    higher priority -> selected over the floor.
        {
            FakeRecipe floor = new FakeRecipe("floor", Set.of(), true, 100);
            FakeRecipe cut = new FakeRecipe("cut", Set.of("quantize"), true, 10);
            // "quantize" is supplied as built, so both recipes are eligible and priority 10 beats
            // 100.
            RecipeSelector.Selection sel = RecipeSelector.select(List.of(floor, cut),
                    Set.of("quantize"), ctx(null));
            check("higher priority eligible: cut wins", sel.recipe == cut);
        }

        // 5. Registry ORDER is irrelevant; priority is the only ranking.
        {
            FakeRecipe floor = new FakeRecipe("floor", Set.of(), true, 100);
            FakeRecipe cut = new FakeRecipe("cut", Set.of("quantize"), true, 10);
            // This is the reverse registry order of the case above, and the result must be the
            // same.
            RecipeSelector.Selection sel = RecipeSelector.select(List.of(cut, floor),
                    Set.of("quantize"), ctx(null));
            check("registry order irrelevant: cut still wins", sel.recipe == cut);
        }

        // 6. No-repeat: top pick == ctx.lastRecipeId, another eligible
        //    recipe exists -> picks it, and the reason is logged.
        {
            FakeRecipe cut = new FakeRecipe("cut", Set.of(), true, 10);
            FakeRecipe floor = new FakeRecipe("floor", Set.of(), true, 100);
            // Both recipes need nothing, so only the last-run id decides which one loses.
            RecipeSelector.Selection sel = RecipeSelector.select(List.of(floor, cut),
                    Set.of(), ctx("cut"));
            check("no-repeat: floor picked instead", sel.recipe == floor);
            check("no-repeat: reject explains why",
                    sel.rejects.stream().anyMatch(r -> r.startsWith("cut") && r.contains("no-repeat")));
        }

        // 7. No-repeat NEVER produces an empty selection when nothing else
        //    qualifies: if only one recipe is eligible, it runs anyway.
        {
            FakeRecipe onlyOne = new FakeRecipe("only", Set.of(), true, 100);
            RecipeSelector.Selection sel = RecipeSelector.select(List.of(onlyOne),
                    Set.of(), ctx("only"));
            check("no-repeat never empties: only recipe still selected", sel.recipe == onlyOne);
            // With a single eligible recipe the no-repeat branch never runs, so nothing is added
            // to the rejects.
            check("no-repeat never empties: no reject logged for it", sel.rejects.isEmpty());
        }

        // 8. Everything else unbuilt or ineligible, so floor is still returned
        //    and every other rejection is named.
        {
            FakeRecipe floor = new FakeRecipe("floor", Set.of(), true, 100);
            FakeRecipe a = new FakeRecipe("a", Set.of("x"), true, 1);
            FakeRecipe b = new FakeRecipe("b", Set.of(), false, 2);
            FakeRecipe c = new FakeRecipe("c", Set.of("y"), false, 3);
            // capability "x" not built -> a rejected; "y" not built -> c rejected;
            // b built but ineligible -> rejected
            RecipeSelector.Selection sel = RecipeSelector.select(List.of(a, b, c, floor),
                    Set.of(), ctx(null));
            check("everything else false: floor still returns", sel.recipe == floor);
            // Exactly three rejects are expected. Floor is chosen and never logged, and the
            // no-repeat rule doesn't apply because the last id is null.
            check("everything else false: 3 rejects logged", sel.rejects.size() == 3);
        }

        // 9. Empty eligible set throws instead of returning null --
        //    a registry with no eligible floor is misconfigured.
        {
            FakeRecipe onlyPicky = new FakeRecipe("picky", Set.of(), false, 1);
            boolean threw = false;
            try {
                // The only recipe is ineligible, which leaves the eligible list empty.
                RecipeSelector.select(List.of(onlyPicky), Set.of(), ctx(null));
            } catch (IllegalStateException expected) {
                threw = true;
            }
            check("misconfigured registry throws", threw);
        }

        System.out.println("RecipeSelectorSelfTest: " + passed + " passed, " + failed + " failed");
        if (failed > 0) {
            // A nonzero exit lets a build step fail on this test.
            System.exit(1);
        }
    }
}
