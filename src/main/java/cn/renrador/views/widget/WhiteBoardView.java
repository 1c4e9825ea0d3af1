/*
 * The constructor checks the host context and stacks the photo layer and the hidden info line.
 * initDrawArea, retried from onSizeChanged until the view has a size, then inserts the pen layer
 * between them and sizes it. setDaoSession comes before the first beginBlock, which makes the
 * TrailsManageModule with that session and opens a page. Page changes read the stored trails on
 * the calling thread and rebuild both layers on the main thread in showTrails. Pen samples reach
 * storage through devicePointToTrails and saveTrailsEntity; dispose turns most later calls into
 * no-ops.
 */
package cn.renrador.views.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.renrador.model.DevicePoint;
import cn.renrador.model.db.DaoSession;
import cn.renrador.model.entity.note.PhotoEntity;
import cn.renrador.model.entity.note.PointEntity;
import cn.renrador.model.entity.note.TrailsEntity;
import cn.renrador.model.symbol.DeviceType;
import cn.renrador.utils.FileUtils;
import cn.renrador.views.module.TrailsManageModule;
import cn.renrador.views.utils.FrameSizeUtil;
import cn.renrador.views.view.IWhiteBoardView;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The writing board: photos (PhotosView) under the pen layer (PenDrawView), a top info line, and
 * the note's pages kept by TrailsManageModule. The hosting context implements
 * WhiteBoardInterface. Inserted photos are copied to the data folder as
 * &lt;dataDir&gt;/&lt;noteKey&gt;/&lt;photoKey&gt;.jpg; their placement is stored as fractions of the area.
 */
public class WhiteBoardView extends RelativeLayout implements IWhiteBoardView {

    /**
     * Of these, this class itself sends only BOARD_AREA_COMPLETE, from initDrawArea.
     */
    public enum BoardEvent {
        BOARD_AREA_COMPLETE, ERROR_DEVICE_TYPE, WRITE_BAN
    }

    /**
     * initViews casts the hosting context to this; its values are read again at each use, such as
     * the device type on each initPenDrawView and the note key on each photo path.
     */
    public interface WhiteBoardInterface {
        DeviceType getDeviceType();

        float getPenWeight();

        int getPenColor();

        /** 0 writes with the pen; a positive value is the eraser width. */
        float getIsRubber();

        boolean getIsPressure();

        boolean getIsHorizontal();

        long getCurrUserId();

        String getNoteKey();

        String getNewNoteName();

        boolean onEvent(BoardEvent event, Object data);

        boolean onMessage(String msg, Object data);

        void onPageInfoUpdated(String note);
    }

    /**
     * Bottom layer (child 0); its photos are thrown away and rebuilt each time a page is shown.
     */
    protected PhotosView mPhotoFrame;
    /**
     * Null until the area first has a size, which is why most methods check it.
     */
    protected PenDrawView mPenDrawView;
    /**
     * 0 means unset, and saveSnapshot then paints white.
     */
    protected int boardBgColor;
    protected String mSaveSnapshotDir;
    /**
     * Used as a duration: getTime() is the recorded time in milliseconds, 0 at the start.
     */
    protected Date mTimeShowDate = new Date(0);
    private WhiteBoardInterface mInterface;
    private DaoSession mDaoSession;
    private TrailsManageModule mTrailsManage;
    private final FrameSizeUtil mFrameSize = new FrameSizeUtil();
    private TextView mTopInfo;
    /**
     * The photo that rotate, edit and delete act on; set only by insertPhoto with isEdit and
     * cleared whenever a page is shown.
     */
    private PhotoView mEditPhoto;
    /**
     * Key of the shown page; null before beginBlock and after delCurrBlock empties the note, which
     * keeps isWrite false.
     */
    private String mCurrBlock;
    private String mDataSaveDir;
    /**
     * mAreaPending marks an initDrawArea call made before layout; mDisposed, once set by dispose,
     * is never cleared.
     */
    private boolean isTouchWrite = true, isTouchSmooth, isPhotoEdit, mAreaPending, mDisposed;
    /**
     * Size the pen bitmap was last made for, 0 until then, which blocks insertPhoto and
     * saveSnapshot; stored photo fractions are multiplied by it. mPenIcon 0 means no icon.
     */
    private int mAreaWidth, mAreaHeight, mPenIcon;

    public WhiteBoardView(Context context) {
        this(context, null);
    }

