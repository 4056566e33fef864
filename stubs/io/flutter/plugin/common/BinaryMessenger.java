// Stand-in for Flutter's BinaryMessenger (the host's, served by no registry here): no codec; a
// call from the Dart side goes straight to the handler of its channel, with its arguments as
// they are. As in Flutter, a missing handler means not implemented, and a handler's exception
// becomes an error reply.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /**
     * Flutter replies with the exception's message and its stack trace; this stub sends toString()
     * and no details.
     */
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(call, reply);
        } catch (RuntimeException ex) {
            reply.error("error", ex.toString(), null);
        }
    }
}
