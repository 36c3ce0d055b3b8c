package app.dispatch2;

import common.Key;
import events.StreamUtils;
import concurrency.Dispatcher;
import messaging.Callback;
import messaging.EventBus;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listeners are grouped by event type, and each type maps a listener key to the dispatcher it is
 * delivered on.
 */
public final class EventRegistry implements EventBus, Callback {

    public final HashMap listenersByType;
    public ArrayDeque pending;
    public final Dispatcher dispatcher;

    public EventRegistry() {
        Dispatcher defaultDispatcher = Dispatcher.INSTANCE;
        this.listenersByType = new HashMap<>();
        this.pending = new ArrayDeque<>();
        this.dispatcher = defaultDispatcher;
    }

    // Subscribes the key to StreamUtils events, delivered on the default dispatcher.
    public final void register(Key key) {
        Dispatcher dispatcher = this.dispatcher;
        // HashMap is not thread-safe, so the check for the type and the insert of its map must
        // happen together; otherwise two callers could each create a map and one would lose its
        // key.
        synchronized (this) {
            if (!this.listenersByType.containsKey(StreamUtils.class)) {
                this.listenersByType.put(StreamUtils.class, new ConcurrentHashMap<>());
            }
            ((ConcurrentHashMap) this.listenersByType.get(StreamUtils.class)).put(key, dispatcher);
        }
    }
}
