// Stand-in for javax.inject-style Provider used by Firebase components: hands out one value.
package providers;

public interface ValueProvider {
    Object get();
}
