// Stand-in for Firebase's event Publisher interface; EventRegistry and EmptyCallback touch none of
// its members.
package messaging;

public interface Callback {
}
