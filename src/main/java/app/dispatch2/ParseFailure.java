package app.dispatch2;

import errors.BaseFailure;

/**
 * Adds nothing beyond passing the message to the BaseFailure constructor.
 */
public final class ParseFailure extends BaseFailure {

    public ParseFailure(String message) {
        super(message);
    }
}
