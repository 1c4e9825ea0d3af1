/*
 * Records a whiteboard view to video. The photo layer and pen strokes are redrawn into an
 * off-screen bitmap sized to the video, and the pixels are copied into an int array that
 * getRecordByteBuffer returns once per build. Rebuilds start after a pen report with isWrite false
 * or after a photo change. They run on a one-thread executor that drops extra requests, and each
 * build waits out the rest of the frame interval. Time, progress and state callbacks from
 * RecordManager are passed on to the hosting Context, which must implement RecordBoardListener.
 * When encoding finishes, the file is deleted if the recording was cancelled; otherwise it can be
 * renamed in a dialog and is handed to the media scanner.
 */
package cn.renrador.record.widget;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.renrador.utils.FileUtils;
import cn.renrador.utils.StringUtils;
import cn.renrador.utils.log.DebugLog;
import cn.renrador.record.ResourceIds;
import cn.renrador.record.module.RecordManager;
import cn.renrador.model.symbol.RecordState;
import cn.renrador.views.widget.WhiteBoardView;

import java.io.File;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordBoardView extends WhiteBoardView implements RecordManager.RecordCallback {

    /**
     * Sent as the argument of listener.onRecordTime when the extra confirm button of the rename
     * dialog is pressed.
     */
    public static final int ACTION_CONFIRM_EXT = 1;

    /**
     * Request code used by startRecording when asking for storage and audio permissions, so the
     * host can match the result; saveSnapshot uses 16 instead.
     */
    public static final int RECORD_PERMISSION_REQUEST = 32;
    /**
     * Created in initViews and released and set to null in dispose; most public methods check it
     * for null and become no-ops after disposal.
     */
    private RecordManager recordManager;

    /**
     * Must be implemented by the Context the view is created with; initViews throws otherwise.
     */
    public interface RecordBoardListener {

        /**
         * Read once in initViews to set the recorder's maximum duration.
         */
        int getMaxDuration();

        /**
         * Within this class it is only called with ACTION_CONFIRM_EXT, not with elapsed seconds.
         */
        void onRecordTime(int sec);

        /**
         * Called here only for failure values, zero or below.
         */
        void onRecordProgress(int progress);

        /**
         * 状态变化
         *
         * @param state
         * @param info
         * @return true 表示已自行处理提示信息
         */
        boolean onRecordStateChanged(RecordState state, String info);


        /**
         * 录制时间变化
         *
         * @param date 已录制的时间
         * @return true 表示已自行显示时间
         */
        boolean onRecordDateChanged(Date date);

        /**
         * 文件保存完成回调
         *
         * @param name 文件名
         */
        void onFileSaved(String name);
    }

    /**
     * Set by cancelRecording and cleared by stopRecording, by a successful start and after the
     * finished file is deleted; it decides whether the output is deleted and which saving message
     * is shown.
     */
    private boolean cancelled;

    private RecordBoardListener listener;

    /**
     * The canvas draws into cacheBitmap, which has the video's size rather than the view's size.
     */
    private Canvas cacheCanvas;
    private Bitmap cacheBitmap;
    /**
     * Holds width times height ARGB ints; the same array is overwritten by each build.
     */
    private int[] cachePixels;
    /**
     * True from the end of a build until getRecordByteBuffer takes the pixels; while it is true,
     * buildViewCache does nothing.
     */
    private boolean cacheReady;

    /**
     * One thread, a queue of capacity one and DiscardPolicy: at most one build runs and one waits,
     * and any further request is silently dropped.
     */
    private ThreadPoolExecutor executor;

    private boolean showRenameDialog = true;
    private boolean showConfirmExt;

    // 加载录制编码所需的本地库
    static {
        // If any library fails to load, an UnsatisfiedLinkError is thrown during class
        // initialization and the view cannot be used.
        System.loadLibrary("avutil-55");
        System.loadLibrary("postproc-54");
        System.loadLibrary("swscale-4");
        System.loadLibrary("swresample-2");
        System.loadLibrary("avresample-3");
        System.loadLibrary("avfilter-6");
        System.loadLibrary("avcodec-57");
        System.loadLibrary("avformat-57");
        System.loadLibrary("RecordImageUtil");
    }

    public RecordBoardView(Context context) {
        super(context);
    }

    public RecordBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecordBoardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initViews() {
        // The parent's setup runs first, then the listener is bound before the manager, because
        // the manager's maximum duration comes from the listener.
        super.initViews();

        if (getContext() instanceof RecordBoardListener) {
            listener = (RecordBoardListener) getContext();

        } else {
            // The check is a plain instanceof on the Context, so a wrapping context that does not
            // itself implement the interface fails here.
            throw new RuntimeException(getContext().toString() + " must implement RecordBoardInterface");
        }

        recordManager = new RecordManager(this);

        recordManager.setMaxDuration(listener.getMaxDuration());

        // Built last so that builds can only be scheduled once the manager exists.
        executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(1),
                new ThreadPoolExecutor.DiscardPolicy());
    }


    @Override
    public boolean initPenDrawView() {
        boolean init = super.initPenDrawView();
        // A new canvas is made on every call and is never null, so the check below depends only on
        // the parent's result.
        cacheCanvas = new Canvas();

        if (init && cacheCanvas != null) {

            // The draw area size is passed before the video width and height are read for the
            // bitmap and the array; for example, a 1280 by 720 video gives 921,600 ints.
            recordManager.setDrawAreaSize(getDrawAreaWidth(), getDrawAreaHeight());

            cacheBitmap = Bitmap.createBitmap(recordManager.getVideoWidth(), recordManager.getVideoHeight(), Bitmap.Config.ARGB_8888);
            cacheCanvas.setBitmap(cacheBitmap);
            // The filter adds anti-aliasing and bitmap filtering to every draw on this canvas,
            // which smooths the scaled-down content.
            cacheCanvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                    Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            cachePixels = new int[(recordManager.getVideoWidth() * recordManager.getVideoHeight())];

        }

        return init;
    }

    @Override
    public void reportPenRouteStatus(boolean isWrite, float x, float y) {
        super.reportPenRouteStatus(isWrite, x, y);

        // Only reports with isWrite false schedule a rebuild, so pen moves while writing do not
        // each trigger a frame.
        if (!isWrite) {
            scheduleCacheBuild();
        }
    }

    @Override
    public void reportPhotoChange() {
        super.reportPhotoChange();

        // Every photo change asks for a rebuild.
        scheduleCacheBuild();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable parcelable = super.onSaveInstanceState();
        // The extra fields of RecordSavedState are never filled here, so they are written as 0,
        // null and 0.
        RecordSavedState record = new RecordSavedState(parcelable);
        return record;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state came from onSaveInstanceState above; any other Parcelable
        // throws ClassCastException.
        RecordSavedState record = (RecordSavedState) state;
        super.onRestoreInstanceState(record.getSuperState());
    }

    /**
     * 释放资源
     */
    @Override
    public void dispose() {
        super.dispose();

        // BuildCacheTask reads recordManager into a local and stops if it is null, so a build
        // still running after this point does not touch the released manager.
        if (recordManager != null) {
            recordManager.release();
            recordManager = null;
        }

        if (executor != null) {
            // After shutdown the executor's DiscardPolicy drops new tasks instead of throwing.
            executor.shutdown();
        }
    }


    /**
     * 保存截图
     *
     * @return File path
     */
    @Override
    public String saveSnapshot() {
        String path = null;

        // While recording, the snapshot is the video-sized cache from the last build, not a fresh
        // render of the board.
        if (getIsRecording() && cacheBitmap != null) {
            // Without the storage permission the method requests it with code 16 and returns null;
            // the caller has to try again after the grant.
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // The toast appears only when the system says a rationale should be shown; the
                // request is made either way.
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) getContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(getContext(), ResourceIds.StringIds.renrador_permission_request, Toast.LENGTH_SHORT).show();
                }
                ActivityCompat.requestPermissions((Activity) getContext(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        16);
            } else {
                // The default directory gets a trailing slash added because the path is joined by
                // plain string concatenation.
                String snapshotDir = mSaveSnapshotDir != null ? mSaveSnapshotDir : (FileUtils.getDefaultDir() + "/");

                path = snapshotDir + FileUtils.createFileName() + ".jpg";
                // A failed write turns the result back into null.
                if (!FileUtils.saveBitmap(cacheBitmap, path)) {
                    path = null;
                }
            }

        } else {
            path = super.saveSnapshot();
        }
        return path;
    }


    /**
     * 获取缓存的像素数据，未更新时返回null
     */
    @Override
    public int[] getRecordByteBuffer() {
        int[] pixels = null;
        // The shared array itself is returned, not a copy, and clearing the flag lets the next
        // build write into it; between builds the method returns null.
        if (cacheReady) {
            cacheReady = false;
            pixels = cachePixels;
        }
        return pixels;
    }


    @Override
    public void onRecordTime(int sec) {
        if (mTimeShowDate != null) {
            // Seconds become milliseconds since epoch start, so 75 gives 75000, shown as 01:15 by
            // a time format.
            mTimeShowDate.setTime(sec * 1000);
        }

        // The view only shows the time itself when there is no listener or the listener returns
        // false.
        if (listener == null || !listener.onRecordDateChanged(mTimeShowDate)) {
            setTopRecordTime();
        }

    }


    /**
     * Builds one frame and then sleeps for the rest of the frame interval; because the executor
     * has one thread, this caps the build rate. For example, with a 40 ms interval and a 15 ms
     * build it sleeps 25 ms; a remaining gap of 10 ms or less skips the sleep.
     */
    class BuildCacheTask implements Runnable {
        @Override
        public void run() {
            DebugLog.debug("BuildViewCache start");
            long start = System.currentTimeMillis();
            buildViewCache();
            DebugLog.debug("BuildViewCache end");
            long offset = (System.currentTimeMillis() - start);
            // A local copy is used because dispose can set the field to null from the UI thread.
            RecordManager manager = recordManager;
            if (manager == null) {
                return;
            }
            offset = manager.getFrameInterval() - offset;
            if (offset > 10) {
                try {
                    Thread.sleep(offset);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            DebugLog.debug("BuildViewCache exit gap:" + offset);
        }
    }

    /**
     * 建立Cache
     */
    private void buildViewCache() {
        // A frame that has not been taken yet is not overwritten.
        if (!cacheReady) {
            // Content is scaled from view width to video width, so 1280 over 1920 gives about
            // 0.667; height uses the same factor.
            float scale = (float) cacheCanvas.getWidth() / (float) getDrawAreaWidth();

            // A background color of 0 means none was set, so the note background resource is used.
            if (boardBgColor == 0) {
                cacheCanvas.drawColor(ContextCompat.getColor(getContext(), ResourceIds.DrawableIds.renrador_bg_note));
            } else {
                cacheCanvas.drawColor(boardBgColor);
            }

            // The photo layer is drawn first and the pen layer on top of it.
            mPhotoFrame.onRecordDraw(cacheCanvas, scale);
            DebugLog.debug("BuildViewCache photo over");
            mPenDrawView.onRecordDraw(cacheCanvas, scale);
            DebugLog.debug("BuildViewCache pen over");
            DebugLog.debug("BuildViewCache info over");
            // Copies the whole bitmap with a row stride equal to its width, filling cachePixels
            // exactly.
            cacheBitmap.getPixels(cachePixels, 0, cacheBitmap.getWidth(), 0, 0, cacheBitmap.getWidth(), cacheBitmap.getHeight());
            DebugLog.debug("BuildViewCache getPixels over");
            // Set only after the pixels are copied, so a reader never gets a half-filled frame.
            cacheReady = true;
        }
    }


    private void scheduleCacheBuild() {
        // Builds are scheduled only while recording and when the manager reports that it wants a
        // frame.
        if (recordManager.isRecording() && recordManager.needsFrame()) {
            executor.execute(new BuildCacheTask());
        }
    }

    @Override
    public void onStateChanged(RecordState state) {
        // RESISTANCE is the only state handled: recording is paused and the listener gets the
        // resistance message.
        if (state == RecordState.RESISTANCE) {
            setPaused(true);
            if (listener != null) {
                listener.onRecordStateChanged(state, getContext().getString(ResourceIds.StringIds.renrador_record_resistance));
            }
        }
    }

    @Override
    public void onRecordProgress(int progress) {
        // 大于100表示文件已生成，小于等于0表示出错
        if (progress > 100) {
            // Values from 1 to 100 are encoding progress and are shown only after recording has
            // stopped; 100 means saving, and lower values are a coding percentage.
            setTopInfoVisibility(GONE);

            String name = recordManager.getFileName();

            // A cancelled recording's file is deleted, yet COMPLETE is still reported with its
            // name below.
            if (cancelled) {
                cancelled = false;
                String folder = recordManager.getSaveVideoDir();
                File file = new File(folder, name);
                if (file.exists()) file.delete();

            } else {
                if (showRenameDialog) {
                    String tag = recordManager.getFileSuffix();

                    View contentView = LayoutInflater.from(getContext()).inflate(ResourceIds.LayoutIds.renrador_alert_rename, null);
                    final EditText editText = (EditText) contentView.findViewById(ResourceIds.ViewIds.editText);
                    final TextView msgText = (TextView) contentView.findViewById(ResourceIds.ViewIds.msgText);
                    final TextView suffixText = (TextView) contentView.findViewById(ResourceIds.ViewIds.suffixText);
                    // replace removes every occurrence of the suffix, so "rec_01.mp4" with ".mp4"
                    // shows "rec_01" and the suffix is shown separately.
                    editText.setText(name.replace(tag, ""));
                    suffixText.setText(tag);
                    editText.selectAll();

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(ResourceIds.StringIds.renrador_record_complete);
                    builder.setView(contentView);
                    builder.setPositiveButton(ResourceIds.StringIds.renrador_but_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            msgText.setText("");
                            renameRecordFile(editText, name, tag);
                            dialog.dismiss();
                        }
                    });
                    if (showConfirmExt) {
                        builder.setNegativeButton(ResourceIds.StringIds.renrador_but_confirm_ext, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                msgText.setText("");
                                renameRecordFile(editText, name, tag);
                                dialog.dismiss();

                                if (listener != null) {
                                    listener.onRecordTime(ACTION_CONFIRM_EXT);
                                }
                            }
                        });
                    }
                    // The dialog cannot be dismissed with back, so the file is only reported once
                    // a button is pressed.
                    builder.setCancelable(false);
                    builder.show();
                } else {
                    // Without the dialog the name is reported right away, and the return skips the
                    // COMPLETE state.
                    listener.onFileSaved(name);
                    return;
                }
            }

            if (listener != null) {
                // With the dialog, COMPLETE is sent as soon as it is shown, before the user
                // confirms a name.
                listener.onRecordStateChanged(RecordState.COMPLETE, name);
            }

        } else if (progress <= 0) {
            // On failure recording is stopped, which also clears cancelled, and the raw value is
            // forwarded.
            setTopInfoVisibility(GONE);
            stopRecording();

            if (listener != null) {
                listener.onRecordProgress(progress);
            }
        } else {
            if (!recordManager.isRecording()) {
                RecordState state;
                String msg;
                if (progress == 100) {
                    state = RecordState.SAVING;
                    if (cancelled) {
                        msg = getContext().getString(ResourceIds.StringIds.renrador_cancelling);
                    } else {
                        msg = getContext().getString(ResourceIds.StringIds.renrador_record_saving);
                    }
                } else {
                    state = RecordState.CODING;
                    msg = getContext().getString(ResourceIds.StringIds.renrador_record_coding, progress);
                }
                if (listener == null || !listener.onRecordStateChanged(state, msg)) {
                    setTopInfo(msg);
                }
            }
        }
    }

    /**
     * An empty input keeps the generated name. The suffix is added unless the input already
     * contains ".mp4" anywhere, so "lesson" becomes "lesson.mp4". If the rename fails, the old
     * file and name are used. The resulting file is scanned and its name passed to onFileSaved.
     */
    private void renameRecordFile(final EditText editText, String name, String tag) {
        String input = editText.getText().toString();
        if (StringUtils.isEmpty(input)) {
            input = name;
        }

        if (!input.contains(".mp4")) {
            input = input + tag;
        }

        File oldFile;
        File newFile;

        String folder = recordManager.getSaveVideoDir();
        newFile = new File(folder, input);
        oldFile = new File(folder, name);
        if (!oldFile.renameTo(newFile)) {
            newFile = oldFile;
            input = name;
        }

        // The scanner object keeps itself alive through its connection; no reference is stored
        // here.
        new MediaScanner(getContext(), newFile);

        listener.onFileSaved(input);
    }

    public void setShowRecordDialog(boolean showRenameDialog) {
        this.showRenameDialog = showRenameDialog;
    }

    public void setSaveVideoDir(String path) {
        recordManager.setSaveVideoDir(path);
    }

    public void setShowConfirmExtBut(boolean showConfirmExt) {
        this.showConfirmExt = showConfirmExt;
    }

    /**
     * On API 23 and above, a missing storage or audio permission triggers a request with
     * RECORD_PERMISSION_REQUEST and returns RESISTANCE without starting; the caller must call
     * again after the grant.
     */
    public RecordState startRecording() {
        RecordState state;
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) getContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        || ActivityCompat.shouldShowRequestPermissionRationale((Activity) getContext(),
                        Manifest.permission.RECORD_AUDIO)) {
                    Toast.makeText(getContext(), ResourceIds.StringIds.renrador_permission_request, Toast.LENGTH_SHORT).show();
                }
                ActivityCompat.requestPermissions((Activity) getContext(),
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.RECORD_AUDIO},
                        RECORD_PERMISSION_REQUEST);
                state = RecordState.RESISTANCE;
                listener.onRecordStateChanged(state, null);
                return state;
            }
        }

        if (recordManager != null) {
            // The first frame is built before starting, so pixels are ready for the first read.
            buildViewCache();
            int ret = recordManager.start();
            String msg = null;
            state = RecordState.START;
            // Only a return value of 1 counts as a successful start; any other value reports ERROR
            // with a message.
            if (ret != 1) {
                state = RecordState.ERROR;
                msg = getContext().getString(ResourceIds.StringIds.renrador_record_start_error);
            } else {
                cancelled = false;
            }
            listener.onRecordStateChanged(state, msg);
        } else {
            // After disposal, ERROR is returned without notifying the listener.
            state = RecordState.ERROR;
        }
        return state;
    }


    /**
     * Notifies PAUSE or CONTINUE; returns false only after disposal.
     */
    public boolean setPaused(boolean paused) {
        boolean ret;
        if (recordManager != null) {
            recordManager.setPaused(paused);
            listener.onRecordStateChanged(paused ? RecordState.PAUSE : RecordState.CONTINUE, null);
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * 结束录制
     */
    public boolean stopRecording() {
        boolean ret = false;
        // Clearing the flag means the finished file is kept and offered for renaming.
        cancelled = false;
        if (recordManager != null) {
            recordManager.stop();
            listener.onRecordStateChanged(RecordState.END, null);
            ret = true;
        }
        return ret;
    }

    /**
     * 取消录制
     */
    public boolean cancelRecording() {
        boolean ret;
        if (recordManager != null) {
            // Set before stop so the completion callback deletes the output and the saving message
            // reads as cancelling.
            cancelled = true;
            recordManager.stop();
            listener.onRecordStateChanged(RecordState.CANCEL, null);
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * 是否正在录制
     */
    public boolean getIsRecording() {
        // Both status queries return false once the view has been disposed.
        return recordManager != null ? recordManager.isRecording() : false;
    }


    public boolean getIsStopped() {
        return recordManager != null ? recordManager.isStopped() : false;
    }


    /**
     * Writes status, file name and duration after the parent state; the constructor taking a
     * Parcel must read them in the same order.
     */
    static class RecordSavedState extends BaseSavedState {
        byte status;
        String fileName;
        int duration;

        RecordSavedState(Parcelable parcelable) {
            super(parcelable);
        }

        RecordSavedState(Parcel in) {
            super(in);

            status = in.readByte();
            fileName = in.readString();
            duration = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeByte(status);
            out.writeString(fileName);
            out.writeInt(duration);
        }

        public byte getStatus() {
            return status;
        }

        public String getFileName() {
            return fileName;
        }

        public int getDuration() {
            return duration;
        }

        public void setStatus(byte status) {
            this.status = status;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public static final Parcelable.Creator<RecordSavedState> CREATOR
                = new Parcelable.Creator<RecordSavedState>() {
            @Override
            public RecordSavedState createFromParcel(Parcel in) {
                return new RecordSavedState(in);
            }

            @Override
            public RecordSavedState[] newArray(int size) {
                return new RecordSavedState[size];
            }
        };
    }


    /**
     * Connects in the constructor, scans the file once connected and disconnects when the scan
     * completes.
     */
    public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

        private MediaScannerConnection mediaScanner;

        private File file;

        public MediaScanner(Context context, File file) {
            this.file = file;
            mediaScanner = new MediaScannerConnection(context, this);
            mediaScanner.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            mediaScanner.scanFile(file.getAbsolutePath(), null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            mediaScanner.disconnect();
            Log.i("TAG", "Finished scanning " + path);
        }
    }

}
