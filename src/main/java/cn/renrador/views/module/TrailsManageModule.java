/*
 * Manages one handwritten note in a greenDAO database: the note row, its ordered chain of blocks,
 * and the stroke, photo, background and command records stored per block. Callers set note
 * attributes through the chained setters, then call setup to load or create the note and initBlock
 * to build the in-memory block order, before any stroke or block edit; many operations do nothing
 * or return null while no note is loaded. Points collect into one in-progress stroke until
 * endTrails hands it to the listener. putTrails writes records either on the caller's thread or on
 * one background thread enabled by asyncSave. Block order lives both in each row's prevKey link
 * and in the mBlockIndex list, and the block edits update both.
 */
package cn.renrador.views.module;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.renrador.model.DevicePoint;
import cn.renrador.model.db.BlockEntityDao;
import cn.renrador.model.db.DaoMaster;
import cn.renrador.model.db.DaoSession;
import cn.renrador.model.db.NoteEntityDao;
import cn.renrador.model.db.TrailsEntityDao;
import cn.renrador.model.entity.note.BlockEntity;
import cn.renrador.model.entity.note.NoteEntity;
import cn.renrador.model.entity.note.PhotoEntity;
import cn.renrador.model.entity.note.PointEntity;
import cn.renrador.model.entity.note.TrailsEntity;
import cn.renrador.model.symbol.DeviceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.greendao.query.WhereCondition;

/**
 * 笔迹管理模块
 */
public class TrailsManageModule {
    public static final String TAG = TrailsManageModule.class.getSimpleName();

    /**
     * Session and DAOs are filled by initModule, either from the caller's session or from a
     * database the module opens itself.
     */
    private DaoSession mDaoSession;
    private NoteEntityDao mNoteEntityDao;
    private BlockEntityDao mBlockEntityDao;
    private TrailsEntityDao mTrailsEntityDao;

    //笔记属性
    private NoteEntity mNoteEntity;
    /**
     * Stamped on every record the module builds and appended to the device ident in the
     * DevicePoint overload of putTrail.
     */
    private long mUserId;
    /**
     * Title, orientation, create time and device type are written into a note only when setup
     * creates it; afterwards orientation and device type are compared against the loaded note by
     * checkNoteDirection and checkNoteDeviceType.
     */
    private String mTitle;
    private boolean mIsHorizontal;
    private int mCreateTime;

    private DeviceType mDeviceType = DeviceType.TOUCH;
    //所有块集合
    private List<String> mBlockIndex;
    /**
     * The stroke being drawn; created by the first putTrail point and cleared by endTrails or
     * dispose.
     */
    private TrailsEntity mTrailsEntity;

    /**
     * When null, putTrails saves on the caller's thread; when set, saves queue on its single
     * thread and run in submission order.
     */
    private ExecutorService mCacheThreadExecutor;

    /**
     * Called by endTrails with each finished stroke; the value it returns is not used.
     */
    private OnReportTrailsListener mOnReportTrailsListener;
    public void setOnReportTrailsListener(OnReportTrailsListener onReportTrailsListener) {
        this.mOnReportTrailsListener = onReportTrailsListener;
    }
    /**
     * 回调说明：
     * 结束一笔时，将当前笔迹回调出去（例如发送到UI层实时显示笔迹）
     */
    public interface OnReportTrailsListener {
        /**
         * Receives the finished stroke with its end time already set; endTrails does not store it
         * in the database.
         */
        public TrailsEntity sendTrails(TrailsEntity trails);
    }

    public TrailsManageModule(Context context) {
        initModule(context, null);
    }

    public TrailsManageModule(Context context, DaoSession daoSession) {
        initModule(context, daoSession);
    }

