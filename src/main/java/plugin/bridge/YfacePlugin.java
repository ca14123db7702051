/*
 * Connects a Flutter method channel named "yface" to the device's light and system controllers.
 * register builds both controller singletons from the application context and stores them in
 * static fields. It then attaches a handler to the channel, and onMethodCall reads those fields,
 * so register must run before any call arrives. Each call name maps to one controller action:
 * query calls reply with the controller's value, action calls reply true after the controller
 * returns, and unknown names get notImplemented.
 */
package plugin.bridge;

import android.app.Activity;
import android.os.Build;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import light.LightController;
import system.SystemController;

public class YfacePlugin implements MethodChannel.MethodCallHandler {
    /**
     * Static, so every handler instance shares the controllers created by the latest register
     * call; onMethodCall dereferences them with no null check.
     */
    private static LightController lightController;
    private static SystemController systemController;

    public YfacePlugin(Activity activity) {
    }

    public static void register(PluginRegistry.Registrar registrar) {
        Activity activity = registrar.activity();

        lightController = LightController.getInstance(activity.getApplicationContext());
        systemController = SystemController.getInstance(activity.getApplicationContext());

        // The channel name must match the one the Dart side uses; calls made on any other channel
        // name never reach this handler.
        final MethodChannel channel = new MethodChannel(registrar.messenger(), "yface");
        channel.setMethodCallHandler(new YfacePlugin(activity));
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Never reassigned below, so every action case that breaks out of the switch replies true
        // once its controller call has returned without throwing.
        boolean isSuccess = true;
        switch (call.method) {
            case "getPlatformVersion":
                // Cases that reply with a value return at once, so result is answered only once
                // and the shared reply at the end is skipped.
                result.success("Android " + android.os.Build.VERSION.RELEASE);
                return;
            case "openAlarmLight"://打开报警灯
                // Only the two alarm-light cases wake the screen first when it is off; the other
                // light cases switch their light without checking the screen.
                if (!lightController.isScreenOn()) {
                    lightController.wakeScreen();
                }
                lightController.openAlarmLight();
                break;
            case "closeAlarmLight"://关闭报警灯
                if (!lightController.isScreenOn()) {
                    lightController.wakeScreen();
                }
                lightController.closeAlarmLight();
                break;
            case "openRedLight"://打开红灯
                lightController.openRedLight();
                break;
            case "closeRedLight"://关闭红灯
                lightController.closeRedLight();
                break;
            case "openGreenLight"://打开绿灯
                lightController.openGreenLight();
                break;
            case "closeGreenLight"://关闭绿灯
                lightController.closeGreenLight();
                break;
            case "openInfraredLed"://打开红外灯
                lightController.openInfraredLed();
                break;
            case "closeInfraredLed"://关闭红外灯
                lightController.closeInfraredLed();
                break;
            case "openWhiteLight"://打开白灯
                lightController.openWhiteLight();
                break;
            case "closeWhiteLight"://关闭白灯
                lightController.closeWhiteLight();
                break;
            case "getInfraredLedStatus"://获取红外灯状态
                // Status strings are trimmed before the reply, so a reading such as "1\n" reaches
                // Dart as "1".
                result.success(lightController.getInfraredLedStatus().trim());
                return;
            case "getRedLightStatus"://获取红灯状态
                result.success(lightController.getRedLightStatus().trim());
                return;
            case "getGreenLightStatus"://获取绿灯状态
                result.success(lightController.getGreenLightStatus().trim());
                return;
            case "getWhiteLightStatus"://获取白灯状态
                result.success(lightController.getWhiteLightStatus().trim());
                return;

            case "hideNavBar"://隐藏导航栏
                // call.argument looks the key up in the call's argument map and casts it to the
                // parameter type the controller method takes, so the Dart side must send a map
                // holding this key.
                systemController.hideNavBar(call.argument("hide"));
                break;
            case "isSlideShowNavBarOpen":
                result.success(systemController.isSlideShowNavBarOpen());
                return;
            case "setSlideShowNavBar":
                systemController.setSlideShowNavBar(call.argument("isShow"));
                break;
            case "getNavBarHideState":
                result.success(systemController.isNavBarHidden());
                return;
            case "setSlideShowNotificationBar":
                systemController.setSlideShowNotificationBar(call.argument("enable"));
                break;
            case "isSlideShowNotificationBarOpen":
                result.success(systemController.isSlideShowNotificationBarOpen());
                return;
            case "changeScreenLight":
                // The brightness comes from the "value" key and is passed on unchanged; its
                // accepted range is set by changeScreenLight.
                systemController.changeScreenLight(call.argument("value"));
                break;
            case "shutdown":
                systemController.shutdown();
                break;
            case "reboot":
                systemController.reboot();
                break;
            case "getAndroidLogcat":
                systemController.saveAndroidLogcat(call.argument("savePath"));
                break;
            default:
                // notImplemented makes the Dart caller receive a missing-plugin error for names
                // this switch does not handle.
                result.notImplemented();
                return;
        }

        result.success(isSuccess);
    }
}
