// Stand-in for Flutter's engine: the v1 registrar that hands a plug-in its activity and messenger.
package io.flutter.plugin.common;

import android.app.Activity;

public interface PluginRegistry {
    interface Registrar {
        Activity activity();

        BinaryMessenger messenger();
    }
}