    /**
     * A non-null session is used as given; otherwise a writable database is opened through the
     * generated helper and a new session is started on it.
     */
    private void initModule(Context context, DaoSession daoSession) {
        if (daoSession == null) {
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, "defaut.db");
            SQLiteDatabase db = helper.getWritableDatabase();
            DaoMaster daoMaster = new DaoMaster(db);
            mDaoSession = daoMaster.newSession();
        } else {
            mDaoSession = daoSession;
        }
        mNoteEntityDao = mDaoSession.getNoteEntityDao();
        mBlockEntityDao = mDaoSession.getBlockEntityDao();
        mTrailsEntityDao = mDaoSession.getTrailsEntityDao();
    }

    /**
     * 设置模块要显示的笔记key，根据key去数据库拿笔记对象<br/>
     * 没有，就新建一个笔记并保存到数据库（笔记信息，在前面setTitle、setDeviceType、setIsHorizontal、setCreateTime中设定）
     *
     * @param noteKey
     * @return
     */
    public TrailsManageModule setup(String noteKey) {
        // With limit(1), unique() yields null when no note has this key.
        mNoteEntity = mNoteEntityDao.queryBuilder()
                .where(NoteEntityDao.Properties.Key.eq(noteKey))
                .limit(1).unique();
        // The values from setTitle, setDeviceType, setIsHorizontal and setCreateTime are read only
        // here, so they must be set before setup; for a note that already exists they are ignored.
        if (mNoteEntity == null) {
            mNoteEntity = new NoteEntity();
            mNoteEntity.setTitle(mTitle);
            mNoteEntity.setKey(noteKey);
            mNoteEntity.setDeviceType(mDeviceType.getValue());
            mNoteEntity.setHorizontal(mIsHorizontal ? 1 : 0);
            // A create time of zero or less leaves the creation and modification times at the
            // entity's defaults.
            if (mCreateTime > 0) {
                mNoteEntity.setCreateTime(mCreateTime);
                mNoteEntity.setModifyTime(mCreateTime);
            }
            // insert returns the new row id, which is copied back so later updates hit this row.
            long id = mNoteEntityDao.insert(mNoteEntity);
            mNoteEntity.setId(id);
        }
        return this;
    }

    /**
     * 设置笔迹的笔记标题
     *
     * @param title
     * @return
     */
    public TrailsManageModule setTitle(String title) {
        mTitle = title;
        return this;
    }

    /**
     * 设置绘制的笔迹的用户id（用于标识某一块笔迹属于哪个用户）
     *
     * @param userId
     * @return
     */
    public TrailsManageModule setUserId(long userId) {
        mUserId = userId;
        return this;
    }

    /**
     * 设置是否横屏模式打开
     *
     * @param isHorizontal
     * @return
     */
    public TrailsManageModule setIsHorizontal(boolean isHorizontal) {
        this.mIsHorizontal = isHorizontal;
        return this;
    }

    /**
     * 设置所画笔记笔迹的类型，标识，手写OR触屏
     *
     * @param deviceType
     * @return
     */
    public TrailsManageModule setDeviceType(DeviceType deviceType) {
        mDeviceType = deviceType;
        return this;
    }

    /**
     * 设置笔记的新建时间
     *
     * @param createTime
     * @return
     */
    public TrailsManageModule setCreateTime(int createTime) {
        mCreateTime = createTime;
        return this;
    }

    /**
     * 初始化块，创建空白块（在打开该笔记时，进行初始化块操作）
     *
     * @param blockKeys 一个个块的key，构成了笔记，当该数组不为空时，根据数组大小创建对应的块，
     *                  该数组为空时，从数据库加载块，没有块则创建一个空块
     */
    public TrailsManageModule initBlock(String[] blockKeys) {
        // Needs setup to have loaded a note; with no note, or a null or empty array, it falls
        // through to loading the blocks from the database.
        if (mNoteEntity != null && blockKeys != null && blockKeys.length > 0) {
            mBlockIndex = new ArrayList<String>();

            // Removes all block rows of this note before writing the new chain; the trail rows of
            // the old blocks are not touched here.
            mBlockEntityDao.queryBuilder()
                    .where(BlockEntityDao.Properties.NoteKey.eq(mNoteEntity.getKey()))
                    .buildDelete()
                    .executeDeleteWithoutDetachingEntities();

            for (int i = 0; i < blockKeys.length; i++) {
                BlockEntity blockEntity = new BlockEntity();
                blockEntity.setNoteKey(mNoteEntity.getKey());
                blockEntity.setKey(blockKeys[i]);
                // Each block's prevKey names the block after it in the array, and the last block
                // has none. Example: keys [A, B, C] store A→B, B→C and C with no prevKey, which
                // initBlock() turns back into [A, B, C].
                if (i < blockKeys.length - 1) {
                    blockEntity.setPrevKey(blockKeys[i + 1]);
                }
                // mBlockIndex is filled in array order directly, without reading the rows back.
                mBlockIndex.add(blockEntity.getKey());
                mBlockEntityDao.insert(blockEntity);
            }
        } else {
            initBlock();
        }
        return this;
    }


    /**
     * 初始化块信息，创建数据库查找mNoteEntity对应的mBlockIndex（某个笔记包含的所有块）
     *
     * @return
     */
    public TrailsManageModule initBlock() {
        if (mNoteEntity != null) {
            List<BlockEntity> blockEntitys = mBlockEntityDao.queryBuilder()
                    .where(BlockEntityDao.Properties.NoteKey.eq(mNoteEntity.getKey()))
                    .list();
            mBlockIndex = new ArrayList<>();
            if (blockEntitys.size() > 0) {
                // The block with an empty prevKey is the last one shown; every other block is
                // recorded under the key it points to, so indexMap maps a block key to the block
                // shown just before it.
                String firstBlock = null;
                Map<String, String> indexMap = new HashMap<>(blockEntitys.size());
                for (BlockEntity entity : blockEntitys) {
                    if (TextUtils.isEmpty(entity.getPrevKey())) {
                        firstBlock = entity.getKey();
                    } else {
                        indexMap.put(entity.getPrevKey(), entity.getKey());
                    }
                }
                // If no block has an empty prevKey, the last block is taken to be the one whose
                // prevKey names a key that no loaded block carries.
                if (TextUtils.isEmpty(firstBlock)) {
                    for (String key : indexMap.keySet()) {
                        if (!indexMap.containsValue(key)) {
                            firstBlock = indexMap.get(key);
                            break;
                        }
                    }
                }
                if (firstBlock != null) {
                    mBlockIndex.add(firstBlock);
                    // Builds the list backwards from the last block, prepending each predecessor
                    // until the list holds as many keys as there were rows. Example: rows A(prev
                    // B), B(prev C), C(no prev) give indexMap {B→A, C→B}; [C] becomes [B, C], then
                    // [A, B, C].
                    while (mBlockIndex.size() < blockEntitys.size()) {
                        mBlockIndex.add(0, indexMap.get(mBlockIndex.get(0)));
                    }
                }
            } else {
                // A note with no block rows gets one new block with a random UUID key and no
                // prevKey.
                BlockEntity blockEntity = new BlockEntity();
                blockEntity.setNoteKey(mNoteEntity.getKey());
                blockEntity.setKey(UUID.randomUUID().toString());
                mBlockEntityDao.insert(blockEntity);
                mBlockIndex.add(blockEntity.getKey());
            }

        }
        return this;
    }

    /**
     * 释放资源
     *
     * @return
     */
    public synchronized TrailsManageModule dispose() {
        // Synchronized like putTrailsHandler, so it waits for a save that is running. After the
        // reset, putTrail, putPhoto and the block getters act as if no note were open.
        // asyncSave(false) lets queued saves finish, and these no longer update the note's modify
        // time because mNoteEntity is null.
        if (mNoteEntity != null) {
            mNoteEntity = null;
        }
        if (mTrailsEntity != null) {
            mTrailsEntity = null;
        }
        if (mBlockIndex != null) {
            mBlockIndex.clear();
            mBlockIndex = null;
        }
        mUserId = 0;
        mTitle = null;
        mCreateTime = 0;
        mIsHorizontal = false;
        mDeviceType = DeviceType.TOUCH;
        asyncSave(false);
        return this;
    }

    /**
     * Returns the field itself, so changes a caller makes to this list change the module's block
     * order.
     */
    public List<String> getBlockList() {
        return mBlockIndex;
    }

    public int getBlockCount() {
        return mBlockIndex != null ? mBlockIndex.size() : 0;
    }

    /**
     * A null list, an empty key or an unknown key all give -1.
     */
    public int getBlockIndex(String key) {
        return mBlockIndex != null && !TextUtils.isEmpty(key) ? mBlockIndex.indexOf(key) : -1;
    }

    /**
     * 根据块index，返回块key
     *
     * @param index
     */
    public String getBlockForIndex(int index) {
        return mBlockIndex != null && index >= 0 && index < mBlockIndex.size()
                ? mBlockIndex.get(index) : null;
    }

    /**
     * 获取块的上一个块key
     */
    public String getFrontBlock(String blockKey) {
        // The first block (index 0) and an unknown key (index -1) both yield null.
        int index = getBlockIndex(blockKey);
        return index > 0 ? mBlockIndex.get(index - 1) : null;
    }

    /**
     * 获取块的下一个块key
     */
    public String getNextBlock(String blockKey) {
        int index = getBlockIndex(blockKey);
        // The range check returns null for the last block and for unknown keys.
        return index >= 0 && index < mBlockIndex.size() - 1 ? mBlockIndex.get(index + 1) : null;
    }

    /**
     * 获取第一个块的关键值
     */
    public String getStartBlock() {
        return mBlockIndex != null && mBlockIndex.size() > 0
                ? mBlockIndex.get(0) : null;
    }

    /**
     * 获取最后一个块的关键值
     */
    public String getEndBlock() {
        String block = null;
        if (mBlockIndex != null) {
            int size = mBlockIndex.size();
            block = size > 0 ? mBlockIndex.get(size - 1) : null;
        }
        return block;
    }

    /**
     * 判断当前笔记的设备类型和当前设置的设备类型是否一致
     *
     * @return true：一致；false：不一致
     */
    public boolean checkNoteDeviceType() {
        boolean rs = true;
        if (mNoteEntity != null) {
            // A note stored as touch is switched to the current non-touch type and orientation and
            // saved. A note of any other type is not changed here, so only the touch-to-other case
            // is reconciled before the comparison.
            if (mNoteEntity.getDeviceType() == DeviceType.TOUCH.getValue() && mDeviceType != DeviceType.TOUCH) {
                mNoteEntity.setDeviceType(mDeviceType.getValue());
                mNoteEntity.setHorizontal(mIsHorizontal ? 1 : 0);
                updateNoteEntity();
            }
            DeviceType noteDeviceType = DeviceType.toDeviceType(mNoteEntity.getDeviceType());
            rs = noteDeviceType == mDeviceType;
        } else {
            // No loaded note counts as a mismatch.
            rs = false;
        }
        return rs;
    }

    public boolean checkNoteDirection() {
        // A stored value above zero means landscape and zero means portrait; negative values match
        // neither orientation, and a missing note gives false.
        return mNoteEntity != null
                && (mNoteEntity.getHorizontal() > 0 && mIsHorizontal
                || mNoteEntity.getHorizontal() == 0 && !mIsHorizontal);
    }

    /**
     * 获取正在打开笔记的key
     *
     * @return
     */
    public String getNoteKey() {
        return mNoteEntity != null ? mNoteEntity.getKey() : null;
    }

    /**
     * 获取当前显示的笔记实例
     *
     * @return
     */
    public NoteEntity getNoteEntity() {
        return mNoteEntity;
    }

    /**
     * 更新笔记名称
     *
     * @param newTitle
     */
    public void updateNoteTitle(String newTitle) {
        if (mNoteEntity != null) {
            mNoteEntity.setTitle(newTitle);
            updateNoteEntity();
        }
    }

    /**
     * 更新笔记横竖显示属性
     */
    public void updateNoteIsHorizontal(boolean isHorizontal) {
        if (mNoteEntity != null) {
            mNoteEntity.setHorizontal(isHorizontal ? 1 : 0);
            updateNoteEntity();
        }
    }

    /**
     * 更新笔记数据库
     */
    public void updateNoteEntity() {
        if (mNoteEntity != null) {
            // Writes the whole in-memory row, so any other field changed on mNoteEntity is saved
            // too.
            mNoteEntityDao.update(mNoteEntity);
        }
    }

    /**
     * 缓存当前笔记笔迹的帧数据
     *
     * @param point
     * @param blockKey
     * @param penColor
     * @param curPressure
     * @param curOri
     * @param timestamp
     */
    public void putTrail(DevicePoint point, String blockKey, int penColor, float curPressure, float curOri, int timestamp
    ) {
        PointEntity pointEntity = new PointEntity();
        pointEntity.setX(point.getX());
        pointEntity.setY(point.getY());
        pointEntity.setPressure(curPressure);
        pointEntity.setTilt(curOri);
        pointEntity.setTime(timestamp);
        // The device identifier is the device's ident joined to the user id with an underscore,
        // e.g. ident "p1" and user 7 give "p1_7".
        putTrail(pointEntity, blockKey, penColor, point.getDevice().getDeviceIdent() + "_" + mUserId);
    }

    public void putTrail(PointEntity point, String blockKey, int penColor, String deviceIdent) {
        if (mNoteEntity != null) {
            // The first point after endTrails opens a new type-0 stroke whose block, color, device
            // and start time come from that call. Later points only append, so their block, color
            // and device arguments are ignored until the stroke ends. Points are dropped while no
            // note is loaded.
            if (mTrailsEntity == null) {
                mTrailsEntity = new TrailsEntity();
                mTrailsEntity.setUserId(mUserId);
                mTrailsEntity.setBlockKey(blockKey);
                mTrailsEntity.setColor(penColor);
                mTrailsEntity.setType(0);
                mTrailsEntity.setStartTime(System.currentTimeMillis());
                mTrailsEntity.setDeviceIdent(deviceIdent);
            }
            mTrailsEntity.addPoint(point);
        }
    }

    /**
     * 结束当前笔迹，并返回当前笔迹的缓存数据（结束一画了，即提笔）
     *
     * @return
     */
    public TrailsEntity endTrails() {
        TrailsEntity trail = null;
        if (mTrailsEntity != null) {
            // The stroke is only passed to the listener and returned; saving it is left to
            // putTrails.
            mTrailsEntity.setEndTime(System.currentTimeMillis());
            //当前笔迹的缓存数据，回调到默认的笔记的发送笔迹数据这里
            if (mOnReportTrailsListener != null) {
                mOnReportTrailsListener.sendTrails(mTrailsEntity);
            }
            trail = mTrailsEntity;
            // Clearing the field makes the next putTrail start a fresh stroke.
            mTrailsEntity = null;
        }
        return trail;
    }

    /**
     * 获取当前笔记最后修改的块：
     * 只有一个块时直接返回该块，否则按块的最后修改时间查询数据库，没有块时新建一个空块
     *
     * @return
     */
    public String getLastBlock() {
        String lastBlock = null;
        if (mNoteEntity != null) {
            // With exactly one block in the list no query is run; otherwise the block row with the
            // greatest LastTime wins, and that value is set by updateBlockLastTime and by every
            // single-record save.
            if (mBlockIndex != null && mBlockIndex.size() == 1) {
                lastBlock = mBlockIndex.get(0);
            } else {
                BlockEntity blockEntity = mBlockEntityDao.queryBuilder()
                        .where(BlockEntityDao.Properties.NoteKey.eq(mNoteEntity.getKey()))
                        .orderDesc(BlockEntityDao.Properties.LastTime)
                        .limit(1).unique();
                // A note with no block rows gets a new block with a random key, added to the end
                // of mBlockIndex.
                if (blockEntity == null) {
                    blockEntity = new BlockEntity();
                    blockEntity.setNoteKey(mNoteEntity.getKey());
                    blockEntity.setKey(UUID.randomUUID().toString());
                    mBlockEntityDao.insert(blockEntity);
                    mBlockIndex.add(blockEntity.getKey());
                }
                lastBlock = blockEntity.getKey();
            }
        }
        return lastBlock;
    }

    /**
     * 获取该块的画笔轨迹：
     * <p/>
     * 类型为0的笔迹，以及每个设备标识下类型为1的最后一条笔迹，按时间升序
     */
    public List<TrailsEntity> getTrails(String blockKey) {
        List<TrailsEntity> trails = new ArrayList<>();
        // Keeps the rows of this block that are either type 0, or the highest-id type-1 row of
        // each device ident in the block, sorted by start time. Example: device D with type-1 rows
        // of id 5 and 9 plus two type-0 strokes returns both strokes and only row 9. Rows of other
        // types are not returned.
        List<TrailsEntity> trailsEntitys = mTrailsEntityDao.queryBuilder()
                .where(TrailsEntityDao.Properties.BlockKey.eq(blockKey))
                .whereOr(new WhereCondition.StringCondition(
                                TrailsEntityDao.Properties.Id.columnName
                                        + " in (select MAX(" + TrailsEntityDao.Properties.Id.columnName + ")"
                                        + " from TRAILS_ENTITY"
                                        + " where " + TrailsEntityDao.Properties.Type.columnName + "=1"
                                        + " and " + TrailsEntityDao.Properties.BlockKey.columnName + "=?"
                                        + " group by " + TrailsEntityDao.Properties.DeviceIdent.columnName + ")",
                                blockKey
                        ),
                        TrailsEntityDao.Properties.Type.eq(0)
                )
                .orderAsc(TrailsEntityDao.Properties.StartTime).list();

        if (trailsEntitys.size() > 0) {
            trails.addAll(trailsEntitys);
        }
        return trails;
    }

    /**
     * 根据笔记块key，获取最后一次的笔迹轨迹
     * 大概意思：根据SQL查出的集合，取最后一个笔迹
     */
    public TrailsEntity getLastTrails(String blockKey) {
        TrailsEntity trails = null;

        // Picks the row of any type with the latest start time in the block, or null if the block
        // has no rows.
        trails = mTrailsEntityDao.queryBuilder()
                .where(TrailsEntityDao.Properties.BlockKey.eq(blockKey))
                .orderDesc(TrailsEntityDao.Properties.StartTime).limit(1).unique();

        return trails;
    }

    /**
     * 检查Block是否为空，为空自动删除
     *
     * @param blockKey
     * @param isAutoDel
     * @return
     */
    public List<TrailsEntity> checkBlockIsEmpty(String blockKey, boolean isAutoDel) {
        List<TrailsEntity> list = getTrails(blockKey);
        // Emptiness is judged by getTrails, so a block holding only rows of other types counts as
        // empty; with isAutoDel set it is deleted along with those rows.
        if (list.size() == 0 && isAutoDel) {
            delBlock(blockKey);
        }
        return list;
    }

    /**
     * 合并两个块。
     *
     * @param blockKey       左边块
     * @param nextBlockKey   左边的右边，合并后为空时将会删除
     * @param lastModifyTime 合并的时间
     * @return 右边剩余的笔迹。
     */
    public List<TrailsEntity> mergeBlock(String blockKey, String nextBlockKey, long lastModifyTime) {
        // Moves each trail of the right block that started at or before lastModifyTime into the
        // left block. Example: with lastModifyTime 1000, rows starting at 900 and 1000 move and a
        // row starting at 1100 stays.
        String sql = "update TRAILS_ENTITY set "
                + TrailsEntityDao.Properties.BlockKey.columnName + " = ?"
                + " where " + TrailsEntityDao.Properties.BlockKey.columnName + " = ?"
                + " and " + TrailsEntityDao.Properties.StartTime.columnName + " <= ?"
                ;

        mTrailsEntityDao.getDatabase().execSQL(sql,
                new Object[]{blockKey, nextBlockKey, lastModifyTime});

        // Stamps the left block as modified, then deletes the right block if nothing that
        // getTrails counts remains there, and returns what is left in it.
        updateBlockLastTime(blockKey);
        return checkBlockIsEmpty(nextBlockKey, true);
    }

    /**
     * 拆分Block：在指定块后面追加新块，并把指定时间之后的笔迹移到新块中。
     *
     * @param blockKey
     * @param lastModifyTime
     * @return
     */
    public List<TrailsEntity> divideBlock(String blockKey, long lastModifyTime) {
        // The new block is linked right after blockKey in both the rows and mBlockIndex; if
        // blockKey has no row, nothing moves and only the emptiness check runs.
        String newBlockKey = appendBlock(blockKey);
        if (TextUtils.isEmpty(newBlockKey)) {
            return checkBlockIsEmpty(blockKey, true);
        }

        // Only trails that started strictly after lastModifyTime move; a row starting exactly at
        // that time stays in the original block.
        String sql = "update TRAILS_ENTITY set "
                + TrailsEntityDao.Properties.BlockKey.columnName + " = ?"
                + " where " + TrailsEntityDao.Properties.BlockKey.columnName + " = ?"
                + " and " + TrailsEntityDao.Properties.StartTime.columnName + " > ?"
                ;

        mTrailsEntityDao.getDatabase().execSQL(sql,
                new Object[]{newBlockKey, blockKey, lastModifyTime});

        updateBlockLastTime(blockKey);
        // The original block is deleted here if no counted trails remain in it; the returned list
        // is what it still holds.
        return checkBlockIsEmpty(blockKey, true);
    }

    /**
     * 在指定块前面，插入一个空块。
     *
     * @param blockKey
     * @return
     */
    public String insertBlock(String blockKey) {
        return insertBlock(blockKey, UUID.randomUUID().toString());
    }

    /**
     * 在指定块前面，插入一个空块。
     *
     * @param blockKey
     * @param newBlockKey
     * @return
     */
    public String insertBlock(String blockKey, String newBlockKey) {
        String rs = null;

        // prevEntity is the block the new one is placed in front of; the new block's prevKey
        // points to it.
        BlockEntity prevEntity = mBlockEntityDao.queryBuilder()
                .where(BlockEntityDao.Properties.Key.eq(blockKey))
                .limit(1).unique();
        if (prevEntity != null) {
            BlockEntity curEntity = new BlockEntity();
            curEntity.setNoteKey(mNoteEntity.getKey());
            curEntity.setKey(newBlockKey);
            curEntity.setPrevKey(prevEntity.getKey());

            // The block whose prevKey named blockKey is the one shown just before it; pointing it
            // at the new block places the new block between the two.
            BlockEntity nextEntity = mBlockEntityDao.queryBuilder()
                    .where(BlockEntityDao.Properties.PrevKey.eq(prevEntity.getKey()))
                    .limit(1).unique();
            if (nextEntity != null) {
                nextEntity.setPrevKey(curEntity.getKey());
                mBlockEntityDao.update(nextEntity);
            }

            mBlockEntityDao.insert(curEntity);
            // Adding at blockKey's current index shifts blockKey one place right, so the new key
            // sits just before it.
            int index = getBlockIndex(blockKey);
            mBlockIndex.add(index, curEntity.getKey());
            rs = curEntity.getKey();
        }
        return rs;
    }

    /**
     * 在指定块后面追加一个空块。
     *
     * @param blockKey
     * @return
     */
    public String appendBlock(String blockKey) {
        return appendBlock(blockKey, UUID.randomUUID().toString());
    }

    /**
     * 在指定块后面追加一个空块。
     *
     * @param blockKey
     * @param appendBlockKey
     * @return
     */
    public String appendBlock(String blockKey, String appendBlockKey) {
        String rs = null;

        // Here prevEntity is the block the new one follows.
        BlockEntity prevEntity = mBlockEntityDao.queryBuilder()
                .where(BlockEntityDao.Properties.Key.eq(blockKey))
                .limit(1).unique();
        if (prevEntity != null) {
            BlockEntity curEntity = new BlockEntity();
            curEntity.setNoteKey(mNoteEntity.getKey());
            curEntity.setKey(appendBlockKey);
            // The new block takes over prevEntity's link to the following block, and prevEntity
            // then points at the new block. Example: A→B becomes A→N→B.
            if (!TextUtils.isEmpty(prevEntity.getPrevKey())) {
                curEntity.setPrevKey(prevEntity.getPrevKey());
            }

            prevEntity.setPrevKey(curEntity.getKey());
            mBlockEntityDao.insert(curEntity);
            mBlockEntityDao.update(prevEntity);

            // index + 1 puts the new key right after blockKey in the list.
            int index = getBlockIndex(blockKey);
            mBlockIndex.add(index + 1, curEntity.getKey());
            rs = curEntity.getKey();
        }
        return rs;
    }

    /**
     * 删除一个块
     *
     * @param blockKey
     */
    public void delBlock(String blockKey) {
        BlockEntity removeEntity = mBlockEntityDao.queryBuilder()
                .where(BlockEntityDao.Properties.Key.eq(blockKey))
                .limit(1).unique();

        if (removeEntity != null) {
            // 修复上下块的关系
            String sql = "update BLOCK_ENTITY set "
                    + BlockEntityDao.Properties.PrevKey.columnName + "=? "
                    + "where " + BlockEntityDao.Properties.PrevKey.columnName + "=?";
            // Any block that pointed at the removed one is pointed at the removed block's own
            // successor, e.g. A→X→B becomes A→B; if X was last, A takes X's empty prevKey and
            // becomes last.
            Object[] bindArgs = new Object[]{removeEntity.getPrevKey(), blockKey};

            mBlockEntityDao.getDatabase().execSQL(sql, bindArgs);

            // 删除块的笔迹数据
            delBlockTrails(blockKey);
            // 删除该块的信息
            mBlockEntityDao.delete(removeEntity);
            // The raw SQL above changed rows without going through the DAOs, so cached entities
            // could differ from the database; clearing makes later queries read the rows again.
            mDaoSession.clear(); // 清除一级缓存

            // Removes by key value, through the Object overload of List.remove.
            mBlockIndex.remove(blockKey);
        }
    }

    /**
     * 清理块笔迹。
     *
     * @param blockKey
     */
    public void delBlockTrails(String blockKey) {
        // A null or empty key returns without deleting anything.
        if (TextUtils.isEmpty(blockKey)) return;

        mTrailsEntityDao.queryBuilder()
                .where(TrailsEntityDao.Properties.BlockKey.eq(blockKey))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities();
    }

    /**
     * 根据笔迹类型，删除笔迹记录
     *
     * @param blockKey      笔记块唯一标识
     * @param deleteCMDType 要删除的笔迹类型
     */
    public void delBlockTrails(String blockKey, int deleteCMDType) {
        if (TextUtils.isEmpty(blockKey)) return;

        // Both conditions must hold, so only rows of this block with the given type are removed.
        mTrailsEntityDao.queryBuilder()
                .where(TrailsEntityDao.Properties.BlockKey.eq(blockKey)
                        , TrailsEntityDao.Properties.Type.eq(deleteCMDType))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities();
    }


    /**
     * 设置块最后时间为当前时间。
     *
     * @param blockKey
     */
    public void updateBlockLastTime(String blockKey) {
        updateBlockLastTime(blockKey, System.currentTimeMillis());
    }

    /**
     * 设置块最后时间为指定时间。
     *
     * @param blockKey
     * @param lastTime
     */
    public void updateBlockLastTime(String blockKey, long lastTime) {
        // Updates the row directly without loading the entity, and an unknown key changes nothing.
        // The callers shown here pass milliseconds from System.currentTimeMillis.
        String sql = "update BLOCK_ENTITY set "
                + BlockEntityDao.Properties.LastTime.columnName + " = ?"
                + " where " + BlockEntityDao.Properties.Key.columnName + " = ?";
        Object[] bindArgs = new Object[]{lastTime, blockKey};
        mBlockEntityDao.getDatabase().execSQL(sql, bindArgs);
    }

    //*************Trails对象保存******************
    public TrailsEntity delPhotoTrails(String blockKey, String deviceIdent) {
        // Builds a type-21 record without saving it and deletes every type-1 row this device has
        // in the block; the caller decides whether to store the returned record. Returns null when
        // no note is loaded.
        TrailsEntity trails = null;
        if (mNoteEntity != null) {
            trails = new TrailsEntity();
            trails.setUserId(mUserId);
            trails.setBlockKey(blockKey);
            trails.setType(21);
            trails.setStartTime(System.currentTimeMillis());
            trails.setEndTime(trails.getStartTime());
            trails.setDeviceIdent(deviceIdent);

            mTrailsEntityDao.queryBuilder()
                    .where(TrailsEntityDao.Properties.BlockKey.eq(blockKey)
                            , TrailsEntityDao.Properties.Type.eq(1)
                            , TrailsEntityDao.Properties.DeviceIdent.eq(deviceIdent)
                    )
                    .buildDelete()
                    .executeDeleteWithoutDetachingEntities();
        }

        return trails;
    }

    /**
     * 插入一张图片
     *
     * @param cmdType
     * @param blockKey
     * @param x
     * @param y
     * @param width
     * @param height
     * @param cRot
     * @param deviceIdent
     * @return
     */
    public TrailsEntity putPhoto(int cmdType, String blockKey, float x, float y
            , float width, float height, int cRot, String deviceIdent) {
        // Position, size and rotation travel as the record's single point; start and end time are
        // both the current time.
        TrailsEntity trails = null;
        if (mNoteEntity != null) {
            trails = new TrailsEntity();
            trails.setUserId(mUserId);
            trails.setBlockKey(blockKey);
            trails.setType(cmdType);
            trails.setStartTime(System.currentTimeMillis());
            trails.setEndTime(trails.getStartTime());
            trails.setDeviceIdent(deviceIdent);

            PhotoEntity point = new PhotoEntity();
            point.setWidth(width);
            point.setHeight(height);
            point.setX(x);
            point.setY(y);
            point.setRotation(cRot);
            trails.setPoints(Arrays.asList((PointEntity) point));

            // Saved through putTrails, so on the background thread when asyncSave is on.
            putTrails(trails);
        }
        return trails;
    }

    public TrailsEntity putPhoto(String blockKey, float x, float y, float width, float height, int cRot, String deviceIdent) {
        // Type 1 is the type getTrails keeps only once per device.
        return putPhoto(1, blockKey, x, y, width, height, cRot, deviceIdent);
    }

    /**
     * 应用图片背景。
     *
     * @param blockKey
     * @param deviceIdent
     * @return
     */
    public TrailsEntity putBgPhoto(String blockKey, String deviceIdent) {
        // A background photo is a type-3 record with all geometry set to zero.
        return putPhoto(3, blockKey, 0, 0, 0, 0, 0, deviceIdent);
    }

    /**
     * 应用背景颜色。
     *
     * @param color
     * @return
     */
    public TrailsEntity putBgColor(int color) {
        // Unlike the other builders, this runs without a loaded note and sets neither block key
        // nor timestamps before saving.
        TrailsEntity trails = new TrailsEntity();
        trails.setUserId(mUserId);
        trails.setColor(color);
        trails.setType(3);

        putTrails(trails);
        return trails;
    }

    /**
     * 执行命令。
     *
     * @param blockKey
     * @param cmd
     * @return
     */
    public TrailsEntity exeCommand(String blockKey, int cmd) {
        TrailsEntity trails = null;
        if (mNoteEntity != null) {
            trails = new TrailsEntity();
            trails.setUserId(mUserId);
            trails.setBlockKey(blockKey);
            trails.setType(cmd);
            trails.setColor(0);
            trails.setStartTime(System.currentTimeMillis());
            trails.setEndTime(trails.getStartTime());

            // Only these types have a side effect: 2 stamps the block's last time, 10 removes all
            // its trails, 11 removes its type-1 rows and 13 its type-0 rows. The record itself is
            // returned unsaved for every type.
            switch (cmd) {
                case 2: {
                    updateBlockLastTime(blockKey);
                    break;
                }
                case 10: {
                    delBlockTrails(blockKey);
                    break;
                }
                case 11: {
                    delBlockTrails(blockKey, 1);
                    break;
                }
                case 13: {
                    delBlockTrails(blockKey, 0);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        return trails;
    }

    /**
     * 启用异步保存（单线程池），关闭时停止线程池。
     *
     * @param isAsync
     */
    public void asyncSave(boolean isAsync) {
        // A new executor is made only when none exists or the last one was shut down, so repeated
        // calls keep the same queue.
        if (isAsync) {
            if (mCacheThreadExecutor == null || mCacheThreadExecutor.isShutdown()) {
                mCacheThreadExecutor = Executors.newSingleThreadExecutor();
            }
        } else {
            if (mCacheThreadExecutor != null) {
                // shutdown still runs saves that are already queued. Later putTrails calls then
                // save on the caller's thread.
                mCacheThreadExecutor.shutdown();
                mCacheThreadExecutor = null;
            }
        }
    }

    /**
     * 保存笔迹数据 参数是个集合类型数据
     *
     * @param trailsList
     */
    public void putTrails(List<TrailsEntity> trailsList) {
        // A null list is ignored. List saves update neither the note's modify time nor the block's
        // last time, unlike single-record saves.
        if (trailsList != null) {
            if (mCacheThreadExecutor != null) {
                mCacheThreadExecutor.execute(new SaveTrailsRunnable(trailsList)); //有异步保存属性的，进行异步操作
            } else {
                putTrailsHandler(trailsList);
            }
        }
    }

    /**
     * 保存笔迹，参数是一个笔迹数据实体{@link TrailsEntity}
     *
     * @param trailsEntity
     */
    public void putTrails(TrailsEntity trailsEntity) {
        if (trailsEntity != null) {
            if (mCacheThreadExecutor != null) {
                mCacheThreadExecutor.execute(new SaveTrailsRunnable(trailsEntity)); //有异步保存属性的，进行异步操作
            } else {
                putTrailsHandler(trailsEntity);
            }
        }
    }

    /**
     * 异步保存类
     */
    private class SaveTrailsRunnable implements Runnable {
        /**
         * Each constructor sets one of the two fields; run uses the list when it is set.
         */
        List<TrailsEntity> trailsList;
        TrailsEntity trailsEntity;

        SaveTrailsRunnable(List<TrailsEntity> trailsList) {
            this.trailsList = trailsList;
        }

        SaveTrailsRunnable(TrailsEntity trailsEntity) {
            this.trailsEntity = trailsEntity;
        }

        @Override
        public void run() {
            if (trailsList != null) {
                putTrailsHandler(trailsList);
            } else {
                putTrailsHandler(trailsEntity);
            }
        }
    }

    /*********下面是保存笔记数据***********/

    /**
     * 保存笔迹中绑定的点数据信息到数据库
     */
    public synchronized void putTrailsHandler(List<TrailsEntity> trailsList) {
        // insertInTx writes all rows in one transaction; an empty list skips the call.
        if (trailsList != null && trailsList.size() > 0) {
            mTrailsEntityDao.insertInTx(trailsList);
        }
    }

    /**
     * 保存笔记数据信息到数据库
     */
    private synchronized void putTrailsHandler(final TrailsEntity trailsEntity) {
        // While mNoteEntity is set, it is updated after every single insert. This also applies
        // when the save runs later on the executor thread.
        if (trailsEntity != null) {
            mTrailsEntityDao.insert(trailsEntity);

            // The same millisecond value goes to the block's LastTime, while the note's modify
            // time keeps it in whole seconds, e.g. 12345678 ms becomes 12345.
            long updateTime = System.currentTimeMillis();
            if (mNoteEntity != null) {
                mNoteEntity.setModifyTime((int) (updateTime / 1000));
                mNoteEntityDao.update(mNoteEntity);
            }

            // Each single save makes its block the most recent one for getLastBlock.
            updateBlockLastTime(trailsEntity.getBlockKey(), updateTime);
        }
    }

}
