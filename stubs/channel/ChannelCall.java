// Stand-in for the Flutter method call: a method name and its map of arguments.
package channel;

import java.util.Map;

public final class ChannelCall {
    public final String method;
    public final Map<String, Object> arguments;

    public ChannelCall(String method, Map<String, Object> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments == null ? null : (T) arguments.get(key);
    }
}
