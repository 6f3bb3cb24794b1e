/*
 * Runs the Weather cover page under Robolectric with two shadows standing in for the widget
 * service: Host hands out rising widget ids and records every id given back, and Widgets can be
 * switched to refuse binds with a SecurityException. setUp installs the weather package and resets
 * the refusal flag and the deleted list, since both live in static fields that outlast a single
 * test. Each test opens the page through ProviderPages and reads its two child pages through
 * child(). It then checks what each child hosts: a bound widget of the weather provider, the
 * placeholder text, or a widget bound anew after the cover is closed and shown again.
 */
package com.teltario.flipcover.view.pager;

import static com.teltario.flipcover2.CoverHarness.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.flipcover.R;
import com.teltario.flipcover.mediator.CoverMonitor;
import com.teltario.flipcover.view.ProviderPages;
import com.teltario.flipcover2.CoverHarness;
import com.teltario.weathertime.WeatherWidgetProviderPhone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetHost;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

/** The Weather page: the weather app's two widgets hosted on the cover, and the ring's colours. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WeatherPageTest.Host.class, WeatherPageTest.Widgets.class})
public class WeatherPageTest {
    /** The widget service's part: each allocation gives a new id; the ids given back are kept. */
    @Implements(AppWidgetHost.class)
    public static class Host extends ShadowAppWidgetHost {
        /**
         * Static, so ids keep rising across host instances and across tests in this class; no test
         * compares an id with a fixed number.
         */
        private static int next;
        /**
         * Shared by all hosts; setUp clears it so the count checked in the refusal test covers
         * only that test's ids.
         */
        static final List<Integer> deleted = new ArrayList<>();

        @Implementation
        protected int allocateAppWidgetId() {
            // Pre-increment makes the first id 1 and each later call one higher, so two
            // allocations never give the same id.
            return ++next;
        }

        @Implementation
        protected void deleteAppWidgetId(int id) {
            // Only records the id, so a test can count how many ids the page gave back.
            deleted.add(id);
        }
    }

    /** The widget service refuses a bind while the app has no permission to bind widgets. */
    @Implements(AppWidgetManager.class)
    public static class Widgets extends ShadowAppWidgetManager {
        /**
         * Read on each bind; a test sets it before opening the page, and setUp resets it.
         */
        static boolean refused;

        @Implementation
        protected void bindAppWidgetId(int id, ComponentName provider, Bundle options) {
            // Thrown before the shadow's own bind runs, so a refused id never gets a provider
            // recorded against it.
            if (refused) throw new SecurityException("no permission to bind widgets");
            // Otherwise the shadow keeps the provider and options, which the tests read back
            // through getAppWidgetInfo and getAppWidgetOptions.
            super.bindAppWidgetId(id, provider, options);
        }
    }

    // The phone widget provider of the weather app; its package name is the one setUp installs.
    private final ComponentName provider = new ComponentName("com.teltario.weathertime",
            WeatherWidgetProviderPhone.class.getName());
    // Used both to register the provider on its shadow and to read back what each hosted id was
    // bound to.
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());

    /** The weather app is installed. */
    @Before
    public void setUp() {
        PackageInfo weather = new PackageInfo();
        weather.packageName = provider.getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weather);
        // Both fields are static and survive between tests, so they are reset here.
        Widgets.refused = false;
        Host.deleted.clear();
    }

    /** The views of the Weather page's child pages. */
    private View child(CoverHarness h, int i) {
        ViewGroup pages = (ViewGroup) find(h.window(), "Weather", PagerVerticalMediator.class)
                .findViewById(com.teltario.flipcover2.R.id.vertical_meadiator);
        // Fails early unless the page built exactly two child pages.
        assertEquals(2, pages.getChildCount());
        // The hosted view is the first child of each child page: a widget host view when bound,
        // the placeholder otherwise.
        return ((ViewGroup) pages.getChildAt(i)).getChildAt(0);
    }

    @Test
    public void hostsTheWeatherWidgetsAndTakesTheWeatherColours() throws Exception {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = provider;
        // Registers the weather provider as installed; the placeholder test leaves this out.
        shadowOf(widgets).addInstalledProvider(info);
        CoverHarness h = ProviderPages.open("Weather");

        int[] categories = new int[2];
        for (int i = 0; i < 2; i++) {
            // The cast fails if the child holds the placeholder instead of a bound widget.
            int id = ((AppWidgetHostView) child(h, i)).getAppWidgetId();
            assertEquals(provider, widgets.getAppWidgetInfo(id).provider);
            // Each widget's options carry the host category it was bound with.
            categories[i] = widgets.getAppWidgetOptions(id).getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY);
        }
        // The two widgets differ by this category, first child then second.
        assertArrayEquals(new int[] {10016, 10018}, categories);

        // Delivers a weather broadcast straight to the provider's receiver, with a description and
        // weather index 12.
        new WeatherWidgetProviderPhone().onReceive(h.app, new Intent(WeatherWidgetProviderPhone.ACTION_WEATHER)
                .putExtra("descripition", "Rain").putExtra("weatherIndex", 12));
        // Runs what the broadcast posted before the ring's colours are read.
        CoverHarness.idle(0);
        // The test expects weather index 12 to give this colour resource.
        int rain = h.app.getColor(R.color.weather_color_c3);
        // Both entries of the Weather app's colour pair take that one colour.
        assertArrayEquals(new int[] {rain, rain},
                CoverInfo.indexInfo(CoverMonitor.instance(h.app).getCoverApps(), "Weather").colors);
    }

    @Test
    public void showsThePlaceholderWhereNoWidgetCanBeBound() throws Exception {
        // No provider is registered here, so both children are expected to show the unavailable
        // text.
        CoverHarness h = ProviderPages.open("Weather");

        for (int i = 0; i < 2; i++) {
            assertEquals(h.app.getString(R.string.widget_unavailable), ProviderPages.text(child(h, i), View.NO_ID));
        }
    }

    /** The first binds are refused: their ids are given back, and the next close of the cover binds anew. */
    @Test
    public void refusedBindsAreGivenBackAndTriedAgainOnTheNextShow() throws Exception {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = provider;
        shadowOf(widgets).addInstalledProvider(info);
        // The provider is installed but every bind is refused.
        Widgets.refused = true;
        CoverHarness h = ProviderPages.open("Weather");
        assertEquals(h.app.getString(R.string.widget_unavailable), ProviderPages.text(child(h, 0), View.NO_ID));
        // Two refused binds, two ids given back.
        assertEquals(2, Host.deleted.size());

        // Lifted before the cover closes, so the next show can bind.
        Widgets.refused = false;
        h.service.hideFlipCover(null);
        CoverHarness.idle(0);
        // The two idle calls let the close finish before show runs again.
        CoverHarness.idle(500);
        h.show();
        for (int i = 0; i < 2; i++) {
            // Both children now hold widgets of the weather provider, bound on ids allocated after
            // the refusals.
            assertEquals(provider, widgets.getAppWidgetInfo(((AppWidgetHostView) child(h, i)).getAppWidgetId()).provider);
        }
    }
}
