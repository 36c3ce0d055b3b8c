// Stand-in for Firebase's event Subscriber interface; EventRegistry touches none of its members.
package app.events;

public interface Subscriber {
}
