/*
 * Every plugin channel, ym_print_plugin, shprinter, gprinter and yface, must answer
 * getPlatformVersion with success and the same platform string.
 */
package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PlatformVersionTest {

    @Test
    public void eachPluginAnswersOnItsChannel() {
        PluginHost host = PluginHost.start();
        for (String channel : new String[]{"ym_print_plugin", "shprinter", "gprinter", "yface"}) {
            assertEquals(channel, "success Android 15", host.call(channel, "getPlatformVersion", null).toString());
        }
    }
}
