package com.cyvatix.plugin;

/**
 * Identifier for one of the DJ-mode decks.
 */
public enum DeckId {
    /**
     * There are only two decks; the DJ calls in PluginContext take one of them.
     */
    A, B
}
