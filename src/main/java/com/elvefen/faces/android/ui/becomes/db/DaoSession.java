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

    private final DaoConfig massDaobeanDaoConfig;
    private final DaoConfig recommondfriendbeanDaoConfig;

    private final MassDaobeanDao massDaobeanDao;
    private final RecommondfriendbeanDao recommondfriendbeanDao;

    public DaoSession(Database db, IdentityScopeType type,
            Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        massDaobeanDaoConfig = daoConfigMap.get(MassDaobeanDao.class).clone();
        massDaobeanDaoConfig.initIdentityScope(type);

        recommondfriendbeanDaoConfig = daoConfigMap.get(RecommondfriendbeanDao.class).clone();
        recommondfriendbeanDaoConfig.initIdentityScope(type);

        massDaobeanDao = new MassDaobeanDao(massDaobeanDaoConfig, this);
        recommondfriendbeanDao = new RecommondfriendbeanDao(recommondfriendbeanDaoConfig, this);

        registerDao(MassDaobean.class, massDaobeanDao);
        registerDao(Recommondfriendbean.class, recommondfriendbeanDao);
    }

    public void clear() {
        massDaobeanDaoConfig.clearIdentityScope();
        recommondfriendbeanDaoConfig.clearIdentityScope();
    }

    public MassDaobeanDao getMassDaobeanDao() {
        return massDaobeanDao;
    }

    public RecommondfriendbeanDao getRecommondfriendbeanDao() {
        return recommondfriendbeanDao;
    }
}
