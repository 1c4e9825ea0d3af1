/*
 * Builds one DAO per note table for a single session and registers each under its entity class, so
 * the session's generic entity methods find the right DAO. Each DAO gets its own clone of the
 * master's config with an identity scope of the requested type. clear empties those three caches.
 */
package cn.renrador.model.db;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

import cn.renrador.model.entity.note.BlockEntity;
import cn.renrador.model.entity.note.NoteEntity;
import cn.renrador.model.entity.note.TrailsEntity;

/**
 * The note storage's session: one DAO per entity, sharing one identity scope each.
 */
public class DaoSession extends AbstractDaoSession {
    private final DaoConfig noteEntityDaoConfig;
    private final DaoConfig blockEntityDaoConfig;
    private final DaoConfig trailsEntityDaoConfig;
    private final NoteEntityDao noteEntityDao;
    private final BlockEntityDao blockEntityDao;
    private final TrailsEntityDao trailsEntityDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // The config is cloned so the identity scope belongs to this session alone; two sessions
        // never share cached entities through the master's map.
        noteEntityDaoConfig = daoConfigMap.get(NoteEntityDao.class).clone();
        // greenDAO's AbstractDao takes its identity scope from the config when it is constructed,
        // so each scope is set up here before the DAOs are built below.
        noteEntityDaoConfig.initIdentityScope(type);
        blockEntityDaoConfig = daoConfigMap.get(BlockEntityDao.class).clone();
        blockEntityDaoConfig.initIdentityScope(type);
        trailsEntityDaoConfig = daoConfigMap.get(TrailsEntityDao.class).clone();
        trailsEntityDaoConfig.initIdentityScope(type);
        noteEntityDao = new NoteEntityDao(noteEntityDaoConfig, this);
        blockEntityDao = new BlockEntityDao(blockEntityDaoConfig, this);
        trailsEntityDao = new TrailsEntityDao(trailsEntityDaoConfig, this);
        registerDao(NoteEntity.class, noteEntityDao);
        registerDao(BlockEntity.class, blockEntityDao);
        registerDao(TrailsEntity.class, trailsEntityDao);
    }

    public void clear() {
        // After clearing, entities already handed out keep their state, but later loads build new
        // objects from the database.
        noteEntityDaoConfig.clearIdentityScope();
        blockEntityDaoConfig.clearIdentityScope();
        trailsEntityDaoConfig.clearIdentityScope();
    }

    public NoteEntityDao getNoteEntityDao() {
        return noteEntityDao;
    }

    public BlockEntityDao getBlockEntityDao() {
        return blockEntityDao;
    }

    public TrailsEntityDao getTrailsEntityDao() {
        return trailsEntityDao;
    }
}
