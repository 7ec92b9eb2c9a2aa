package com.mediatek.appwidget.video;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

    /** Sent to the provider by name, as the system and the widget's own views send them. */
    protected void broadcast(Intent intent) {
        app.sendBroadcast(intent.setClass(app, VideoWidgetProvider.class));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
