package system;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The device's system control. The bars' settings are Settings.System values (1 or 0) that the
 * system UI follows; the brightness is Settings.System SCREEN_BRIGHTNESS; reboot, shutdown and
 * the log go to the system.
 */
public class SystemController {
    private static final String NAV_BAR_HIDDEN = "nav_bar_hidden";
    private static final String SLIDE_SHOW_NAV_BAR = "slide_show_nav_bar";
    private static final String SLIDE_SHOW_NOTIFICATION_BAR = "slide_show_notification_bar";
    /** Intent.ACTION_REQUEST_SHUTDOWN, hidden from the SDK. */
    private static final String ACTION_REQUEST_SHUTDOWN = "com.android.internal.intent.action.REQUEST_SHUTDOWN";

    private static SystemController instance;

    private final Context context;

    private SystemController(Context context) {
        this.context = context;
    }

    /** One per application: another application (a new process) gets a new one. */
    public static synchronized SystemController getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new SystemController(application);
        }
        return instance;
    }

    /** A null hide counts as false, as do the other setters' nulls. */
    public void hideNavBar(Boolean hide) {
        put(NAV_BAR_HIDDEN, hide);
    }

    /** Not hidden until set. */
    public boolean isNavBarHidden() {
        return get(NAV_BAR_HIDDEN, false);
    }

    public void setSlideShowNavBar(Boolean isShow) {
        put(SLIDE_SHOW_NAV_BAR, isShow);
    }

    /** A slide shows the bars until set otherwise, as on a stock system. */
    public boolean isSlideShowNavBarOpen() {
        return get(SLIDE_SHOW_NAV_BAR, true);
    }

    public void setSlideShowNotificationBar(Boolean enable) {
        put(SLIDE_SHOW_NOTIFICATION_BAR, enable);
    }

    public boolean isSlideShowNotificationBarOpen() {
        return get(SLIDE_SHOW_NOTIFICATION_BAR, true);
    }

    /** A null value leaves the brightness as it is. */
    public void changeScreenLight(Integer value) {
        if (value != null) {
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, value);
        }
    }

    /** Starts the system's shutdown request, which shuts down without asking. */
    public void shutdown() {
        Intent intent = new Intent(ACTION_REQUEST_SHUTDOWN);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void reboot() {
        context.getSystemService(PowerManager.class).reboot(null);
    }

    /** Dumps the device's log into the file at path (logcat -d -f path); a null path saves nothing. */
    public void saveAndroidLogcat(String path) {
        if (path == null) {
            return;
        }
        try {
            Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-f", path}).waitFor();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void put(String key, Boolean on) {
        Settings.System.putInt(context.getContentResolver(), key, Boolean.TRUE.equals(on) ? 1 : 0);
    }

    private boolean get(String key, boolean unset) {
        return Settings.System.getInt(context.getContentResolver(), key, unset ? 1 : 0) == 1;
    }
}
