/*
 * Stores known Bluetooth devices, a MAC address and a name each, in the greenDAO database
 * teldavoBMS.db through one shared instance. The constructor opens a writable database, starts a
 * DaoSession and takes the BleDeviceListBean DAO. Every read, write and delete goes through that
 * DAO, and rows are looked up by MAC address.
 */
package com.teldavo.ble.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.meltatia.greendao.BleDeviceListBeanDao;
import com.meltatia.greendao.DaoMaster;
import com.meltatia.greendao.DaoSession;

import java.util.List;

public class BleDeviceController {
    private final String dbNameStr = "teldavoBMS.db";
    private Context context;
    private DaoMaster.DevOpenHelper mHelper;
    private static BleDeviceController mDbController;
    private DaoMaster mDaoMaster;
    private DaoSession mDaoSession;

    private BleDeviceListBeanDao beanDao;

    public BleDeviceController(Context context){
        this.context = context;
        mHelper= new DaoMaster.DevOpenHelper(context, dbNameStr, null);
        mDaoMaster = new DaoMaster(getWritableDatabase());
        mDaoSession = mDaoMaster.newSession();

        beanDao = mDaoSession.getBleDeviceListBeanDao();
    }

    /**
     * Only the first caller's context is used; any context passed later is ignored while the
     * instance exists.
     */
    public static BleDeviceController getInstance(Context context){
        if (mDbController == null) {
            synchronized (BleDeviceController.class) {
                if (mDbController == null) {
                    mDbController = new BleDeviceController(context);
                }
            }
        }
        return mDbController;
    }

    private SQLiteDatabase getReadableDatabase(){
        if (mHelper == null) {
                mHelper = new DaoMaster.DevOpenHelper(context, dbNameStr, null);
        }
        SQLiteDatabase db = mHelper.getReadableDatabase();
        return db;
    }

    /**
     * Recreates the helper if it is null; the constructor calls this to open the database for the
     * DaoMaster.
     */
    private SQLiteDatabase getWritableDatabase(){
        if (mHelper == null) {
            mHelper = new DaoMaster.DevOpenHelper(context, dbNameStr, null);
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        return db;
    }

    public void insertOrReplace(BleDeviceListBean bean) {
        // Writes the bean inside a greenDAO transaction.
        beanDao.insertOrReplaceInTx(bean);
    }

    public long insert(BleDeviceListBean bean) {
        return beanDao.insert(bean);
    }

    public void update(BleDeviceListBean bean) {
        // Looks up the stored row with the same MAC and writes the passed bean's name into it; the
        // table has no key, so the row is matched by its MAC.
        BleDeviceListBean dataBean = beanDao.queryBuilder().where(BleDeviceListBeanDao.Properties.BleMacAddress.eq(bean.getBleMacAddress())).build().unique();
        // If no row has this MAC, nothing is written.
        if (dataBean != null) {
            beanDao.getDatabase().execSQL("UPDATE \"" + BleDeviceListBeanDao.TABLENAME + "\" SET \"" + BleDeviceListBeanDao.Properties.BleName.columnName
                    + "\"=? WHERE \"" + BleDeviceListBeanDao.Properties.BleMacAddress.columnName + "\"=?", new Object[]{bean.getBleName(), bean.getBleMacAddress()});
        }
    }

    public BleDeviceListBean searchByWhereSingle(String bleMacAddress) {
        // Returns null when no row has this MAC; greenDAO's unique() throws if more than one row
        // matches.
        BleDeviceListBean dataBean = beanDao.queryBuilder().where(BleDeviceListBeanDao.Properties.BleMacAddress.eq(bleMacAddress)).build().unique();
        return dataBean;
    }

    public List<BleDeviceListBean> searchByWhere(String bleMacAddress) {
        // Returns every device except the one with the given MAC.
        List<BleDeviceListBean> infoList = beanDao.queryBuilder().where(BleDeviceListBeanDao.Properties.BleMacAddress.notEq(bleMacAddress)).build().list();
        return infoList;
    }

    public List<BleDeviceListBean> searchAll() {
        List<BleDeviceListBean> beanlist = beanDao.queryBuilder().list();
        return beanlist;
    }

    public void delete(String bleMacAddress) {
        // Deletes matching rows in SQL without detaching entity objects the session has already
        // loaded.
        beanDao.queryBuilder().where(BleDeviceListBeanDao.Properties.BleMacAddress.eq(bleMacAddress))
                .buildDelete().executeDeleteWithoutDetachingEntities();
    }
}
