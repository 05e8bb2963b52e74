/*
 * Singleton wrapper around a greenDAO session for the teldavoBMS.db database, giving insert,
 * update, query and delete access to real-time BMS records. The constructor opens a writable
 * database through a DevOpenHelper and caches the record DAO, which every method then uses.
 * Inserts stamp the record with the current time in seconds and a formatted hour-minute number,
 * and clear the id so the database assigns a new one.
 */
package com.teldavo.ble.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.teldavo.ble.util.LogUtils;
import com.teldavo.ble.util.RxTimeTool;
import com.meltatia.greendao.BMSRealTimeDataBeanDao;
import com.meltatia.greendao.DaoMaster;
import com.meltatia.greendao.DaoSession;

import java.util.List;

public class BMSRealTimeController {
    public static final String dbNameStr = "teldavoBMS.db";
    private static BMSRealTimeController mDbController;
    private Context context;
    private DaoMaster mDaoMaster;
    private DaoSession mDaoSession;

    private DaoMaster.DevOpenHelper mHelper;
    private BMSRealTimeDataBeanDao beanDao;

    /**
     * 获取单例引用
     */
    public static BMSRealTimeController getInstance(Context context) {
        // Double-checked creation. Only the application context is kept, so the first caller's
        // Activity is not retained by the singleton.
        if (mDbController == null) {
            synchronized (BMSRealTimeController.class) {
                if (mDbController == null) {
                    mDbController = new BMSRealTimeController(context.getApplicationContext());
                }
            }
        }
        return mDbController;
    }


    public BMSRealTimeController(Context context) {
        this.context = context;
        mHelper = new DaoMaster.DevOpenHelper(context, dbNameStr, null);
        mDaoMaster = new DaoMaster(getWritableDatabase());
        mDaoSession = mDaoMaster.newSession();
        beanDao = mDaoSession.getBMSRealTimeDataBeanDao();
    }

    /**
     * Recreates the helper if it is null. Both database accessors share the same helper and
     * database file.
     */
    private SQLiteDatabase getReadableDatabase() {
        if (mHelper == null) {
            mHelper = new DaoMaster.DevOpenHelper(context, dbNameStr, null);
        }
        SQLiteDatabase db = mHelper.getReadableDatabase();
        return db;
    }

    private SQLiteDatabase getWritableDatabase() {
        if (mHelper == null) {
            mHelper = new DaoMaster.DevOpenHelper(context, dbNameStr, null);
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        return db;
    }



    /**
     * 用于插入或替换数据
     */
    public void insertOrReplace(BMSRealTimeDataBean bean) {
        if (bean == null) {
            return;
        }

        // Seconds since epoch; the formatter takes milliseconds, so timeDateDec is formatted
        // from timeS * 1000.
        long timeS = System.currentTimeMillis() / 1000;
        bean.setTimeStamp(timeS);
        // Formats timeS * 1000 ms with formatDate_HHMM and parses the result as a long. The
        // formatted text must consist of digits only, or parseLong throws NumberFormatException.
        bean.setTimeDateDec(Long.parseLong(RxTimeTool.milliseconds2String(timeS * 1000,RxTimeTool.formatDate_HHMM)));
        // Clearing the id makes every call add a new row rather than replace an existing one,
        // since greenDAO keys replacement on the primary key.
        bean.setId(null);
        LogUtils.i("--sql:", "===实时数据写入数据库====》》:" + bean.toString());
        beanDao.insertOrReplaceInTx(bean);
    }

    /**
     * Same stamping as insertOrReplace, but returns the new row id from the DAO, or 0 for a null
     * bean.
     */
    public long insert(BMSRealTimeDataBean bean) {
        if (bean == null) {
            return 0;
        }
        long timeS = System.currentTimeMillis() / 1000;
        bean.setTimeStamp(timeS);
        bean.setTimeDateDec(Long.parseLong(RxTimeTool.milliseconds2String(timeS * 1000,RxTimeTool.formatDate_HHMM)));
        bean.setId(null);
        LogUtils.i("--sql:", "===实时数据写入数据库====》》:" + bean.toString());
        return beanDao.insert(bean);
    }


    /**
     * 用于修改数据
     */
    public void update(BMSRealTimeDataBean bean) {
        if (bean == null) {
            return;
        }
        // Updates only when a row with the bean's id already exists; otherwise the call does
        // nothing.
        BMSRealTimeDataBean dataBean = beanDao.queryBuilder()
                .where(BMSRealTimeDataBeanDao.Properties.Id.eq(bean.getId()))
                .build()
                .unique();
        if (dataBean != null) {
            beanDao.update(bean);
        }
    }

    /**
     * 按Id查询数据,返回单个实体类Bean
     */
    public BMSRealTimeDataBean searchByWhereSingle(String id) {
        // unique() returns null when no row matches.
        BMSRealTimeDataBean dataBean = beanDao.queryBuilder()
                .where(BMSRealTimeDataBeanDao.Properties.Id.eq(id))
                .build()
                .unique();
        return dataBean;
    }

    public List<BMSRealTimeDataBean> searchByWhereTime(long time1, long time2, String bleMacAddress) {
        // Returns at most the 500 highest-id rows for the given MAC address, newest first.
        List<BMSRealTimeDataBean> list = beanDao.queryBuilder()
                .where(BMSRealTimeDataBeanDao.Properties.BleMacAddress.eq(bleMacAddress))
                .orderDesc(BMSRealTimeDataBeanDao.Properties.Id)
                .limit(500)
                .list();
        return list;
    }

    /**
     * 查询数据,查询所有
     */
    public List<BMSRealTimeDataBean> searchAll() {
        List<BMSRealTimeDataBean> dataBean = beanDao.queryBuilder()
                .list();
        return dataBean;
    }


    /**
     * 删除一个数据
     */
    public void delete(String id) {
        // Runs a DELETE query for the matching id; if no row matches, nothing is deleted.
        beanDao.queryBuilder().where(BMSRealTimeDataBeanDao.Properties.Id.eq(id)).buildDelete().executeDeleteWithoutDetachingEntities();
    }


    /**
     * 删除所有数据
     */
    public void deleteAll() {
        beanDao.deleteAll();
    }
}
