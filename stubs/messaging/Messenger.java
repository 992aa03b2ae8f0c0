// Stand-in for the engine's binary messenger: routes a call sent on a channel name to the handler
// that channel set, and hands the reply back, as the Dart side would see it.
package messaging;

import java.util.HashMap;
import java.util.Map;

import channel.CallChannel;
import channel.ChannelCall;
import reply.CallReply;

public final class Messenger {
    private final Map<String, CallChannel.CallHandler> handlers = new HashMap<>();

    public void setHandler(String channel, CallChannel.CallHandler handler) {
        handlers.put(channel, handler);
    }

    public CallReply send(String channel, String method, Map<String, Object> arguments) {
        CallReply reply = new CallReply();
        CallChannel.CallHandler handler = handlers.get(channel);
        if (handler == null) reply.notImplemented();
        else handler.onMethodCall(new ChannelCall(method, arguments), reply);
        return reply;
    }
}
