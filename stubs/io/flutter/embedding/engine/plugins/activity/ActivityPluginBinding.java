// Stand-in for Flutter's engine: hands an ActivityAware plug-in its activity.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();
}
