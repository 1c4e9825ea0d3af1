/*
 * Maps TrailsEntity objects to rows of the TRAILS_ENTITY table, including the point records stored
 * as a BLOB. bindValues takes the blob from getData, which re-encodes any loaded points first.
 * readEntity hands the blob to setData, so the points are only parsed when getPoints is later
 * called. The Properties ordinals, the CREATE TABLE columns, the bind indexes and the cursor
 * offsets must stay in the same order.
 */
package cn.renrador.model.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import cn.renrador.model.entity.note.TrailsEntity;

/**
 * DAO for table "TRAILS_ENTITY".
 */
public class TrailsEntityDao extends AbstractDao<TrailsEntity, Long> {

    public static final String TABLENAME = "TRAILS_ENTITY";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property BlockKey = new Property(1, String.class, "blockKey", false, "BLOCK_KEY");
        public final static Property UserId = new Property(2, long.class, "userId", false, "USER_ID");
        public final static Property Color = new Property(3, int.class, "color", false, "COLOR");
        public final static Property Type = new Property(4, int.class, "type", false, "TYPE");
        public final static Property StartTime = new Property(5, long.class, "startTime", false, "START_TIME");
        public final static Property EndTime = new Property(6, long.class, "endTime", false, "END_TIME");
        public final static Property DeviceIdent = new Property(7, String.class, "deviceIdent", false, "DEVICE_IDENT");
        /**
         * The byte array maps to the BLOB column DATA.
         */
        public final static Property Data = new Property(8, byte[].class, "data", false, "DATA");
    }

    public TrailsEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // Only BLOCK_KEY, DEVICE_IDENT and DATA may be NULL; the numeric columns are NOT NULL,
        // matching their primitive fields.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"TRAILS_ENTITY\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,"
                + "\"BLOCK_KEY\" TEXT,\"USER_ID\" INTEGER NOT NULL ,\"COLOR\" INTEGER NOT NULL ,\"TYPE\" INTEGER NOT NULL ,"
                + "\"START_TIME\" INTEGER NOT NULL ,\"END_TIME\" INTEGER NOT NULL ,\"DEVICE_IDENT\" TEXT,\"DATA\" BLOB);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TRAILS_ENTITY\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, TrailsEntity entity) {
        // Resets parameters to NULL, so the nullable fields skipped below are stored as NULL
        // rather than values left from an earlier bind.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id stays unbound, so SQLite assigns the row id.
        if (id != null) stmt.bindLong(1, id);
        String blockKey = entity.getBlockKey();
        if (blockKey != null) stmt.bindString(2, blockKey);
        stmt.bindLong(3, entity.getUserId());
        stmt.bindLong(4, entity.getColor());
        stmt.bindLong(5, entity.getType());
        stmt.bindLong(6, entity.getStartTime());
        stmt.bindLong(7, entity.getEndTime());
        String deviceIdent = entity.getDeviceIdent();
        if (deviceIdent != null) stmt.bindString(8, deviceIdent);
        // getData rebuilds the blob from loaded points, so edits to the point list are what get
        // saved. An empty list still gives a zero-length blob, not NULL; only null data with no
        // loaded points leaves DATA NULL.
        byte[] data = entity.getData();
        if (data != null) stmt.bindBlob(9, data);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, TrailsEntity entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the id column at the given offset, returning null when it is NULL.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public TrailsEntity readEntity(Cursor cursor, int offset) {
        TrailsEntity entity = new TrailsEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, TrailsEntity entity, int offset) {
        // Columns are read relative to offset; with offset 0, DATA is column 8.
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setBlockKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUserId(cursor.getLong(offset + 2));
        entity.setColor(cursor.getInt(offset + 3));
        entity.setType(cursor.getInt(offset + 4));
        entity.setStartTime(cursor.getLong(offset + 5));
        entity.setEndTime(cursor.getLong(offset + 6));
        entity.setDeviceIdent(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        // setData also drops any parsed points, so the next getPoints decodes this blob.
        entity.setData(cursor.isNull(offset + 8) ? null : cursor.getBlob(offset + 8));
    }

    @Override
    protected final Long updateKeyAfterInsert(TrailsEntity entity, long rowId) {
        // The generated row id is written back so the entity refers to its row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(TrailsEntity entity) {
        // A null entity gives a null key.
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(TrailsEntity entity) {
        // An entity without an id counts as not yet inserted.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
