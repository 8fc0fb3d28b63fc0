// Stand-in for the Flutter engine's BinaryMessenger, which is not served here. The host implements
// it: it keeps each channel's handler under the channel's name and delivers the Dart side's calls.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
