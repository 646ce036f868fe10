/*
 * Places the quick-access widget on a simulated home screen, clicks its buttons and checks what
 * each click changes. Clicks can flip the headphones-only preference, start or stop a detection
 * service, open a settings screen or recolour an indicator. A shadow lets updates addressed to the
 * provider, and partial updates, reach the placed widget's live view. Before each test,
 * headphones-only is switched on and a fresh widget is created, so each test starts from the same
 * state.
 */
package com.garvolix.saycallername.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.RemoteViews;

import com.garvolix.saycallername.HostTestBase;
import com.garvolix.saycallername.R;
import com.garvolix.saycallername.preferences.PreferenceController;
import com.garvolix.saycallername.services.IncomingCallDetectionService;
import com.garvolix.saycallername.services.IncomingSMSDetectionService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Collections;

@Config(shadows = SCNQuickAccessWidgetTest.AppWidgetManagerStandIn.class)
public class SCNQuickAccessWidgetTest extends HostTestBase {

    /**
     * The home screen: Robolectric's, which also takes updates addressed to the provider, and
     * applies a partial update to the widget's views as they are.
     */
    @Implements(AppWidgetManager.class)
    public static class AppWidgetManagerStandIn extends ShadowAppWidgetManager {
        /**
         * Forwards an update addressed to the provider to every widget id of that provider, so the
         * placed widget receives it too.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }

        /**
         * A partial update reapplies its actions to each widget's existing view instead of
         * replacing that view, so state the update leaves untouched survives.
         */
        @Implementation
        protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
            for (int appWidgetId : appWidgetIds) {
                views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
            }
        }
    }

    private ShadowAppWidgetManager widgets;
    private int widgetId;

    @Before
    public void placeWidget() {
        // Set before the widget is created, so its first rendering shows the headset indicator as
        // active.
        setPref("GENERAL_ANNOUNCE_ONLY_THROUGH_HEADSET_HEADPHONES", true);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // A full update builds the widget anew from its views, as a home screen does after a restart.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        widgetId = widgets.createWidget(SCNQuickAccessWidget.class, R.layout.widget);
    }

    /**
     * Looks the view up on every call, because a full update recreates the widget's views and a
     * kept reference would go stale.
     */
    private View view(int id) {
        return widgets.getViewFor(widgetId).findViewById(id);
    }

    private int indicatorColour(int id) {
        // Indicators are read through a ColorDrawable background; any other background type would
        // fail this cast.
        return ((ColorDrawable) view(id).getBackground()).getColor();
    }

    private void click(int id) {
        view(id).performClick();
        // Idles after each click so the work the click sets off has run before anything is
        // asserted.
        idle();
    }

    @Test
    public void headsetButtonFlipsHeadphonesOnlyAndItsIndicator() {
        // Blue at the start, because the preference was switched on before the widget was placed.
        assertEquals(app.getColor(R.color.indicator_blue), indicatorColour(R.id.linearLayout_widget_activation_indicator_headset));

        // The first click turns headphones-only off and greys the indicator; the second turns it
        // back on.
        click(R.id.imageButton_widget_headset);
        assertFalse(PreferenceController.getPrefBasicHeadphonesOnly(app));
        assertEquals(Color.GRAY, indicatorColour(R.id.linearLayout_widget_activation_indicator_headset));

        click(R.id.imageButton_widget_headset);
        assertTrue(PreferenceController.getPrefBasicHeadphonesOnly(app));
    }

    @Test
    public void serviceButtonsStartOrStopTheirServiceAndTheFourthOpensAccessibility() {
        // The call service is not reported as running, so clicking its button starts it.
        click(R.id.imageButton_widget_call);
        assertEquals(IncomingCallDetectionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Reporting the SMS service as running makes its button stop it instead; the indicator
        // reads blue after that click.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, IncomingSMSDetectionService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        click(R.id.imageButton_widget_sms);
        assertEquals(IncomingSMSDetectionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(app.getColor(R.color.indicator_blue), indicatorColour(R.id.linearLayout_widget_activation_indicator_sms));

        // The third-party button starts no service; it opens the accessibility settings screen.
        click(R.id.imageButton_widget_thirdparty);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, settings.getAction());
    }
}
