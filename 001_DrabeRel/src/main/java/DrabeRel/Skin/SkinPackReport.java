package DrabeRel.Skin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * What loading a pack found: a fatal error that stopped the load, problems,
 * warnings, and fallbacks -- components that paint on the default look, each
 * with the reason.
 */
public final class SkinPackReport {

    private String fatal;
    private final List<String> problems = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();

    /** component id -> why it fell back */
    private final Map<String, String> fallbacks = new TreeMap<>();

    /**
     * Only the first fatal reason is kept; later ones are ignored.
     */
    void fatal(String why) { if (fatal == null) fatal = why; }
    void problem(String what) { problems.add(what); }
    void warn(String what) { warnings.add(what); }
    void fallback(String id, String why) { fallbacks.put(id, why); }

    /** Non-null when the pack did not load at all; the default skin is used. */
    public String fatal() { return fatal; }
    public boolean isFatal() { return fatal != null; }

    public List<String> problems() { return Collections.unmodifiableList(problems); }
    public List<String> warnings() { return Collections.unmodifiableList(warnings); }

    public Map<String, String> fallbacks() { return Collections.unmodifiableMap(fallbacks); }

    /**
     * Warnings do not count against a clean pack; toLog checks them separately.
     */
    public boolean isClean() { return fatal == null && problems.isEmpty() && fallbacks.isEmpty(); }

    /** Fallbacks grouped by reason, component ids sorted within a group. */
    public Map<String, List<String>> fallbacksByReason() {
        // Groups appear in the order their first sorted id is met, not by reason.
        Map<String, List<String>> m = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : fallbacks.entrySet())
            m.computeIfAbsent(e.getValue(), k -> new ArrayList<>()).add(e.getKey());
        return m;
    }

    public String toLog(String skin) {
        StringBuilder b = new StringBuilder("[Skin] " + skin + ": ");
        if (fatal != null) b.append("NOT LOADED (").append(fatal).append("), using the default skin");
        else if (isClean() && warnings.isEmpty()) b.append("loaded, nothing to report");
        else b.append("loaded, ").append(problems.size()).append(" problem(s), ")
              .append(warnings.size()).append(" warning(s), ")
              .append(fallbacks.size()).append(" component(s) on the default look");
        for (String p : problems) b.append("\n  problem: ").append(p);
        for (String w : warnings) b.append("\n  warning: ").append(w);
        for (Map.Entry<String, List<String>> e : fallbacksByReason().entrySet()) {
            List<String> ids = e.getValue();
            // At most six ids are listed per reason, with ", ..." when more exist.
            b.append("\n  default look, ").append(e.getKey()).append(": ").append(ids.size())
             .append(" -- ").append(String.join(", ", ids.subList(0, Math.min(6, ids.size()))))
             .append(ids.size() > 6 ? ", ..." : "");
        }
        return b.toString();
    }
}
