/*
 * Home-screen widget provider that keeps all video widget state in static fields shared with
 * GalleryHandleActivity: one tracked widget id, the last picked uri and bucket id, a seek position
 * and a TaskStack of pending operations. A pick broadcast records OP_PICKVIDEO, queues it and
 * starts the activity, which removes the entry when the picker returns. A fullscreen broadcast
 * marks OP_PLAYVIDEO and opens the viewer directly without queueing. onEnabled and onDisabled
 * switch TV-out video mode, and onDisabled also forgets the tracked widget.
 */
package com.mediatek.appwidget.video;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.mediatek.tvout.TvOutVw;

public class VideoWidgetProvider extends AppWidgetProvider {

    /**
     * Shared with GalleryHandleActivity: this class appends pick requests, the activity removes
     * them as results arrive.
     */
    static TaskStack mTaskStack = new TaskStack();
    protected static final String EXTRA_DATA_OPERATION = "OP_TYPE";
    protected static final String EXTRA_DATA_WIDGETID = "VideoWidgetId";
    protected static final String TAG = "VideoWidgetProvider";
    protected static final boolean LOG = true;
    /**
     * 0 means no widget is tracked; onUpdate adopts the first non-zero id and clear resets it.
     */
    private static int mVideoWidgetId = 0;
    /**
     * 0 also means no bucket is known, which makes the picker open unfiltered.
     */
    private static long mBucketId = 0;

    protected static final int INVALID = 0;
    protected static final int OP_PICKVIDEO = 1;
    protected static final int OP_PLAYVIDEO = 2;

    /**
     * Capacity of TaskStack; while it is full, pick and fullscreen broadcasts are ignored.
     */
    private static final int MAX_OPNUM = 2;
    private static Uri mUri = null;
    /**
     * Seek position from the last fullscreen request, passed on again when the activity plays
     * OP_PLAYVIDEO.
     */
    private static int mVideoPos = 0;

    public static final String EXTRA_SEEK_TO = "SeekTo";
    public static final String INTENT_ACTION_SNAPBACK = "com.mediatek.action.SNAPBACK";
    public static final String INTENT_ACTION_FORWIDGET = "com.mediatek.action.UPDATE";
    public static final String INTENT_ACTION_FULLSCREEN = "com.mediatek.action.fullscreen";
    public static final String INTENT_ACTION_FULLSCREEN_BACK = "com.mediatek.action.fullscreen_back";
    public static final String INTENT_ACTION_PICK_VIDEO = "com.mediatek.action.pick";
    public static final String INTENT_ACTION_PICK_VIDEO_BACK = "com.mediatek.action.pick_back";
    public static final String INTENT_ACTION_DRAGED = "com.mediatek.action.DRAGED";
    public static final String INTENT_ACTION_DRAGOFF = "com.mediatek.action.DRAGOFF";
    public static final String INTENT_ACTION_SNAPOFF = "com.mediatek.action.SNAPOFF";

