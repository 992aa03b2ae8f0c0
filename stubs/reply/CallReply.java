// Stand-in for the Flutter call result: keeps the answer the handler gave, for the caller to read.
package reply;

public final class CallReply {
    public Object value;
    public boolean implemented = true;

    public void success(Object result) {
        value = result;
    }

    public void notImplemented() {
        implemented = false;
    }
}