    public WhiteBoardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WhiteBoardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    protected void initViews() {
        // Thrown from the constructor, so the view cannot be inflated in a context lacking the
        // interface.
        if (!(getContext() instanceof WhiteBoardInterface)) {
            throw new RuntimeException(getContext() + " must implement WhiteBoardInterface");
        }
        mInterface = (WhiteBoardInterface) getContext();
        mPhotoFrame = new PhotosView(getContext());
        addView(mPhotoFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mTopInfo = new TextView(getContext());
        // Hidden until setTopInfo shows text.
        mTopInfo.setVisibility(GONE);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_HORIZONTAL);
        addView(mTopInfo, lp);
    }

    /** Sizes the pen layer to this view and reports BOARD_AREA_COMPLETE; waits for the layout if not sized yet. */
    public void initDrawArea() {
        // Before the first layout the size is 0, so the call is remembered and repeated from
        // onSizeChanged.
        if (getWidth() > 0 && getHeight() > 0) {
            mAreaPending = false;
            // The event is sent only when the pen bitmap was made.
            if (initPenDrawView()) mInterface.onEvent(BoardEvent.BOARD_AREA_COMPLETE, null);
        } else {
            mAreaPending = true;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The retry is posted to run later on the main thread; initDrawArea clears mAreaPending
        // itself.
        if (mAreaPending && w > 0 && h > 0) post(this::initDrawArea);
    }

    public boolean initPenDrawView() {
        // After dispose this reports failure, so no BOARD_AREA_COMPLETE follows.
        if (mDisposed) return false;
        int w = getWidth(), h = getHeight();
        mFrameSize.set(w, h, mInterface.getDeviceType(), mInterface.getIsHorizontal());
        if (mPenDrawView == null) {
            mPenDrawView = new PenDrawView(getContext(), this, mInterface);
            // Index 1 puts the pen layer above the photo layer (index 0) and below the info line
            // added in initViews.
            addView(mPenDrawView, 1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // Applies an icon set before the area was ready.
            if (mPenIcon != 0) mPenDrawView.setPenIcon(mPenIcon);
        } else if (w != mAreaWidth || h != mAreaHeight) {
            // Only a real size change, such as 1080x1920 to 1920x1080, disposes the old pen
            // content before initBitmap builds it anew.
            mPenDrawView.dispose();
        }
        mAreaWidth = w;
        mAreaHeight = h;
        return mPenDrawView.initBitmap(w, h);
    }

    public int getDrawAreaWidth() {
        return mAreaWidth;
    }

    public int getDrawAreaHeight() {
        return mAreaHeight;
    }

    public void setDaoSession(DaoSession daoSession) {
        mDaoSession = daoSession;
    }

    /** Opens the note of getNoteKey() (created when new) and shows its current or first page. */
    public void beginBlock() {
        // The module is made once with the session set at that moment; a later setDaoSession does
        // not reach it.
        if (mTrailsManage == null) mTrailsManage = new TrailsManageModule(getContext(), mDaoSession);
        // A new note is set up only while no note is loaded, with the creation time in Unix
        // seconds cast to int.
        if (mTrailsManage.getNoteEntity() == null) {
            mTrailsManage.setTitle(mInterface.getNewNoteName()).setUserId(mInterface.getCurrUserId())
                    .setDeviceType(mInterface.getDeviceType()).setIsHorizontal(mInterface.getIsHorizontal())
                    .setCreateTime((int) (System.currentTimeMillis() / 1000)).setup(mInterface.getNoteKey()).initBlock();
        }
        // A remembered page that getBlockIndex still finds (index 0 or more) is reopened;
        // otherwise the start page is shown.
        toBlock(mTrailsManage.getBlockIndex(mCurrBlock) >= 0 ? mCurrBlock : mTrailsManage.getStartBlock());
    }

    public int getBlockCount() {
        return mTrailsManage != null ? mTrailsManage.getBlockCount() : 0;
    }

    @Override
    public List<String> getBlockList() {
        List<String> list = mTrailsManage != null ? mTrailsManage.getBlockList() : null;
        // Never null: no module or a null list gives an empty list.
        return list != null ? list : Collections.<String>emptyList();
    }

    @Override
    public String getTrailBlock() {
        return mCurrBlock;
    }

    public void toBlock(int index) {
        // A null key from getBlockForIndex is ignored by toBlock(String).
        if (mTrailsManage != null) toBlock(mTrailsManage.getBlockForIndex(index));
    }

    /** Shows a page; safe to call off the main thread (the drawing is posted). */
    public void toBlock(String key) {
        if (mTrailsManage == null || key == null) return;
        mCurrBlock = key;
        // mCurrBlock and the trails are taken on the calling thread, so later calls see the new
        // page at once; only the redraw waits for the main thread.
        final List<TrailsEntity> trails = mTrailsManage.getTrails(key);
        runOnUi(() -> showTrails(trails));
    }

    public void frontBlock() {
        String key = mTrailsManage != null ? mTrailsManage.getFrontBlock(mCurrBlock) : null;
        if (key != null) toBlock(key);
    }

    /** Goes to the next page, adding one after the last. */
    public void nextBlock() {
        if (mTrailsManage == null || mCurrBlock == null) return;
        String key = mTrailsManage.getNextBlock(mCurrBlock);
        // With no following page a new one is appended after the current one and shown.
        toBlock(key != null ? key : mTrailsManage.appendBlock(mCurrBlock));
    }

    public void delCurrBlock() {
        if (mTrailsManage == null || mCurrBlock == null) return;
        // The neighbour is chosen before deleting, next first, then previous; with neither the
        // board is shown empty with no current page.
        String key = mTrailsManage.getNextBlock(mCurrBlock);
        if (key == null) key = mTrailsManage.getFrontBlock(mCurrBlock);
        mTrailsManage.delBlock(mCurrBlock);
        mCurrBlock = null;
        if (key != null) toBlock(key);
        else runOnUi(() -> showTrails(Collections.<TrailsEntity>emptyList()));
    }

    /** Clears the page: strokes and photos. */
    public void cleanScreen() {
        // Command 10 is stored for the page, then showTrails with an empty list clears strokes and
        // photos on screen.
        if (mTrailsManage != null && mCurrBlock != null) mTrailsManage.exeCommand(mCurrBlock, 10);
        runOnUi(() -> showTrails(Collections.<TrailsEntity>emptyList()));
    }

    /** Clears the page's strokes and keeps its photos. */
    public void cleanTrail() {
        // Command 13 is stored and sent only to the pen layer, so the photo views stay.
        if (mTrailsManage != null && mCurrBlock != null) mTrailsManage.exeCommand(mCurrBlock, 13);
        runOnUi(() -> {
            if (!mDisposed && mPenDrawView != null) {
                mPenDrawView.command(13);
                reportPhotoChange();
            }
        });
    }

    private void showTrails(List<TrailsEntity> trails) {
        // Posted redraws that arrive after dispose or before the pen layer exists do nothing.
        if (mDisposed || mPenDrawView == null) return;
        // Edit state, photo views and strokes are all cleared before the stored trails are
        // replayed.
        mEditPhoto = null;
        isPhotoEdit = false;
        mPhotoFrame.disposePhotos();
        mPenDrawView.command(13);
        mPenDrawView.drawCanvasAndClearTmp();
        for (TrailsEntity tr : trails) {
            // Type 0 is a stroke; type 1 is a photo whose first point holds its placement and
            // whose device ident is its file key.
            if (tr.getType() == 0) {
                mPenDrawView.drawTrailsPoint(tr);
            } else if (tr.getType() == 1 && !tr.getPoints().isEmpty()) {
                addPhoto(tr.getDeviceIdent(), (PhotoEntity) tr.getPoints().get(0));
            }
        }
        // One final drawView after the replay.
        mPenDrawView.drawView(null);
        reportPhotoChange();
    }

    private void runOnUi(Runnable r) {
        // Runs at once on the main thread, otherwise posted to this view's queue.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else post(r);
    }

    public void setDataSaveDir(String dir) {
        mDataSaveDir = dir;
    }

    private String photoPath(String key) {
        String dir = mDataSaveDir != null ? mDataSaveDir : FileUtils.getDefaultDir();
        // With data folder "d", note key "n" and photo key "p" the path is d/n/p.jpg; the note key
        // is read at each call.
        return new File(dir, mInterface.getNoteKey() + File.separator + key + ".jpg").getPath();
    }

    public void insertPhoto(String path) {
        insertPhoto(path, mCurrBlock, true);
    }

    /**
     * Adds a picture to a page, centred and fitted to the area. With isEdit it becomes the photo
     * that currPhotoRotate90, startPhotoEdit and delCurrEditPhoto act on.
     */
    public void insertPhoto(String path, String block, boolean isEdit) {
        // Needs a page, the module and a sized area; otherwise nothing is stored or shown.
        if (path == null || block == null || mTrailsManage == null || mAreaWidth == 0) return;
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        String key = UUID.randomUUID().toString();
        // The picture is decoded and saved again as a JPEG under a new random key; a failed decode
        // or save stops here without a trace.
        if (bitmap == null || !FileUtils.saveBitmap(bitmap, photoPath(key))) return;
        // Fit scale: an area of 1000x500 and a 400x400 picture give min(2.5, 1.25) = 1.25, so
        // width 0.5, height 1.0, x 0.25, y 0.
        float scale = Math.min((float) mAreaWidth / bitmap.getWidth(), (float) mAreaHeight / bitmap.getHeight());
        PhotoEntity photo = new PhotoEntity();
        photo.setWidth(bitmap.getWidth() * scale / mAreaWidth);
        photo.setHeight(bitmap.getHeight() * scale / mAreaHeight);
        photo.setX((1 - photo.getWidth()) / 2);
        photo.setY((1 - photo.getHeight()) / 2);
        // Stored with rotation 0 whether or not the page is shown.
        mTrailsManage.putPhoto(block, photo.getX(), photo.getY(), photo.getWidth(), photo.getHeight(), 0, key);
        // A view is made only for the shown page; other pages get their photo views when
        // showTrails opens them.
        if (block.equals(mCurrBlock)) {
            PhotoView view = addPhoto(key, photo);
            if (isEdit) mEditPhoto = view;
            reportPhotoChange();
        }
    }

    private PhotoView addPhoto(String key, PhotoEntity photo) {
        // Loads the saved copy, so a missing file gives null and no view.
        Bitmap bitmap = BitmapFactory.decodeFile(photoPath(key));
        if (bitmap == null) return null;
        PhotoView view = new PhotoView(getContext(), bitmap);
        view.setTag(key);
        view.setRotate(photo.getRotation());
        // Fractions turn back into pixels, truncated by the int casts.
        view.setImageSize((int) (photo.getX() * mAreaWidth), (int) (photo.getY() * mAreaHeight),
                (int) (photo.getWidth() * mAreaWidth), (int) (photo.getHeight() * mAreaHeight), mAreaWidth, mAreaHeight);
        // Every move or rotation the view reports is stored for the current page.
        view.setOnPhotoChangeListener(this::savePhoto);
        mPhotoFrame.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return view;
    }

    private void savePhoto(PhotoView view) {
        if (mTrailsManage == null || mCurrBlock == null) return;
        // Pixels become fractions again, the reverse of addPhoto; the tag carries the photo key.
        mTrailsManage.putPhoto(mCurrBlock, view.getStartX() / mAreaWidth, view.getStartY() / mAreaHeight,
                (float) view.getImageWidth() / mAreaWidth, (float) view.getImageHeight() / mAreaHeight,
                view.getRotate(), (String) view.getTag());
        reportPhotoChange();
    }

    public void currPhotoRotate90() {
        if (mEditPhoto != null) mEditPhoto.rotate90();
    }

    /** While editing, touches move the current photo instead of writing. */
    public void startPhotoEdit(boolean edit) {
        // Editing needs a current photo; meanwhile isWrite is false, so pen samples are dropped.
        isPhotoEdit = edit && mEditPhoto != null;
        if (mEditPhoto != null) mEditPhoto.setIsEdit(edit);
    }

    public void delCurrEditPhoto() {
        if (mEditPhoto == null) return;
        // The stored placement, the view and its bitmap are all removed before the edit state is
        // cleared.
        mTrailsManage.delPhotoTrails(mCurrBlock, (String) mEditPhoto.getTag());
        mPhotoFrame.removeView(mEditPhoto);
        mEditPhoto.release();
        mEditPhoto = null;
        isPhotoEdit = false;
        reportPhotoChange();
    }

    /** Draws a pen sample (device coordinates, raw pressure, status 17 down / 16 up). */
    public void drawDevicePoint(DeviceType deviceType, int x, int y, int pressure, byte status) {
        // Samples are dropped after dispose, before the area is ready, without a current page, and
        // during photo editing.
        if (!mDisposed && mPenDrawView != null && isWrite()) {
            mPenDrawView.drawDevicePoint(deviceType, x, y, pressure, status);
        }
    }

    public void setPenIcon(int resId) {
        mPenIcon = resId;
        // Kept so a pen layer made later also gets the icon.
        if (mPenDrawView != null) mPenDrawView.setPenIcon(resId);
    }

    public void setBgColor(int color) {
        boardBgColor = color;
    }

    public void setIsTouchWrite(boolean isTouchWrite) {
        this.isTouchWrite = isTouchWrite;
    }

    @Override
    public boolean isTouchWrite() {
        return isTouchWrite;
    }

    public void setIsTouchSmooth(boolean isTouchSmooth) {
        this.isTouchSmooth = isTouchSmooth;
    }

    @Override
    public boolean isTouchSmooth() {
        return isTouchSmooth;
    }

    @Override
    public boolean isWrite() {
        // Writing needs a loaded note, a current page and no photo editing.
        return mTrailsManage != null && mTrailsManage.getNoteEntity() != null && mCurrBlock != null && !isPhotoEdit;
    }

    @Override
    public TrailsEntity devicePointToTrails(DevicePoint point, int color, float width, float pressure, int duration) {
        PointEntity p = new PointEntity();
        p.setX(point.getDeviceX());
        p.setY(point.getDeviceY());
        p.setWidth(width);
        p.setPressure(pressure);
        p.setTime(duration);
        if (width > 0) {
            // Only points with a positive width are stored, under the current page and a key of
            // device ident, "_" and user id.
            mTrailsManage.putTrail(p, mCurrBlock, color, point.getDevice().getDeviceIdent() + "_" + mInterface.getCurrUserId());
        }
        // Event type 16 ends the stroke and returns the finished trails; other events return null.
        return point.getEventType() == 16 ? mTrailsManage.endTrails() : null;
    }

    @Override
    public void saveTrailsEntity(TrailsEntity trailsEntity) {
        mTrailsManage.putTrails(trailsEntity);
    }

    @Override
    public void reportPenRouteStatus(boolean isWrite, float x, float y) {
    }

    @Override
    public void reportPhotoChange() {
    }

    @Override
    public FrameSizeUtil getFrameSizeObject() {
        return mFrameSize;
    }

    public void setSaveSnapshotDir(String dir) {
        mSaveSnapshotDir = dir;
    }

    /** Saves the page (background, photos, strokes) as a JPEG named by time in the snapshot folder; null on failure. */
    public String saveSnapshot() {
        // Null when the area is not sized, the pen layer is missing or the view is disposed.
        if (mAreaWidth == 0 || mPenDrawView == null || mDisposed) return null;
        Bitmap bitmap = Bitmap.createBitmap(mAreaWidth, mAreaHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(boardBgColor != 0 ? boardBgColor : Color.WHITE);
        // Photos are drawn before strokes so strokes end up on top, at scale 1 because the bitmap
        // has the area's size.
        mPhotoFrame.onRecordDraw(canvas, 1f);
        mPenDrawView.onRecordDraw(canvas, 1f);
        // The folder is joined by plain string concatenation, so a custom folder must end with a
        // separator; the default gets "/" added.
        String dir = mSaveSnapshotDir != null ? mSaveSnapshotDir : FileUtils.getDefaultDir() + "/";
        String path = dir + FileUtils.createFileName() + ".jpg";
        boolean saved = FileUtils.saveBitmap(bitmap, path);
        // The bitmap is recycled whether or not the save worked; only the file remains.
        bitmap.recycle();
        return saved ? path : null;
    }

    /** Recorded time in milliseconds. */
    public long getRecordTime() {
        return mTimeShowDate.getTime();
    }

    protected void setTopInfo(String info) {
        mTopInfo.setText(info);
        mTopInfo.setVisibility(VISIBLE);
    }

    protected void setTopInfoVisibility(int visibility) {
        mTopInfo.setVisibility(visibility);
    }

    protected void setTopRecordTime() {
        // 125000 ms gives 125 s and "02:05"; minutes past 99 widen the field, so 6000 s shows
        // "100:00".
        long sec = getRecordTime() / 1000;
        setTopInfo(String.format(Locale.US, "%02d:%02d", sec / 60, sec % 60));
    }

    public void dispose() {
        // Set first, so redraws still posted to the queue and later initPenDrawView calls do
        // nothing.
        mDisposed = true;
        if (mPenDrawView != null) mPenDrawView.shutdown();
        mPhotoFrame.disposePhotos();
        mEditPhoto = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching disposes for good, since mDisposed is never reset when the view is attached
        // again.
        dispose();
    }
}
