/*
 * Carries out the video widget's queued requests. On resume, if the provider's shared task stack
 * holds entries, it launches a video picker (optionally opened on the last bucket) or the player
 * for the oldest one. onActivityResult removes that entry, stores a picked video's uri and bucket
 * id in the provider, broadcasts it back to the widget, and finishes only once nothing is queued.
 * All state it uses is static in VideoWidgetProvider, and only the current operation is saved
 * across recreation.
 */
package com.mediatek.appwidget.video;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.util.List;
import java.util.Locale;

public class GalleryHandleActivity extends Activity {
    private final static String TAG = "GalleryHandleActivity";
    private static boolean isKilled = false;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // A non-null bundle means the activity is being recreated, and static fields may have been
        // reset with the process, so the stack is reseeded with the saved operation for onResume
        // to relaunch.
        if (icicle != null) {
            isKilled = true;
            int op = icicle.getInt("Operation");
            VideoWidgetProvider.restoreOpState(op);
        }
        Log.i(TAG, " onCreate ");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the current operation is kept; restoreOpState rebuilds a one-entry stack from it,
        // so a second queued request is not preserved.
        outState.putInt("Operation", VideoWidgetProvider.getCurOp());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, " onResume");
        // getOperationStackNum also makes the front entry the current operation, so
        // handleIntentFromWidget launches the oldest queued request; with nothing queued, resuming
        // starts nothing.
        if (VideoWidgetProvider.mTaskStack.getOperationStackNum() > 0) {
            handleIntentFromWidget();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i(TAG, " onRestart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, " onStop");
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, " onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The widget id comes from the intent that started this activity, not from the returned
        // data.
        int appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        Log.i(TAG, " onActivityResult and mAppWidgetId : " + appWidgetId);

        Log.i(TAG, " resultCode " + resultCode);
        // Any code other than RESULT_OK, including custom codes, is reported as RESULT_CANCELED.
        resultCode = (resultCode == Activity.RESULT_OK) ? Activity.RESULT_OK :
                    Activity.RESULT_CANCELED;
        Intent rIntent = new Intent();
        rIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(resultCode, rIntent);

        boolean closeActivity = false;
        // Removing the front entry also makes it the current operation, so currentOp names the
        // request this result answers. Example: [PICK, PICK] becomes [PICK] with count 1, keeping
        // the activity open for the second pick.
        int stackOpNum = VideoWidgetProvider.mTaskStack.setAndGetOperating(-1);
        if (stackOpNum <= 0) {
            closeActivity = true;
        }
        int currentOp = VideoWidgetProvider.getCurOp();
        Log.i(TAG, "mCurrentOp " + currentOp);

        if (resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            /**
             * We should handle the RESULT_OK which is picked video or played
             * video
             */
            switch (currentOp) {
            case VideoWidgetProvider.OP_PICKVIDEO:
                /* send to widget INTENT_ACTION_PICK_VIDEO_BACK */
                sendBackToWidget(uri, VideoWidgetProvider.INTENT_ACTION_PICK_VIDEO_BACK, appWidgetId);
                break;
            case VideoWidgetProvider.OP_PLAYVIDEO:
                Log.e(TAG, "As Gallery send back INTENT_ACTION_PICK_VIDEO_BACK directly so igore RESULT_OK~~~");
                break;
            }
        }

        // Staying open while entries remain lets onResume, which runs after this callback, launch
        // the next one.
        if (closeActivity) {
            Log.i(TAG, " onActivityResult WidgetId " + VideoWidgetProvider.getWidgetId() + " -->finish()");
            finish();
        } else {
            Log.i(TAG, "ClearTaskOnLauch still op in Stack, ignore this time");
        }
    }

    private void sendBackToWidget(Uri uri, String action, int widgetID) {
        Intent pickback = new Intent(VideoWidgetProvider.INTENT_ACTION_PICK_VIDEO_BACK);
        pickback.setData(uri);
        pickback.putExtra(VideoWidgetProvider.EXTRA_DATA_WIDGETID, widgetID);
        // Stored before the broadcast so its receivers, and the next pick, already see the new uri
        // and bucket id through the provider's getters.
        long bucketId = getBucketIdFromUri(getContentResolver(), uri);
        VideoWidgetProvider.setUriAndBucketId(uri, bucketId);
        sendBroadcast(pickback);
        Log.v(TAG, " sendBroadcast Pick_back ");
    }

    private void handleIntentFromWidget() {
        int opType = VideoWidgetProvider.getCurOp();
        Log.i(TAG, "Begin handle Intent from video widget mCurrentOp: " + opType);
        switch (opType) {
        case VideoWidgetProvider.OP_PICKVIDEO:
            Intent pickvideo = new Intent(Intent.ACTION_PICK);
            pickvideo.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            long bucketId = VideoWidgetProvider.getBucketId();
            Log.i(TAG, " pick video with mBucketId " + bucketId);
            Log.i(TAG, " TaskId: " + getTaskId() + " handleActivity: " + this);
            // Zero means no bucket is known, so the picker opens unfiltered; otherwise the
            // external video uri gets a query parameter such as bucketId=123.
            if (bucketId != 0) {
                pickvideo.putExtra("EXTRA_URI",
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon()
                        .appendQueryParameter("bucketId", String.valueOf(bucketId)).build().toString());
            }
            pickvideo.setType("video/*");
            pickvideo.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, VideoWidgetProvider.getWidgetId());
            Log.i(TAG, "before startActivity");
            startActivityForResult(pickvideo, 1);
            break;

        case VideoWidgetProvider.OP_PLAYVIDEO:
            int pos = VideoWidgetProvider.getVideoWidgetPos();
            /* open the video with the seek position and widget id */
            Intent playVideo = new Intent(Intent.ACTION_VIEW, VideoWidgetProvider.getVideoUri());
            playVideo.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, VideoWidgetProvider.getWidgetId());
            playVideo.putExtra(VideoWidgetProvider.EXTRA_SEEK_TO, pos);
            playVideo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Log.i(TAG, " TaskId: " + getTaskId() + "  " + this);
            Log.i(TAG, " EXTRA_SEEK_TO pos " + pos + " --> send to gallery");
            startActivityForResult(playVideo, 1);
            break;
        case VideoWidgetProvider.INVALID:
        default:
        }
        Log.i(TAG, "End handle Intent from video widget");
        return;
    }

    public static long getBucketIdFromUri(ContentResolver cr, Uri uri) {
        if (uri.getScheme().equals("file")) {
            String filePath = "/";
            List<String> pathSegments = uri.getPathSegments();
            int segmentSize = pathSegments.size();
            for (int i = 0; i < segmentSize - 1; i++) {
                filePath += pathSegments.get(i);
                if (i != segmentSize - 2) {
                    filePath += "/";
                }
            }
            return filePath.toLowerCase(Locale.ENGLISH).hashCode();
        }

        long id;
        Cursor cursor = null;
        try {
            // A missing or non-numeric trailing id throws here and the catch returns 0; a query
            // with no matching row falls through to the final 0.
            id = ContentUris.parseId(uri);
            if (isVideoUri(uri)) {
                cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        new String[] {
                            "bucket_id"
                }, "_id=" + id, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getLong(0);
                }
            } else {
                cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[] {
                            "bucket_id"
                }, "_id=" + id, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getLong(0);
                }
            }
        } catch (Exception ex) {
            Log.i(TAG, " DataBase Exception got when parse uri");
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Matches by string prefix, so any uri outside the external video table is looked up in the
     * images table.
     */
    private static boolean isVideoUri(Uri uri) {
        return uri.toString().startsWith(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString());
    }
}
