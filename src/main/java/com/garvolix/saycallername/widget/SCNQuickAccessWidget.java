/*
 * A home-screen widget with four buttons that toggle a headphones-only preference, start or stop
 * the incoming call and SMS detection services, and open the system accessibility settings.
 * onUpdate wires each button to a broadcast aimed back at this provider and paints three
 * indicators: blue when the feature is active, gray otherwise. onReceive matches the broadcast's
 * action string, performs the toggle and repaints only the affected indicator. Feature state lives
 * in PreferenceController and in whether the services are running, not in this object, so each
 * callback reads that state again.
 */
package com.garvolix.saycallername.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.widget.RemoteViews;

import com.garvolix.saycallername.R;
import com.garvolix.saycallername.preferences.PreferenceController;
import com.garvolix.saycallername.services.IncomingCallDetectionService;
import com.garvolix.saycallername.services.IncomingSMSDetectionService;
import com.garvolix.saycallername.utils.Utils;

public class SCNQuickAccessWidget extends AppWidgetProvider {

    /**
     * The log tag is the fully qualified class name and is used by every callback's log line.
     */
    private final static String TAG = SCNQuickAccessWidget.class.getName();

    /**
     * These four values are used as Intent actions: getPendingSelfIntent stamps one on each
     * button's broadcast, and onReceive compares the incoming action against them with equals. A
     * new button needs a constant here, a setOnClickPendingIntent call in onUpdate and a matching
     * branch in onReceive.
     */
    public final static String ONCLICKTAG_HEADSET_HEADPHONES = "OnClickTagHeadsetHeadphones";
    public final static String ONCLICKTAG_CALL = "OnClickTagCall";
    public final static String ONCLICKTAG_SMS = "OnClickTagSMS";
    public final static String ONCLICKTAG_ACCESSIBILITY_INTENT = "OnClickTagAccessibilityIntent";

    /**
     * Filled only in onUpdate; onReceive never reads these fields and builds its own views and
     * manager for each click. Its indicator updates are partial, so they keep the click intents
     * and the other indicators that onUpdate set.
     */
    private RemoteViews mRemoteViews;
    /**
     * Names the provider rather than one instance, so an update sent through it reaches every
     * placed copy of the widget.
     */
    private ComponentName mThisWidget;
    private Context mContext;
    private AppWidgetManager mAppWidgetManager;

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        Log.d(TAG, "onUpdate() Called");
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // The context and manager are cached so the closing statement of onUpdate can use them;
        // the indicator blocks in between use the parameters directly.
        mContext = context;
        mAppWidgetManager = appWidgetManager;
        mThisWidget = new ComponentName(mContext, SCNQuickAccessWidget.class);
        mRemoteViews = new RemoteViews(mContext.getPackageName(), R.layout.widget);

        // Every button gets a broadcast aimed at this same class. The action strings differ, so
        // the system keeps four separate PendingIntents even though the request code and flags are
        // equal for all of them.
        mRemoteViews.setOnClickPendingIntent(R.id.imageButton_widget_call, getPendingSelfIntent(mContext, ONCLICKTAG_CALL));
        mRemoteViews.setOnClickPendingIntent(R.id.imageButton_widget_sms, getPendingSelfIntent(mContext, ONCLICKTAG_SMS));
        mRemoteViews.setOnClickPendingIntent(R.id.imageButton_widget_thirdparty, getPendingSelfIntent(mContext, ONCLICKTAG_ACCESSIBILITY_INTENT));
        mRemoteViews.setOnClickPendingIntent(R.id.imageButton_widget_headset, getPendingSelfIntent(mContext, ONCLICKTAG_HEADSET_HEADPHONES));

