package app.components;

import app.events.Publisher;

/**
 * Declares no members, so any behaviour comes from Publisher itself.
 */
public final class EmptyPublisher implements Publisher {
}
