package com.mediatek.appwidget.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

/** The home screen's part: the host's widget manager and the broadcasts it sends the widget. */
@RunWith(RobolectricTestRunner.class)
public abstract class WidgetHost {
    protected Application app;
    protected ShadowApplication shadowApp;
    protected ShadowAppWidgetManager widgets;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The widget's state lives in statics, which outlive a test in the shared sandbox.
        new VideoWidgetProvider().clear();
        VideoWidgetProvider.mTaskStack = new VideoWidgetProvider.TaskStack();
    }

    /**
     * Sent to the provider by name, as the system and the widget's own views send them; then only
     * what it started counts as started.
     */
    protected void broadcast(Intent intent) {
        shadowApp.clearNextStartedActivities();
        app.sendBroadcast(intent.setClass(app, VideoWidgetProvider.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps pick and starts the activity that the widget asked for. */
    protected ActivityController<GalleryHandleActivity> pick() {
        broadcast(new Intent(VideoWidgetProvider.INTENT_ACTION_PICK_VIDEO));
        Intent start = shadowApp.getNextStartedActivity();
        assertEquals(GalleryHandleActivity.class.getName(), start.getComponent().getClassName());
        return Robolectric.buildActivity(GalleryHandleActivity.class, start).setup();
    }

    /** What the activity last started for a result: the picker or the player. */
    protected static Intent opened(ActivityController<GalleryHandleActivity> activity) {
        return shadowOf(activity.get()).getNextStartedActivityForResult().intent;
    }

    /** The picker answers and the activity comes back to the front. */
    protected static void answer(ActivityController<GalleryHandleActivity> activity, Intent request,
            int resultCode, Uri picked) {
        activity.pause();
        shadowOf(activity.get()).receiveResult(request, resultCode,
                picked == null ? null : new Intent().setData(picked));
        activity.resume();
    }
}
