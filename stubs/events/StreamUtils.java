// Stand-in for the Firebase event type EventRegistry subscribes keys to; only its class is used.
package events;

public final class StreamUtils {
}
