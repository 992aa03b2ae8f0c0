// Stand-in for the Flutter engine: only its executor's messenger, which carries channel calls.
package engine;

import messaging.Messenger;

public final class EngineHandle {
    public final Executor executor = new Executor();

    public static final class Executor {
        public final Messenger messenger = new Messenger();
    }
}
