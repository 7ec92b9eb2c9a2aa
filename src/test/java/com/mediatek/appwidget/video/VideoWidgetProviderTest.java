/*
 * Tests how VideoWidgetProvider answers the host's broadcasts: placing a widget binds its id and
 * turns TV-out on, APPWIDGET_UPDATE carrying the widget id extra pushes the main frame, fullscreen
 * starts the player, disabling clears the stored state, and unknown actions are logged. The TV-out
 * effect is observed only through text printed to System.err, captured by tvOutDuring, and logging
 * is checked through ShadowLog.
 */
package com.mediatek.appwidget.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The widget's own jobs, driven as the home screen drives VideoWidgetProvider. */
public class VideoWidgetProviderTest extends WidgetHost {
    /** What the TV-out stand-in printed while the host ran. */
    private static String tvOutDuring(Runnable host) {
        // The old stream is restored in finally even when the host throws, so later tests do not
        // print into this buffer.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush ensures everything printed is already in the buffer when toString reads it.
        System.setErr(new PrintStream(printed, true));
        try {
            host.run();
        } finally {
            System.setErr(err);
        }
        return printed.toString();
    }

    private boolean logged(String msg) {
        // Needs an exact message match, so a changed log text fails these checks.
        return ShadowLog.getLogsForTag(VideoWidgetProvider.TAG).stream()
                .anyMatch(item -> item.msg.equals(msg));
    }

    @Test
    public void placingBindsFirstNonzeroIdAndEnablesTvOut() {
        // A one-element array lets the lambda hand the two new ids back out.
        int[][] ids = new int[1][];
        String tvOut = tvOutDuring(() -> ids[0] = widgets.createWidgets(
                VideoWidgetProvider.class, R.layout.video_widget_mainframe, 2));
        // The captured text is the failure message, so a failure shows what TV-out actually
        // printed.
        assertTrue(tvOut, tvOut.contains("disableVideoMode(true)"));
        assertEquals(ids[0][0], VideoWidgetProvider.getWidgetId());

        // An update naming the second widget leaves the first id bound.
        new VideoWidgetProvider().onUpdate(app, AppWidgetManager.getInstance(app), new int[] {ids[0][1]});
        assertEquals("kept while bound", ids[0][0], VideoWidgetProvider.getWidgetId());

        new VideoWidgetProvider().clear();
        // After clear, an update listing only zeros binds nothing and the id stays 0.
        new VideoWidgetProvider().onUpdate(app, AppWidgetManager.getInstance(app), new int[] {0, 0});
        assertEquals(0, VideoWidgetProvider.getWidgetId());
    }

    @Test
    public void refreshPushesMainframeOnlyWithWidgetIdExtra() {
        int id = widgets.createWidget(VideoWidgetProvider.class, R.layout.video_widget_mainframe);
        // Each pushed RemoteViews now builds a new view, so an unchanged view proves nothing was
        // pushed.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        View before = widgets.getViewFor(id);

        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        assertSame(before, widgets.getViewFor(id));

        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(VideoWidgetProvider.EXTRA_DATA_WIDGETID, id));
        View after = widgets.getViewFor(id);
        assertNotSame(before, after);
        assertTrue(after instanceof FrameLayout);
    }

    @Test
    public void fullscreenStartsPlayerOnlyWithUri() {
        int id = widgets.createWidget(VideoWidgetProvider.class, R.layout.video_widget_mainframe);
        Uri uri = Uri.parse("file:///sdcard/Movies/a.mp4");
        broadcast(new Intent(VideoWidgetProvider.INTENT_ACTION_FULLSCREEN, uri)
                .putExtra(VideoWidgetProvider.EXTRA_SEEK_TO, 1500));

        // broadcast() cleared earlier starts, so this is what the fullscreen request started.
        Intent play = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(uri, play.getData());
        assertEquals(id, play.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(1500, play.getIntExtra(VideoWidgetProvider.EXTRA_SEEK_TO, -1));
        // Compares the exact flag set, so any extra flag also fails.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS, play.getFlags());

        broadcast(new Intent(VideoWidgetProvider.INTENT_ACTION_FULLSCREEN));
        assertNull(shadowApp.getNextStartedActivity());
    }

    @Test
    public void removingDisablesTvOutAndClearsSoNextPlacementBindsNewId() {
        widgets.createWidget(VideoWidgetProvider.class, R.layout.video_widget_mainframe);
        // Seeds a uri and bucket so the disable can be seen clearing them.
        VideoWidgetProvider.setUriAndBucketId(Uri.parse("file:///sdcard/a.mp4"), 5);

        String tvOut = tvOutDuring(() ->
                broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)));
        assertTrue(tvOut, tvOut.contains("disableVideoMode(false)"));
        assertEquals(0, VideoWidgetProvider.getWidgetId());
        assertNull(VideoWidgetProvider.getVideoUri());
        assertEquals(0, VideoWidgetProvider.getBucketId());

        int next = widgets.createWidget(VideoWidgetProvider.class, R.layout.video_widget_mainframe);
        assertEquals(next, VideoWidgetProvider.getWidgetId());
    }

    @Test
    public void updateIsIgnoredAndOtherActionsOnlyLogged() {
        broadcast(new Intent(VideoWidgetProvider.INTENT_ACTION_FORWIDGET));
        broadcast(new Intent(VideoWidgetProvider.INTENT_ACTION_DRAGED));

        assertTrue(logged("Untreated broadcast: " + VideoWidgetProvider.INTENT_ACTION_DRAGED));
        // FORWIDGET is ignored silently, while DRAGED is logged as untreated.
        assertFalse(logged("Untreated broadcast: " + VideoWidgetProvider.INTENT_ACTION_FORWIDGET));
        assertNull(shadowApp.getNextStartedActivity());
        // Only the two broadcasts the test sent exist, so the provider sent none of its own.
        assertEquals(2, shadowApp.getBroadcastIntents().size());
        assertEquals(0, VideoWidgetProvider.getCurOp());
    }
}
