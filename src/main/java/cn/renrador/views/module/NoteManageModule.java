/*
 * Stores notes in a DAO-backed SQLite database. Each note has blocks linked by note key, and each
 * block has trails linked by block key. The module either reuses a given DaoSession or opens its
 * own "defaut.db". It creates notes, pages them by modify time, and deletes a note together with
 * its blocks and trails. It can also promote the temporary note keyed "android_tmp" to a real note
 * by moving its blocks, copying its folder and then deleting the temporary record.
 */
package cn.renrador.views.module;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.renrador.utils.FileUtils;
import cn.renrador.model.db.BlockEntityDao;
import cn.renrador.model.db.DaoMaster;
import cn.renrador.model.db.DaoSession;
import cn.renrador.model.db.NoteEntityDao;
import cn.renrador.model.db.TrailsEntityDao;
import cn.renrador.model.entity.note.BlockEntity;
import cn.renrador.model.entity.note.NoteEntity;
import cn.renrador.model.symbol.DeviceType;

import java.io.File;
import java.util.List;

public class NoteManageModule {
    /**
     * All DAOs come from this session; mNoteEntityDao is taken from it once at construction.
     */
    private DaoSession mDaoSession;
    private NoteEntityDao mNoteEntityDao;

    public NoteManageModule(Context context) {
        initModule(context, null);
    }

    public NoteManageModule(Context context, DaoSession daoSession) {
        initModule(context, daoSession);
    }

    private void initModule(Context context, DaoSession session) {
        if (session == null) {
            // The helper and database are not kept as fields; each instance built this way opens
            // its own writable connection.
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, "defaut.db");
            SQLiteDatabase db = helper.getWritableDatabase();
            mDaoSession = new DaoMaster(db).newSession();
        } else {
            mDaoSession = session;
        }
        mNoteEntityDao = mDaoSession.getNoteEntityDao();
    }

    /**
     * 创建笔记
     *
     * @param title        标题
     * @param is_private   是否正式笔记
     * @param lastModified 最后修改时间
     * @return 笔记实体类
     */
    public NoteEntity createNote(String title, boolean is_private, long lastModified) {
        // The device type defaults to TOUCH.
        return createNote(title, is_private, lastModified, DeviceType.TOUCH.getValue());
    }

    /**
     * 创建笔记，需要是否有类型
     *
     * @param title        标题
     * @param is_private   是否正式笔记
     * @param last_time    最后修改时间
     * @param paper_type   设备类型
     * @return 笔记实体类
     */
    public NoteEntity createNote(String title, boolean is_private, long last_time, int paper_type) {
        NoteEntity entity = new NoteEntity();
        entity.setTitle(title);
        entity.setKey(NoteEntity.createNoteId());
        entity.setPrivate(is_private ? 1 : 0);
        // Creation and modification time both start at the given time.
        entity.setCreateTime(last_time);
        entity.setModifyTime(last_time);
        entity.setDeviceType(paper_type);
        // The row id returned by insert is stored back on the entity.
        entity.setId(createNote(entity));
        return entity;
    }

    public long createNote(NoteEntity entity) {
        if (null != entity)
            return mNoteEntityDao.insert(entity);
        // A null entity gives 0, which tmpSaveToNote's getId() > 0 check treats as failure.
        return 0;
    }

    public NoteEntity tmpSaveToNote(String title, long last_time, String basePath) {
        int paper_type = 0;
        NoteEntity noteEntity = getNoteEntity("android_tmp");
        // If the temporary note exists, its device type and creation time replace the defaults
        // (type 0 and the passed time).
        if (null != noteEntity && noteEntity.getId() > 0) {
            paper_type = noteEntity.getDeviceType();
            last_time = noteEntity.getCreateTime();
        }
        noteEntity = createNote(title, false, last_time, paper_type);
        if (null != noteEntity && noteEntity.getId() > 0) {
            // Blocks are moved before deleteNote runs, so deleting "android_tmp" no longer finds
            // its blocks or trails.
            moveNoteTrails("android_tmp", noteEntity.getKey());
            // basePath is joined directly, so it must end with a separator; an empty path skips
            // the folder copy.
            if(!TextUtils.isEmpty(basePath)){
                FileUtils.copyFolder(basePath + "android_tmp" + File.separator, basePath + noteEntity.getKey() + File.separator);
            }
            deleteNote("android_tmp");
            return noteEntity;
        }
        return null;
    }

    public boolean deleteNote(String noteId) {
        // An empty id deletes nothing, yet the method still returns true.
        if (!TextUtils.isEmpty(noteId)) {
            mNoteEntityDao.queryBuilder().where(NoteEntityDao.Properties.Key.eq(noteId)).buildDelete()
                    .executeDeleteWithoutDetachingEntities();
            BlockEntityDao blockDao = mDaoSession.getBlockEntityDao();
            final TrailsEntityDao trailsDao = mDaoSession.getTrailsEntityDao();
            List<BlockEntity> list = blockDao.queryBuilder()
                    .where(BlockEntityDao.Properties.NoteKey.eq(noteId)).list();
            // Trails are deleted per block before the blocks themselves are deleted in one
            // transaction.
            for (BlockEntity blockEntity : list) {
                trailsDao.queryBuilder().where(TrailsEntityDao.Properties.BlockKey.eq(blockEntity.getKey())).buildDelete()
                        .executeDeleteWithoutDetachingEntities();
            }
            blockDao.deleteInTx(list);
        }
        return true;
    }

    public void moveNoteTrails(String tmpNoteId, String noteId) {
        if (!TextUtils.isEmpty(tmpNoteId) && !TextUtils.isEmpty(noteId)) {
            String sql = "update BLOCK_ENTITY"
                    + " set " + BlockEntityDao.Properties.NoteKey.columnName + "=?"
                    + " where " + BlockEntityDao.Properties.NoteKey.columnName + "=?";
            mDaoSession.getBlockEntityDao().getDatabase()
                    .execSQL(sql, new Object[]{noteId, tmpNoteId});
        }
    }

    public NoteEntity getNoteEntity(String noteId) {
        // Returns null when no note has this key.
        return mNoteEntityDao.queryBuilder()
                .where(NoteEntityDao.Properties.Key.eq(noteId)).limit(1).unique();
    }

    public List<NoteEntity> getNoteLately() {
        long time = System.currentTimeMillis();
        // The cutoff is the current time in whole seconds, truncated to int, so ModifyTime values
        // are compared in seconds.
        time = (int) (time / 1000);
        return getNotes((int) time);
    }

    public List<NoteEntity> getNotes(int last_time) {
        // Defaults to a page of 20.
        return getNotes(last_time, 20);
    }

    /**
     * Returns notes with ModifyTime strictly before last_time, newest first. Passing the last
     * returned ModifyTime gives the next page.
     */
    public List<NoteEntity> getNotes(int last_time, int count) {
        return mNoteEntityDao.queryBuilder().where(NoteEntityDao.Properties.ModifyTime.lt(last_time))
                .orderDesc(NoteEntityDao.Properties.ModifyTime).limit(count).list();
    }

    public List<NoteEntity> getAllNotes() {
        // Unlike getNotes, this has no time cutoff or limit.
        return mNoteEntityDao.queryBuilder()
                .orderDesc(NoteEntityDao.Properties.ModifyTime).list();
    }
}
