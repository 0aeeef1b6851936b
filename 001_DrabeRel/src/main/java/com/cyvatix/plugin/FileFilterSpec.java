package com.cyvatix.plugin;

/**
 * Describes a file-chooser filter by a human-readable description and one or
 * more file extensions (e.g. "zip", "ozip").  Extensions may be given with or
 * without a leading dot/wildcard.
 */
public final class FileFilterSpec {

    private final String description;
    private final String[] extensions;

    public FileFilterSpec(String description, String... extensions) {
        this.description = description;
        // Each entry is trimmed, then "zip", ".zip" and "*.zip" all become "*.zip". A null entry
        // throws NullPointerException.
        String[] normalized = new String[extensions.length];
        for (int i = 0; i < extensions.length; i++) {
            String e = extensions[i].trim();
            if (e.startsWith("*.")) {
                normalized[i] = e;
            } else if (e.startsWith(".")) {
                normalized[i] = "*" + e;
            } else {
                normalized[i] = "*." + e;
            }
        }
        this.extensions = normalized;
    }

    /** Human-readable filter description, e.g. "Song zip". */
    public String description() {
        return description;
    }

    /** File-name patterns, each in {@code "*.ext"} form. */
    public String[] extensions() {
        // A copy is returned so callers cannot change the stored patterns.
        return extensions.clone();
    }
}
