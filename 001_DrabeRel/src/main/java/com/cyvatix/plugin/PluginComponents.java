package com.cyvatix.plugin;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Plugin-facing access to the host's shared component library.
 */
public interface PluginComponents {

    /**
     * Returns the on-disk path of an installed component.
     */
    String locate(String name);

    /**
     * Ensures a component is present and returns its path.
     *
     * @param name     component name
     * @param status   progress-status sink
     * @param progress progress sink
     */
    String ensure(String name, Consumer<String> status, IntConsumer progress) throws Exception;

    /** Requests cancellation of an in-flight component download. */
    void cancel();
}
