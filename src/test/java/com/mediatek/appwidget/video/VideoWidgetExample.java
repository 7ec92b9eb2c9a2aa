package com.mediatek.appwidget.video;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

import media.MediaStoreStub;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the widget in its host with a video of your choosing:
 * {@code mvn -B test -Dtest=VideoWidgetExample -Dvideo=URI -DseekTo=MS [-Dbucket=N]}.
 * It plays the home screen and the gallery: places the widget, taps pick, answers the picker with
 * the video (with -Dbucket, first adding that content:// video to the media store stand-in in
 * bucket N), taps full screen at the position, and prints what the widget did.
 */
public class VideoWidgetExample extends WidgetHost {
    @Test
    public void run() {
        Uri video = Uri.parse(System.getProperty("video", "file:///sdcard/Movies/sample.mp4"));
        int seekTo = Integer.parseInt(System.getProperty("seekTo", "0"));
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        String bucket = System.getProperty("bucket");
        if (bucket != null) {
            ContentValues values = new ContentValues();
            values.put("_id", ContentUris.parseId(video));
            values.put("bucket_id", Long.parseLong(bucket));
            String table = video.toString().substring(0, video.toString().lastIndexOf('/'));
            app.getContentResolver().insert(Uri.parse(table), values);
        }

        widgets.createWidget(VideoWidgetProvider.class, R.layout.video_widget_mainframe);
        System.out.println("bound widget id: " + VideoWidgetProvider.getWidgetId());

        ActivityController<GalleryHandleActivity> gallery = pick();
        answer(gallery, opened(gallery), Activity.RESULT_OK, video);
        List<Intent> sent = shadowApp.getBroadcastIntents();
        Intent back = sent.get(sent.size() - 1);
        System.out.println(back.getAction() + ": uri " + back.getData() + ", VideoWidgetId "
                + back.getIntExtra(VideoWidgetProvider.EXTRA_DATA_WIDGETID, -1));
        System.out.println("stored bucket: " + VideoWidgetProvider.getBucketId());

        broadcast(new Intent(VideoWidgetProvider.INTENT_ACTION_FULLSCREEN, video)
                .putExtra(VideoWidgetProvider.EXTRA_SEEK_TO, seekTo));
        Intent player = shadowApp.getNextStartedActivity();
        System.out.println("player: " + player.getAction() + " " + player.getData() + ", flags 0x"
                + Integer.toHexString(player.getFlags()) + ", SeekTo "
                + player.getIntExtra(VideoWidgetProvider.EXTRA_SEEK_TO, -1));
    }
}
