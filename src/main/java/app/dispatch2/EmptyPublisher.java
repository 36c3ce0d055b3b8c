package app.dispatch2;

import app.events.Publisher;

/**
 * Declares no members, so any behaviour comes from Publisher itself.
 */
public final class EmptyPublisher implements Publisher {
}
