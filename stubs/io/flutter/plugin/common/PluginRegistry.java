// Stand-in for the Flutter engine's PluginRegistry, which is not served here: what a plugin is
// handed at registration.
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;

public interface PluginRegistry {
  interface Registrar {
    Activity activity();

    Context context();

    BinaryMessenger messenger();
  }
}
