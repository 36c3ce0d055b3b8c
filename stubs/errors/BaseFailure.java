// Stand-in for FirebaseException: a checked exception carrying a message.
package errors;

public class BaseFailure extends Exception {
    public BaseFailure(String message) {
        super(message);
    }
}
