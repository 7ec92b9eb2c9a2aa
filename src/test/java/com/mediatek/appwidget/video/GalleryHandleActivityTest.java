/*
 * Tests the pick and replay round trip: the widget's pick broadcast starts GalleryHandleActivity,
 * which opens a video picker, and the picked uri comes back as a broadcast carrying the widget id
 * while the provider stores the uri and its bucket. The WidgetHost helpers drive each step: pick()
 * sends the broadcast and builds the activity, opened() reads what it started for a result, and
 * answer() delivers the picker's result between pause and resume. Picks within one test share the
 * provider's statics, so each later step depends on the order of the earlier ones.
 */
package com.mediatek.appwidget.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.List;

import media.MediaStoreStub;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Picking and replaying: the widget's broadcasts, then the GalleryHandleActivity it started. */
public class GalleryHandleActivityTest extends WidgetHost {
    private static final Uri VIDEOS = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private static final Uri FILE = Uri.parse("file:///sdcard/Movies/Trip.mp4");
    private int widgetId;

    @Before
    public void placeWidget() {
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        widgetId = widgets.createWidget(VideoWidgetProvider.class, R.layout.video_widget_mainframe);
    }

    /**
     * Inserts a row holding only bucket_id; the stub picks the _id and returns the table uri with
     * that row id appended, which a later lookup resolves back to this bucket.
     */
    private Uri addMedia(Uri table, long bucketId) {
        ContentValues values = new ContentValues();
        values.put("bucket_id", bucketId);
        return app.getContentResolver().insert(table, values);
    }

    /**
     * Holds every broadcast of the test, including those the test itself sends, so counts taken
     * before and after a step show whether the provider sent anything.
     */
    private List<Intent> sent() {
        return shadowApp.getBroadcastIntents();
    }

    private void assertPickedBack(Uri uri) {
        // Reads the last broadcast, so it must be called right after the answer that should have
        // produced the pick-back.
        Intent back = sent().get(sent().size() - 1);
        assertEquals(VideoWidgetProvider.INTENT_ACTION_PICK_VIDEO_BACK, back.getAction());
        assertEquals(uri, back.getData());
        assertEquals(widgetId, back.getIntExtra(VideoWidgetProvider.EXTRA_DATA_WIDGETID, -1));
        assertEquals(uri, VideoWidgetProvider.getVideoUri());
    }

    @Test
    public void pickHandsVideoBackAndItsBucketFiltersNextPicker() {
        ActivityController<GalleryHandleActivity> activity = pick();
        Intent request = opened(activity);
        assertEquals(Intent.ACTION_PICK, request.getAction());
        assertEquals("video/*", request.getType());
        assertEquals(widgetId, request.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // The first pick has no stored bucket, so the picker gets no filter.
        assertFalse(request.hasExtra("EXTRA_URI"));
        answer(activity, request, Activity.RESULT_OK, FILE);
        assertPickedBack(FILE);
        // "Movies" becomes "movies" before hashing, so the stored bucket is
        // "/sdcard/movies".hashCode().
        assertEquals("/sdcard/movies".hashCode(), VideoWidgetProvider.getBucketId());
        assertTrue(activity.get().isFinishing());

        Uri video = addMedia(VIDEOS, 42);
        activity = pick();
        request = opened(activity);
        // The second picker is filtered by the bucket stored from the first pick, appended as the
        // bucketId query parameter.
        assertEquals(VIDEOS + "?bucketId=" + "/sdcard/movies".hashCode(),
                request.getStringExtra("EXTRA_URI"));
        answer(activity, request, Activity.RESULT_OK, video);
        assertPickedBack(video);
        assertEquals(42, VideoWidgetProvider.getBucketId());

        activity = pick();
        request = opened(activity);
        assertEquals(VIDEOS + "?bucketId=42", request.getStringExtra("EXTRA_URI"));
        int count = sent().size();
        // A cancelled picker sends nothing and leaves the stored uri and bucket unchanged, yet
        // still finishes the activity.
        answer(activity, request, Activity.RESULT_CANCELED, null);
        assertEquals("no broadcast on cancel", count, sent().size());
        assertEquals(video, VideoWidgetProvider.getVideoUri());
        assertEquals(42, VideoWidgetProvider.getBucketId());
        assertTrue(activity.get().isFinishing());
    }

    @Test
    public void recreatedActivityRelaunchesSavedOp() {
        ActivityController<GalleryHandleActivity> activity = pick();
        answer(activity, opened(activity), Activity.RESULT_OK, FILE);

        activity = pick();
        opened(activity);
        // Recreation destroys and rebuilds the activity; it is expected to reopen the saved pick
        // operation.
        activity.recreate();
        assertEquals(Intent.ACTION_PICK, opened(activity).getAction());

        // This fullscreen request replaces the saved operation, so the next recreation opens the
        // player with uri, seek position 4200 and widget id.
        broadcast(new Intent(VideoWidgetProvider.INTENT_ACTION_FULLSCREEN, FILE)
                .putExtra(VideoWidgetProvider.EXTRA_SEEK_TO, 4200));
        activity.recreate();
        Intent play = opened(activity);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(FILE, play.getData());
        assertEquals(4200, play.getIntExtra(VideoWidgetProvider.EXTRA_SEEK_TO, -1));
        assertEquals(widgetId, play.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void bucketIdFromUri() {
        ContentResolver resolver = app.getContentResolver();
        Uri video = addMedia(VIDEOS, 7);
        Uri image = addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 9);

        assertEquals("/sdcard/movies".hashCode(),
                GalleryHandleActivity.getBucketIdFromUri(resolver, FILE));
        assertEquals(7, GalleryHandleActivity.getBucketIdFromUri(resolver, video));
        assertEquals(9, GalleryHandleActivity.getBucketIdFromUri(resolver, image));
        // A video uri whose last segment is not a numeric row id is expected to yield bucket 0.
        assertEquals(0, GalleryHandleActivity.getBucketIdFromUri(resolver,
                Uri.withAppendedPath(VIDEOS, "latest")));
    }

    @Test
    public void queuedPicksRunInTurnAndThirdIsDropped() {
        ActivityController<GalleryHandleActivity> activity = pick();
        Intent first = opened(activity);
        broadcast(new Intent(VideoWidgetProvider.INTENT_ACTION_PICK_VIDEO));
        // While the first picker is open, a second pick still starts something, but a third starts
        // nothing.
        assertNotNull("second pick queued", shadowApp.getNextStartedActivity());
        broadcast(new Intent(VideoWidgetProvider.INTENT_ACTION_PICK_VIDEO));
        assertNull("third pick dropped", shadowApp.getNextStartedActivity());

        answer(activity, first, Activity.RESULT_OK, FILE);
        // With a queued pick pending, answering the first does not finish the activity; it opens
        // the second picker instead.
        assertFalse(activity.get().isFinishing());
        Intent second = opened(activity);
        assertEquals(Intent.ACTION_PICK, second.getAction());

        Uri other = Uri.parse("file:///sdcard/Clips/b.mp4");
        answer(activity, second, Activity.RESULT_OK, other);
        assertPickedBack(other);
        // The activity finishes only once the queue is empty.
        assertTrue(activity.get().isFinishing());
    }
}
