// Stand-in for Firebase's event Publisher interface; EventRegistry and EmptyPublisher touch none of
// its members.
package app.events;

public interface Publisher {
}
