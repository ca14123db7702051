package light;

import android.content.Context;

public class LightController {
    public static LightController getInstance(Context context) { throw new UnsupportedOperationException("not yet written"); }
    public boolean isScreenOn() { throw new UnsupportedOperationException("not yet written"); }
    public void wakeScreen() { throw new UnsupportedOperationException("not yet written"); }
    public void openAlarmLight() { throw new UnsupportedOperationException("not yet written"); }
    public void closeAlarmLight() { throw new UnsupportedOperationException("not yet written"); }
    public void openRedLight() { throw new UnsupportedOperationException("not yet written"); }
    public void closeRedLight() { throw new UnsupportedOperationException("not yet written"); }
    public void openGreenLight() { throw new UnsupportedOperationException("not yet written"); }
    public void closeGreenLight() { throw new UnsupportedOperationException("not yet written"); }
    public void openInfraredLed() { throw new UnsupportedOperationException("not yet written"); }
    public void closeInfraredLed() { throw new UnsupportedOperationException("not yet written"); }
    public void openWhiteLight() { throw new UnsupportedOperationException("not yet written"); }
    public void closeWhiteLight() { throw new UnsupportedOperationException("not yet written"); }
    public String getInfraredLedStatus() { throw new UnsupportedOperationException("not yet written"); }
    public String getRedLightStatus() { throw new UnsupportedOperationException("not yet written"); }
    public String getGreenLightStatus() { throw new UnsupportedOperationException("not yet written"); }
    public String getWhiteLightStatus() { throw new UnsupportedOperationException("not yet written"); }
}
