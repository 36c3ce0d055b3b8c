package app.components;

import com.google.firebase.FirebaseException;

/**
 * Adds nothing beyond passing the message to the FirebaseException constructor.
 */
public final class ParseFailure extends FirebaseException {

    public ParseFailure(String message) {
        super(message);
    }
}
