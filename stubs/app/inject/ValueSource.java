// Stand-in for Firebase's Provider of a component value: what LazyValue delegates to and what
// LazyCollection resolves.
package app.inject;

import providers.ValueProvider;

public interface ValueSource extends ValueProvider {
}
