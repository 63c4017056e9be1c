/*
 * Builds one dao per registered entity from the master's config map and exposes each through a
 * getter. Each config is cloned, so this session's identity scope (the object cache it sets up) is
 * its own and not shared with other sessions of the same master. registerDao links each entity
 * class to its dao so that the base class's generic entity calls can find it.
 */
package com.elvefen.faces.android.ui.becomes.db;

import com.elvefen.faces.android.ui.mms.mass.dao.MassDaobean;
import com.elvefen.faces.android.ui.mms.mass.dao.MassDaobeanDao;
import com.elvefen.faces.android.ui.recommendfriend.recommend.Recommondfriendbean;
import com.elvefen.faces.android.ui.recommendfriend.recommend.RecommondfriendbeanDao;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * greenDAO session over the app's small entity database: hands out one dao per entity, the
 * scheduled mass messages (MassDaobean) and the recommended agents (Recommondfriendbean).
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Kept so that clear can reach each identity scope.
     */
    private final DaoConfig massDaobeanDaoConfig;
    private final DaoConfig recommondfriendbeanDaoConfig;
    private final DaoConfig bgImageBeanDaoConfig;

    private final MassDaobeanDao massDaobeanDao;
    private final RecommondfriendbeanDao recommondfriendbeanDao;
    private final BgImageBeanDao bgImageBeanDao;

    public DaoSession(Database db, IdentityScopeType type,
            Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // Map.get returns null unless DaoMaster registered this dao class, and then the clone call
        // throws.
        massDaobeanDaoConfig = daoConfigMap.get(MassDaobeanDao.class).clone();
        massDaobeanDaoConfig.initIdentityScope(type);

        recommondfriendbeanDaoConfig = daoConfigMap.get(RecommondfriendbeanDao.class).clone();
        recommondfriendbeanDaoConfig.initIdentityScope(type);

        bgImageBeanDaoConfig = daoConfigMap.get(BgImageBeanDao.class).clone();
        bgImageBeanDaoConfig.initIdentityScope(type);

        massDaobeanDao = new MassDaobeanDao(massDaobeanDaoConfig, this);
        recommondfriendbeanDao = new RecommondfriendbeanDao(recommondfriendbeanDaoConfig, this);
        bgImageBeanDao = new BgImageBeanDao(bgImageBeanDaoConfig, this);

        // The three entity classes here must match the daos built above.
        registerDao(MassDaobean.class, massDaobeanDao);
        registerDao(Recommondfriendbean.class, recommondfriendbeanDao);
        registerDao(BgImageBean.class, bgImageBeanDao);
    }

    /**
     * Empties all three caches so that later loads read fresh objects from the database; stored
     * rows are untouched.
     */
    public void clear() {
        massDaobeanDaoConfig.clearIdentityScope();
        recommondfriendbeanDaoConfig.clearIdentityScope();
        bgImageBeanDaoConfig.clearIdentityScope();
    }

    public MassDaobeanDao getMassDaobeanDao() {
        return massDaobeanDao;
    }

    public RecommondfriendbeanDao getRecommondfriendbeanDao() {
        return recommondfriendbeanDao;
    }

    public BgImageBeanDao getBgImageBeanDao() {
        return bgImageBeanDao;
    }
}
