/*
 * Maps NoteEntity objects to rows of the NOTE_ENTITY table through greenDAO. createTable and
 * dropTable manage the table, bindValues copies the eight fields into a statement, and readEntity
 * fills an entity from a cursor row starting at a given offset. The Properties ordinals, the
 * CREATE TABLE column order, the bind indexes (ordinal plus one) and the cursor offsets must stay
 * aligned. Insert writes the generated row id back into the entity through updateKeyAfterInsert.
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

import cn.renrador.model.entity.note.NoteEntity;

/**
 * DAO for table "NOTE_ENTITY".
 */
public class NoteEntityDao extends AbstractDao<NoteEntity, Long> {

    public static final String TABLENAME = "NOTE_ENTITY";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Key = new Property(1, String.class, "key", false, "KEY");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property CreateTime = new Property(3, long.class, "createTime", false, "CREATE_TIME");
        public final static Property ModifyTime = new Property(4, long.class, "modifyTime", false, "MODIFY_TIME");
        public final static Property DeviceType = new Property(5, int.class, "deviceType", false, "DEVICE_TYPE");
        public final static Property Horizontal = new Property(6, int.class, "horizontal", false, "HORIZONTAL");
        /**
         * The Java field is named isPrivate but the column is PRIVATE; queries built from this
         * Property use the column name.
         */
        public final static Property Private = new Property(7, int.class, "isPrivate", false, "PRIVATE");
    }

    public NoteEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // The two times, DEVICE_TYPE, HORIZONTAL and PRIVATE are NOT NULL because their fields are
        // primitives; KEY and TITLE may be NULL.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"NOTE_ENTITY\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,"
                + "\"KEY\" TEXT,\"TITLE\" TEXT,\"CREATE_TIME\" INTEGER NOT NULL ,\"MODIFY_TIME\" INTEGER NOT NULL ,"
                + "\"DEVICE_TYPE\" INTEGER NOT NULL ,\"HORIZONTAL\" INTEGER NOT NULL ,\"PRIVATE\" INTEGER NOT NULL );");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NOTE_ENTITY\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, NoteEntity entity) {
        // Resets all parameters to NULL, so a null key or title skipped below is stored as NULL
        // rather than a value left from an earlier bind.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id stays unbound, letting AUTOINCREMENT choose the row id.
        if (id != null) stmt.bindLong(1, id);
        String key = entity.getKey();
        if (key != null) stmt.bindString(2, key);
        String title = entity.getTitle();
        if (title != null) stmt.bindString(3, title);
        // Primitive fields are always bound, so a time never set is stored as 0, not NULL.
        stmt.bindLong(4, entity.getCreateTime());
        stmt.bindLong(5, entity.getModifyTime());
        // The int fields widen to long for bindLong and come back through getInt in readEntity.
        stmt.bindLong(6, entity.getDeviceType());
        stmt.bindLong(7, entity.getHorizontal());
        stmt.bindLong(8, entity.getPrivate());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, NoteEntity entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public NoteEntity readEntity(Cursor cursor, int offset) {
        NoteEntity entity = new NoteEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, NoteEntity entity, int offset) {
        // Columns are read relative to offset. With offset 0, for example, the id is column 0 and
        // PRIVATE is column 7.
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        // The times and flags are read without null checks, because their columns are NOT NULL.
        entity.setCreateTime(cursor.getLong(offset + 3));
        entity.setModifyTime(cursor.getLong(offset + 4));
        entity.setDeviceType(cursor.getInt(offset + 5));
        entity.setHorizontal(cursor.getInt(offset + 6));
        entity.setPrivate(cursor.getInt(offset + 7));
    }

    @Override
    protected final Long updateKeyAfterInsert(NoteEntity entity, long rowId) {
        // The SQLite row id becomes the entity's id, so later updates and deletes target this row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(NoteEntity entity) {
        // A null entity gives a null key instead of failing.
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(NoteEntity entity) {
        // An entity with no id is treated as not yet inserted.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