    private static AppWidgetManager mWidgetManager;
    private static RemoteViews views;
    private static TvOutVw mTvOut = new TvOutVw();

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Runs when the first instance is added; onDisabled passes false when the last one is
        // removed.
        mTvOut.disableVideoMode(true);
        Log.i(TAG, "onEnable");
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        mTvOut.disableVideoMode(false);
        // Resets widget id, uri and bucket id; the seek position and task stack keep their values.
        clear();
        Log.i(TAG, "onDisabled");
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;
        int i;
        Log.i(TAG, "onUpdate --> appWidgetIds.length =" + N);
        // Only one widget is tracked. Example: with none tracked, ids {0, 7, 9} adopt 7, and later
        // updates forward only {7} to super whatever ids arrive; if every id is 0 the update is
        // dropped.
        if (mVideoWidgetId == 0) {
            for (i = 0; i < N; i++) {
                if (appWidgetIds[i] != 0) {
                    mVideoWidgetId = appWidgetIds[i];
                    break;
                }
            }
            if (i == N) {
                Log.i(TAG, "no valid video widget now");
                return;
            }
        }
        int[] ids = {mVideoWidgetId};
        super.onUpdate(context, appWidgetManager, ids);
        Log.i(TAG, "VideoWidgetProvider onUpdate.. mVideoWidgetId:" + mVideoWidgetId);
    }

    private void setup(Context context) {
        // Rebuilt on each broadcast, so views always starts from the bare layout.
        mWidgetManager = AppWidgetManager.getInstance(context);
        views = new RemoteViews(context.getPackageName(), R.layout.video_widget_mainframe);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // super dispatches the standard widget broadcasts to onUpdate, onEnabled and the others
        // before the custom actions are checked.
        super.onReceive(context, intent);
        setup(context);

        int wgtId = intent.getIntExtra(EXTRA_DATA_WIDGETID, AppWidgetManager.INVALID_APPWIDGET_ID);
        Log.i(TAG, "VideoWidgetProvider onReceive intent=" + intent.getAction());
        Log.i(TAG, "onReceive appWidgetId: " + wgtId);
        String action = intent.getAction();
        if (INTENT_ACTION_FORWIDGET.equals(action)) {
            Uri aUri = intent.getData(); // not used now
        } else if (INTENT_ACTION_PICK_VIDEO.equals(action)) {
            // The current op must be set before queueing, because setAndGetOperating stores
            // mCurrentOp in the new slot; NEW_TASK is needed to start an activity from a
            // receiver's context.
            if (mTaskStack.mOperatingTaskNum != MAX_OPNUM) {
                Log.i(TAG, "INTENT_ACTION_PICK_VIDEO --> mVideoWidgetId: " + mVideoWidgetId);
                mTaskStack.mCurrentOp = OP_PICKVIDEO;
                mTaskStack.setAndGetOperating(1);
                Intent i2 = new Intent(context, GalleryHandleActivity.class);
                i2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mVideoWidgetId);
                i2.putExtra(EXTRA_DATA_OPERATION, OP_PICKVIDEO);
                i2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i2);
            }
        } else if (INTENT_ACTION_FULLSCREEN.equals(action)) {
            // Nothing is queued here, so fullscreen takes no stack slot; a missing uri starts
            // nothing yet still leaves the current op as OP_PLAYVIDEO.
            if (mTaskStack.mOperatingTaskNum != MAX_OPNUM) {
                mTaskStack.mCurrentOp = OP_PLAYVIDEO;
                Uri uri = intent.getData();
                if (uri != null) {
                    mVideoPos = intent.getIntExtra(EXTRA_SEEK_TO, 0);
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mVideoWidgetId);
                    i.putExtra(EXTRA_SEEK_TO, mVideoPos);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    context.startActivity(i);
                    Log.i(TAG, "FullScreen: uri " + uri.toString() + " mVideoPos: " + mVideoPos);
                }
            }
        } else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) { 
            // The target id is read from EXTRA_DATA_WIDGETID, so update broadcasts without that
            // extra change nothing here.
            if (wgtId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                mWidgetManager.updateAppWidget(wgtId, views);                
                Log.i(TAG, "updateAppWidget appWidgetId = " + wgtId);
            } 
        } else {
            Log.i(TAG, "Untreated broadcast: " + action);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    protected static void setUriAndBucketId(Uri uri, long bucketid) {
        mUri = uri;
        mBucketId = bucketid;
    }

    protected void clear() {
        mVideoWidgetId = 0;
        mUri = null;
        mBucketId = 0;
    }

    protected static int getWidgetId() {
        return mVideoWidgetId;
    }

    protected static int getVideoWidgetPos() {
        return mVideoPos;
    }

    protected static Uri getVideoUri() {
        return mUri;
    }

    protected static int getCurOp() {
        return mTaskStack.mCurrentOp;
    }

    /**
     * Rebuilds a one-entry stack after the activity is recreated; the second slot is left as it
     * was.
     */
    protected static void restoreOpState(int op) {
        mTaskStack.mCurrentOp = op;
        mTaskStack.mOperatingTaskNum = 1;
        mTaskStack.mOpStack[0] = op;
    }

    protected static long getBucketId() {
        return mBucketId;
    }

    /**
     * Fixed array of pending operations in arrival order: new entries go at the end, and removal
     * takes index 0 and shifts the rest left.
     */
    static class TaskStack {
        private int[] mOpStack = new int[MAX_OPNUM];
        private int mOperatingTaskNum; // the task num of operations now
        private int mCurrentOp; // the task op type to be treated

        /**
         * A positive mop appends mCurrentOp; a non-positive one removes the front entry and makes
         * it current. Returns the new count, or MAX_OPNUM + 1 (3) unchanged when full. Example:
         * [PICK, PICK] with mop -1 sets mCurrentOp to PICK, leaves [PICK, INVALID] and returns 1.
         */
        protected synchronized int setAndGetOperating(int mop) {
            if (mop <= 0) {
                // INVALID is 0, so this reads the front slot; with nothing queued it yields
                // INVALID, because removing the last entry clears slot 0.
                mCurrentOp = mOpStack[INVALID];
                Log.i(TAG, "Caution! mCurrentOp set to " + mOpStack[INVALID]);
                for (int i = 0; i < mOperatingTaskNum; i++) {
                    if (i == mOperatingTaskNum - 1) {
                        mOpStack[i] = INVALID;
                        break;
                    } else {
                        mOpStack[i] = mOpStack[i + 1];
                    }
                }
            } else {
                if (mOperatingTaskNum == MAX_OPNUM) {
                    return MAX_OPNUM + 1;
                } else {
                    mOpStack[mOperatingTaskNum] = mCurrentOp;
                }
            }
            mOperatingTaskNum += mop;
            // Removing from an empty stack would reach -1; the count is held at 0.
            if (mOperatingTaskNum < 0) {
                mOperatingTaskNum = INVALID;
            }
            Log.i(TAG, "mOperating num: " + mOperatingTaskNum);
            for (int j = 0; j < mOperatingTaskNum; j++) {
                Log.i(TAG, " mOpStack[" + j + "] = " + mOpStack[j]);
            }
            return mOperatingTaskNum;
        }

        /* if there is operating task */
        protected int getOperationStackNum() {
            // Besides reporting the count, refreshes mCurrentOp from the front entry, so onResume
            // in the activity sees the oldest pending operation.
            if (mOperatingTaskNum > 0) {
                mCurrentOp = mOpStack[INVALID];
                Log.i(TAG, "Caution!! mCurrentOp set to " + mOpStack[INVALID]);
            }
            return mOperatingTaskNum;
        }
    }
}
