// Stand-in for Flutter's engine: the host's side of the channels. A channel hands its handler to
// the messenger under the channel's name, and the host delivers each method call to it.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
