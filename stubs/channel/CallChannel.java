// Stand-in for the Flutter method channel: sets the handler for its name on the messenger.
package channel;

import messaging.Messenger;
import reply.CallReply;

public final class CallChannel {
    private final Messenger messenger;
    private final String name;

    public CallChannel(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setCallHandler(CallHandler handler) {
        messenger.setHandler(name, handler);
    }

    public interface CallHandler {
        void onMethodCall(ChannelCall call, CallReply result);
    }
}
