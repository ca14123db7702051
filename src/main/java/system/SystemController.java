package system;

import android.content.Context;

public class SystemController {
    public static SystemController getInstance(Context context) { throw new UnsupportedOperationException("not yet written"); }
    public void hideNavBar(Boolean hide) { throw new UnsupportedOperationException("not yet written"); }
    public boolean isNavBarHidden() { throw new UnsupportedOperationException("not yet written"); }
    public void setSlideShowNavBar(Boolean isShow) { throw new UnsupportedOperationException("not yet written"); }
    public boolean isSlideShowNavBarOpen() { throw new UnsupportedOperationException("not yet written"); }
    public void setSlideShowNotificationBar(Boolean enable) { throw new UnsupportedOperationException("not yet written"); }
    public boolean isSlideShowNotificationBarOpen() { throw new UnsupportedOperationException("not yet written"); }
    public void changeScreenLight(Integer value) { throw new UnsupportedOperationException("not yet written"); }
    public void shutdown() { throw new UnsupportedOperationException("not yet written"); }
    public void reboot() { throw new UnsupportedOperationException("not yet written"); }
    public void saveAndroidLogcat(String path) { throw new UnsupportedOperationException("not yet written"); }
}
