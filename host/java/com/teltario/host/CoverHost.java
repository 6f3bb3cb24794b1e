/*
 * The start: a host example that plays the phone's system. It reports the back camera and flash,
 * installs the torch and weather apps' stand-ins (WeatherPageTest.Host plays the widget service's
 * id allocation), binds the app's CoverService through IFlipCoverService, hands it a callback,
 * drives a cover close and open, prints the cover's pages, and saves
 * target/cover.png (the cover window) and target/settings.png (the launcher activity).
 * Run: mvn -B test -Dtest=CoverHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.teltario.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;

import com.teltario.flashlight.TorchService;
import com.teltario.flipcover.view.pager.PagerAd;
import com.teltario.flipcover.view.pager.WeatherPageTest;
import com.teltario.flipcover2.CoverService;
import com.teltario.flipcover2.IFlipCoverCallBack;
import com.teltario.flipcover2.IFlipCoverService;
import com.teltario.weathertime.WeatherWidgetProviderPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * Native graphics mode makes view.draw produce real pixels for the saved images, and the
 * qualifiers give a 360x640 dp screen at xhdpi (2x), which is 720x1280 pixels. The extra shadow
 * class answers the widget service's id allocation.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = WeatherPageTest.Host.class)
public class CoverHost {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        // The feature flags are set before CoverService is built, so its creation already sees the
        // cover hardware.
        shadowOf(app.getPackageManager()).setSystemFeature("asus.hardware.transcover", true);
        shadowOf(app.getPackageManager()).setSystemFeature("asus.hardware.transcover_info", true);
        say("the phone reports the flip cover's hardware features");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // Camera 0 is registered as back-facing and mounted at 90 degrees, so camera queries in
        // the app find it.
        Camera.CameraInfo camera = new Camera.CameraInfo();
        camera.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        camera.orientation = 90;
        ShadowCamera.addCameraInfo(0, camera);
        say("the phone reports its back camera and flash");
        shadowOf(app.getPackageManager()).addPackage("com.teltario.flashlight");
        // The torch service is created and its binder is taken from onBind with a null intent. A
        // later bindService for the ITorchLight action in that package receives this binder.
        IBinder torch = Robolectric.buildService(TorchService.class).create().get().onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.teltario.flashlight.ITorchLight").setPackage("com.teltario.flashlight"),
                new ComponentName("com.teltario.flashlight", TorchService.class.getName()), torch);
        say("installed the torch app (stand-in " + TorchService.class.getName() + ")");
        // The weather package and its widget provider are registered, so package checks and
        // installed-provider queries both find them.
        ComponentName weather = new ComponentName("com.teltario.weathertime", WeatherWidgetProviderPhone.class.getName());
        shadowOf(app.getPackageManager()).addPackage(weather.getPackageName());
        AppWidgetProviderInfo widget = new AppWidgetProviderInfo();
        widget.provider = weather;
        shadowOf(AppWidgetManager.getInstance(app)).addInstalledProvider(widget);
        say("installed the weather app and its widget (stand-in " + weather.getClassName() + ")");
        // Building the service runs its onCreate, and onBind is then called directly. The binder
        // is local, so asInterface hands back the service object itself, and every call below runs
        // synchronously on this thread.
        Intent bind = new Intent().setClassName(app, CoverService.class.getName());
        IFlipCoverService cover = IFlipCoverService.Stub.asInterface(
                Robolectric.buildService(CoverService.class, bind).create().get().onBind(bind));
        say("bound " + CoverService.class.getName() + " through IFlipCoverService");

        // Each callback only logs its arguments. execCmd returns null, so the service gets no
        // result bundle for any command.
        IFlipCoverCallBack system = new IFlipCoverCallBack.Stub() {
            @Override
            public void wakeUp(long time) {
                say("  system callback: wakeUp(" + time + ")");
            }

            @Override
            public void goToSleepAtTime(long atTimeMillis) {
                say("  system callback: goToSleepAtTime(" + atTimeMillis + ")");
            }

            @Override
            public Bundle execCmd(int cmdId, Bundle args) {
                say("  system callback: execCmd(" + cmdId + ", " + args + ")");
                return null;
            }
        };

        // System ready comes before boot completed. idle(0) then runs what the service posted to
        // the main looper without moving the clock.
        cover.onSystemReady(null, system);
        say("onSystemReady");
        cover.onBootCompleted(null, system);
        say("onBootCompleted");
        idle(0);
        // The cover closes as showFlipCover followed by screen on, and the idle lets the posted
        // work finish before the window is inspected.
        cover.showFlipCover(null);
        say("showFlipCover (cover closed)");
        cover.onScreenTurnedOn(null);
        say("onScreenTurnedOn");
        idle(0);

        // getNextStartedActivity removes the intent it returns, so the later call reports only
        // activities started after the cover opens. A null result means none was started.
        Intent main = shadowOf(app).getNextStartedActivity();
        say("the cover started " + (main == null ? "no activity"
                : main.getComponent().getShortClassName() + " COVER_SHOW=" + main.getBooleanExtra("COVER_SHOW", false)));
        View window = coverWindow();
        say("cover window: " + window.getClass().getName() + " " + window.getWidth() + "x" + window.getHeight()
                + (window.isShown() ? " shown" : " not shown"));
        // The pager must be in the cover window, or this lookup gives null and the next line
        // throws.
        ViewPager pager = window.findViewById(com.teltario.flipcover.R.id.pager_vertical);
        PagerAd pages = (PagerAd) pager.getAdapter();
        StringBuilder tags = new StringBuilder();
        for (int i = 0; i < pages.getRawCount(); i++) tags.append(i == 0 ? "" : ", ").append(pages.getItem(i).tag);
        say("cover pages: " + tags + "; in front: " + pages.getItem(pager.getCurrentItem()).tag);
        save(window, "cover.png");

        // idleFor moves the looper clock 3.5 s and runs every task that falls due within that
        // time.
        idle(3500);
        say("waited 3.5 s without a touch");

        cover.hideFlipCover(null);
        say("hideFlipCover (cover opened)");
        idle(600);
        main = shadowOf(app).getNextStartedActivity();
        say("the cover sent " + (main == null ? "no activity"
                : main.getComponent().getShortClassName() + " COVER_SHOW=" + main.getBooleanExtra("COVER_SHOW", false)));
        // The window is looked up again because a later view may have been added. A hidden window
        // and a removed cover_base are reported separately.
        window = coverWindow();
        say("cover window " + (window.getVisibility() == View.VISIBLE ? "still visible" : "hidden")
                + "; cover view " + (window.findViewById(com.teltario.flipcover.R.id.cover_base) == null
                        ? "removed from the window" : "still in the window"));

        // A package without a launch intent makes the next line throw. setup runs the activity
        // through create, start and resume and makes it visible, so its decor view has a size when
        // saved.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        say("launcher intent: " + launcher.getComponent().getClassName());
        Activity settings = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup().get();
        idle(0);
        save(settings.getWindow().getDecorView(), "settings.png");
    }

    /**
     * The last view added to the window manager is taken as the cover window. With no views added,
     * get(-1) throws.
     */
    private View coverWindow() {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class)))
                .getViews();
        return views.get(views.size() - 1);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * A view with a width or height of 0 makes createBitmap throw. PNG is lossless, so the quality
     * of 100 has no effect, and target is resolved against the working directory.
     */
    private static void save(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("saved " + file.getAbsolutePath() + " (" + view.getWidth() + "x" + view.getHeight() + ")");
    }

    /**
     * Every line carries the [host] prefix to set it apart in the test log.
     */
    private static void say(String line) {
        System.out.println("[host] " + line);
    }
}
