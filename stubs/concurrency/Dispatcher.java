// Stand-in for the default executor Firebase's event bus delivers events on: runs each event in the
// calling thread.
package concurrency;

import java.util.concurrent.Executor;

public final class Dispatcher implements Executor {
    public static final Dispatcher INSTANCE = new Dispatcher();

    private Dispatcher() {
    }

    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
