/*
 * Keeps a map from event class to a ConcurrentHashMap of subscriber key to dispatcher, plus a
 * deque that nothing shown here reads. The constructor captures Dispatcher.INSTANCE once, and
 * register pairs each key with it. In register, the outer HashMap is read and written only inside
 * synchronized(this), so two concurrent calls cannot both create the inner map for one type.
 */
package app.components;

import common.Key;
import com.google.firebase.DataCollectionDefaultChange;
import concurrency.Dispatcher;
import app.events.Publisher;
import app.events.Subscriber;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class EventRegistry implements Subscriber, Publisher {

    public final HashMap listenersByType;
    public ArrayDeque pending;
    public final Dispatcher dispatcher;

    public EventRegistry() {
        Dispatcher defaultDispatcher = Dispatcher.INSTANCE;
        this.listenersByType = new HashMap<>();
        this.pending = new ArrayDeque<>();
        this.dispatcher = defaultDispatcher;
    }

    // Subscribes the key to DataCollectionDefaultChange events, delivered on the default dispatcher.
    public final void register(Key key) {
        Dispatcher dispatcher = this.dispatcher;
        synchronized (this) {
            // The inner map is created only when absent, so earlier registrations survive. A
            // repeated key keeps a single entry, and put just overwrites its dispatcher.
            if (!this.listenersByType.containsKey(DataCollectionDefaultChange.class)) {
                this.listenersByType.put(DataCollectionDefaultChange.class, new ConcurrentHashMap<>());
            }
            ((ConcurrentHashMap) this.listenersByType.get(DataCollectionDefaultChange.class)).put(key, dispatcher);
        }
    }
}
