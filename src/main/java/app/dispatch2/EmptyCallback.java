package app.dispatch2;

import messaging.Callback;

/**
 * Declares no members, so any behaviour comes from Callback itself.
 */
public final class EmptyCallback implements Callback {
}
