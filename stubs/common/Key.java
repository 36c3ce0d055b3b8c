// Stand-in for the minified one-method lambda class of Firebase components that EventRegistry keys
// its listeners by and LazyValue holds as its pending handler; kind says which lambda it is.
package common;

public final class Key {
    public final int kind;

    public Key(int kind) {
        this.kind = kind;
    }
}