        // Every block below builds a fresh layout, sets one indicator's color on it and pushes it
        // to all instances of this widget by component name. The color is set on mRemoteViews too.
        if (PreferenceController.getPrefBasicHeadphonesOnly(context)) {

            // The headset indicator turns blue when the stored headphones-only preference is true
            // and gray otherwise; this pair of branches mirrors the headset branch in onReceive.
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.widget);
            views.setInt(R.id.linearLayout_widget_activation_indicator_headset, "setBackgroundColor", context.getResources().getColor(R.color.indicator_blue));
            mRemoteViews.setInt(R.id.linearLayout_widget_activation_indicator_headset, "setBackgroundColor", context.getResources().getColor(R.color.indicator_blue));
            ComponentName tWidget = new ComponentName(context,
                    SCNQuickAccessWidget.class);
            AppWidgetManager tAppWidgetManager = AppWidgetManager.getInstance(context);
            // This full update shows every instance a layout with only this one color and no click
            // intents. The closing update restores both, so no statement may follow it.
            tAppWidgetManager.updateAppWidget(tWidget, views);

        } else {

            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.widget);
            views.setInt(R.id.linearLayout_widget_activation_indicator_headset, "setBackgroundColor", Color.GRAY);
            mRemoteViews.setInt(R.id.linearLayout_widget_activation_indicator_headset, "setBackgroundColor", Color.GRAY);
            ComponentName tWidget = new ComponentName(context,
                    SCNQuickAccessWidget.class);
            AppWidgetManager tAppWidgetManager = AppWidgetManager.getInstance(context);
            tAppWidgetManager.updateAppWidget(tWidget, views);

        }
        // The call indicator follows Utils.isServiceRunning for IncomingCallDetectionService
        // rather than a stored setting, so it shows the service state at the moment of the update.
        if (Utils.isServiceRunning(context, IncomingCallDetectionService.class)) {
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.widget);
            views.setInt(R.id.linearLayout_widget_activation_indicator_call, "setBackgroundColor", context.getResources().getColor(R.color.indicator_blue));
            mRemoteViews.setInt(R.id.linearLayout_widget_activation_indicator_call, "setBackgroundColor", context.getResources().getColor(R.color.indicator_blue));
            ComponentName tWidget = new ComponentName(context,
                    SCNQuickAccessWidget.class);
            AppWidgetManager tAppWidgetManager = AppWidgetManager.getInstance(context);
            tAppWidgetManager.updateAppWidget(tWidget, views);

        } else {

            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.widget);
            views.setInt(R.id.linearLayout_widget_activation_indicator_call, "setBackgroundColor", Color.GRAY);
            mRemoteViews.setInt(R.id.linearLayout_widget_activation_indicator_call, "setBackgroundColor", Color.GRAY);
            ComponentName tWidget = new ComponentName(context,
                    SCNQuickAccessWidget.class);
            AppWidgetManager tAppWidgetManager = AppWidgetManager.getInstance(context);
            tAppWidgetManager.updateAppWidget(tWidget, views);

        }
        // This is the same pattern as the call indicator, using IncomingSMSDetectionService and
        // the sms indicator view.
        if (Utils.isServiceRunning(context, IncomingSMSDetectionService.class)) {
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.widget);
            views.setInt(R.id.linearLayout_widget_activation_indicator_sms, "setBackgroundColor", context.getResources().getColor(R.color.indicator_blue));
            mRemoteViews.setInt(R.id.linearLayout_widget_activation_indicator_sms, "setBackgroundColor", context.getResources().getColor(R.color.indicator_blue));
            ComponentName tWidget = new ComponentName(context,
                    SCNQuickAccessWidget.class);
            AppWidgetManager tAppWidgetManager = AppWidgetManager.getInstance(context);
            tAppWidgetManager.updateAppWidget(tWidget, views);

        } else {

            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.widget);
            views.setInt(R.id.linearLayout_widget_activation_indicator_sms, "setBackgroundColor", Color.GRAY);
            mRemoteViews.setInt(R.id.linearLayout_widget_activation_indicator_sms, "setBackgroundColor", Color.GRAY);
            ComponentName tWidget = new ComponentName(context,
                    SCNQuickAccessWidget.class);
            AppWidgetManager tAppWidgetManager = AppWidgetManager.getInstance(context);
            tAppWidgetManager.updateAppWidget(tWidget, views);

        }
        // This is the only full update in the class that carries the click intents and all three
        // indicator colors, so it runs last to leave the buttons wired to their actions.
        mAppWidgetManager.updateAppWidget(mThisWidget, mRemoteViews);

    }

    /**
     * Creates the PendingIntents that signal the OnClick Methods to be fired
     */
    protected PendingIntent getPendingSelfIntent(Context context, String action) {
        // The intent is explicit and targets getClass(), so the broadcast comes back to this
        // provider, or to a subclass if one is registered, instead of to any receiver.
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        // With flags 0, a PendingIntent that already exists for an equal intent is returned as it
        // is rather than being replaced.
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * Serves as the OnClick Method for all the buttons
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Every broadcast to this provider lands here, system widget broadcasts included. The
        // button actions are handled first, and anything else reaches only the super call at the
        // end.
        Log.d(TAG, "onReceived() called with param " + intent.getAction());
        if (ONCLICKTAG_HEADSET_HEADPHONES.equals(intent.getAction())) {
            // Reads the current mode and saves its negation. For example, a stored false is saved
            // as true, so the read on the next line returns true and the indicator turns blue.
            PreferenceController.saveHeadsetHeadphoneMode(context, !PreferenceController.getPrefBasicHeadphonesOnly(context));
            if (PreferenceController.getPrefBasicHeadphonesOnly(context)) {

                RemoteViews tRemoteViews = new RemoteViews(context.getPackageName(),
                        R.layout.widget);
                tRemoteViews.setInt(R.id.linearLayout_widget_activation_indicator_headset, "setBackgroundColor", context.getResources().getColor(R.color.indicator_blue));
                ComponentName tWidget = new ComponentName(context,
                        SCNQuickAccessWidget.class);
                AppWidgetManager tAppWidgetManager = AppWidgetManager.getInstance(context);
                // getAppWidgetIds expands the component name into the id of each placed instance,
                // and the partial update changes only the headset background on each one.
                tAppWidgetManager.partiallyUpdateAppWidget(tAppWidgetManager.getAppWidgetIds(tWidget), tRemoteViews);

            } else {

                RemoteViews tRemoteViews = new RemoteViews(context.getPackageName(),
                        R.layout.widget);
                tRemoteViews.setInt(R.id.linearLayout_widget_activation_indicator_headset, "setBackgroundColor", Color.GRAY);
                ComponentName tWidget = new ComponentName(context,
                        SCNQuickAccessWidget.class);
                AppWidgetManager tAppWidgetManager = AppWidgetManager.getInstance(context);
                tAppWidgetManager.partiallyUpdateAppWidget(tAppWidgetManager.getAppWidgetIds(tWidget), tRemoteViews);


            }

        } else if (ONCLICKTAG_CALL.equals(intent.getAction())) {

            // One intent serves both calls: the service is stopped if Utils reports it running and
            // started otherwise.
            Intent i = new Intent(context, IncomingCallDetectionService.class);
            if (Utils.isServiceRunning(context, IncomingCallDetectionService.class)) {
                context.stopService(i);
            } else {
                context.startService(i);
            }

            // The color comes from a second query of the service state made after the start or
            // stop, not from inverting the first answer.
            if (Utils.isServiceRunning(context, IncomingCallDetectionService.class)) {
                RemoteViews views = new RemoteViews(context.getPackageName(),
                        R.layout.widget);
                views.setInt(R.id.linearLayout_widget_activation_indicator_call, "setBackgroundColor", context.getResources().getColor(R.color.indicator_blue));
                ComponentName tWidget = new ComponentName(context,
                        SCNQuickAccessWidget.class);
                AppWidgetManager tAppWidgetManager = AppWidgetManager.getInstance(context);
                // Like the headset branch, this touches only the call indicator's background on
                // each instance, so the click intents and the other indicators stay as onUpdate
                // left them.
                tAppWidgetManager.partiallyUpdateAppWidget(tAppWidgetManager.getAppWidgetIds(tWidget), views);

            } else {

                RemoteViews views = new RemoteViews(context.getPackageName(),
                        R.layout.widget);
                views.setInt(R.id.linearLayout_widget_activation_indicator_call, "setBackgroundColor", Color.GRAY);
                ComponentName tWidget = new ComponentName(context,
                        SCNQuickAccessWidget.class);
                AppWidgetManager tAppWidgetManager = AppWidgetManager.getInstance(context);
                tAppWidgetManager.partiallyUpdateAppWidget(tAppWidgetManager.getAppWidgetIds(tWidget), views);

            }
        } else if (ONCLICKTAG_SMS.equals(intent.getAction())) {

            // This mirrors the call branch, with IncomingSMSDetectionService and the sms indicator
            // in place of the call ones.
            Intent i = new Intent(context, IncomingSMSDetectionService.class);
            if (Utils.isServiceRunning(context, IncomingSMSDetectionService.class)) {
                context.stopService(i);
            } else {
                context.startService(i);
            }

            if (Utils.isServiceRunning(context, IncomingSMSDetectionService.class)) {
                RemoteViews views = new RemoteViews(context.getPackageName(),
                        R.layout.widget);
                views.setInt(R.id.linearLayout_widget_activation_indicator_sms, "setBackgroundColor", context.getResources().getColor(R.color.indicator_blue));
                ComponentName tWidget = new ComponentName(context,
                        SCNQuickAccessWidget.class);
                AppWidgetManager tAppWidgetManager = AppWidgetManager.getInstance(context);
                tAppWidgetManager.partiallyUpdateAppWidget(tAppWidgetManager.getAppWidgetIds(tWidget), views);

            } else {

                RemoteViews views = new RemoteViews(context.getPackageName(),
                        R.layout.widget);
                views.setInt(R.id.linearLayout_widget_activation_indicator_sms, "setBackgroundColor", Color.GRAY);
                ComponentName tWidget = new ComponentName(context,
                        SCNQuickAccessWidget.class);
                AppWidgetManager tAppWidgetManager = AppWidgetManager.getInstance(context);
                tAppWidgetManager.partiallyUpdateAppWidget(tAppWidgetManager.getAppWidgetIds(tWidget), views);

            }
        } else if (ONCLICKTAG_ACCESSIBILITY_INTENT.equals(intent.getAction())) {

            // Opens the system accessibility settings screen. FLAG_ACTIVITY_NEW_TASK is needed
            // because a broadcast receiver's context has no activity task to launch into.
            Intent i = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }

        // This runs after the button branches so that standard widget broadcasts for update,
        // deletion, enabling and disabling are still dispatched to onUpdate, onDeleted, onEnabled
        // and onDisabled.
        super.onReceive(context, intent);
    }

    @Override
    public void onEnabled(Context context) {
        // This callback and the two below only log and delegate to the base class; no setup or
        // cleanup happens when the first instance is added or the last one removed.
        Log.d(TAG, "onEnabled() called");
        super.onEnabled(context);

    }

    @Override
    public void onDeleted(Context context, int[] appWidgetId) {
        Log.d(TAG, "onDeleted() called");
        // This is called with the ids of the removed instances. The feature state in preferences
        // and services is left as it is.
        super.onDeleted(context, appWidgetId);
    }

    @Override
    public void onDisabled(Context context) {
        Log.d(TAG, "onDisabled() called");
        // Disabling the last instance does not stop the detection services; they keep running
        // until stopped elsewhere.
        super.onDisabled(context);
    }
}
