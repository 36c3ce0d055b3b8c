// Stand-in for Firebase's event Subscriber interface; EventRegistry touches none of its members.
package messaging;

public interface EventBus {
}
