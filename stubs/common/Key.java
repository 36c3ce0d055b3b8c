// Stand-in for the minified one-method lambda class of Firebase components that EventRegistry keys
// its listeners by and LazyValue holds as its pending handler; kind says which lambda it is.
package common;

public final class Key {
    public final int kind;

    public Key(int kind) {
        this.kind = kind;
    }

    // LazyValue's handler is told of the source once it is provided. Kind 6, LazyValue's default and
    // the only handler the code makes, waits for nothing, so there is nothing to do.
    public void handle(Object provider) {
    }
}
