/*
 * Holds one DAO per entity class over one database: the constructor clones each DAO's config from
 * the shared map, gives each clone an identity scope of the requested type, builds the DAOs with
 * this session and registers them under their entity classes.
 */
package com.meltatia.greendao;

import com.teldavo.ble.db.BMSRealTimeDataBean;
import com.teldavo.ble.db.BleDeviceListBean;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * {@inheritDoc}
 * 
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig bMSRealTimeDataBeanDaoConfig;
    private final DaoConfig bleDeviceListBeanDaoConfig;

    private final BMSRealTimeDataBeanDao bMSRealTimeDataBeanDao;
    private final BleDeviceListBeanDao bleDeviceListBeanDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The map must hold configs for both DAO classes, or get returns null and clone throws;
        // cloning keeps this session's identity scope apart from other sessions built from the
        // same map.
        bMSRealTimeDataBeanDaoConfig = daoConfigMap.get(BMSRealTimeDataBeanDao.class).clone();
        bMSRealTimeDataBeanDaoConfig.initIdentityScope(type);

        bleDeviceListBeanDaoConfig = daoConfigMap.get(BleDeviceListBeanDao.class).clone();
        bleDeviceListBeanDaoConfig.initIdentityScope(type);

        bMSRealTimeDataBeanDao = new BMSRealTimeDataBeanDao(bMSRealTimeDataBeanDaoConfig, this);
        bleDeviceListBeanDao = new BleDeviceListBeanDao(bleDeviceListBeanDaoConfig, this);

        // Registering maps each entity class to its DAO so the session's generic entity methods
        // can find it.
        registerDao(BMSRealTimeDataBean.class, bMSRealTimeDataBeanDao);
        registerDao(BleDeviceListBean.class, bleDeviceListBeanDao);
    }
    
    /**
     * Drops cached entities from both identity scopes so later loads read from the database again;
     * objects already handed out are not changed.
     */
    public void clear() {
        bMSRealTimeDataBeanDaoConfig.clearIdentityScope();
        bleDeviceListBeanDaoConfig.clearIdentityScope();
    }

    public BMSRealTimeDataBeanDao getBMSRealTimeDataBeanDao() {
        return bMSRealTimeDataBeanDao;
    }

    public BleDeviceListBeanDao getBleDeviceListBeanDao() {
        return bleDeviceListBeanDao;
    }

}
