// Stand-in for the minified lambda class behind Firebase's OptionalProvider.EMPTY_PROVIDER: the
// provider of a value that is not there yet, so get() yields null.
package app.components;

import com.google.firebase.inject.Provider;

public final class ValueFactory implements Provider<Object> {
    public final int kind;

    public ValueFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Object get() {
        return null;
    }
}
