/*
 * Maps BleDeviceListBean objects to rows of BLE_DEVICE_LIST_BEAN, a two-column table of device
 * address and name with no primary key. bindValues writes the two strings into parameters 1 and 2,
 * and readEntity reads them from cursor columns offset and offset+1; because the key type is Void,
 * the key methods return only null or false.
 */
package com.meltatia.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.teldavo.ble.db.BleDeviceListBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "BLE_DEVICE_LIST_BEAN".
*/
public class BleDeviceListBeanDao extends AbstractDao<BleDeviceListBean, Void> {

    public static final String TABLENAME = "BLE_DEVICE_LIST_BEAN";

    /**
     * Properties of entity BleDeviceListBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Neither property is flagged as key, so nothing in the table stops two rows with the same
         * BLE_MAC_ADDRESS.
         */
        public final static Property BleMacAddress = new Property(0, String.class, "bleMacAddress", false, "BLE_MAC_ADDRESS");
        public final static Property BleName = new Property(1, String.class, "bleName", false, "BLE_NAME");
    }


    public BleDeviceListBeanDao(DaoConfig config) {
        super(config);
    }
    
    public BleDeviceListBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Both columns are TEXT without NOT NULL, matching the null checks in bindValues and
        // readEntity.
        db.execSQL("CREATE TABLE " + constraint + "\"BLE_DEVICE_LIST_BEAN\" (" +
                "\"BLE_MAC_ADDRESS\" TEXT," + // 0: bleMacAddress
                "\"BLE_NAME\" TEXT);"); // 1: bleName
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BLE_DEVICE_LIST_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, BleDeviceListBean entity) {
        // Clearing first makes a null address or name insert as NULL instead of reusing the
        // previous entity's string.
        stmt.clearBindings();
 
        String bleMacAddress = entity.getBleMacAddress();
        if (bleMacAddress != null) {
            stmt.bindString(1, bleMacAddress);
        }
 
        String bleName = entity.getBleName();
        if (bleName != null) {
            stmt.bindString(2, bleName);
        }
    }

    /**
     * Mirror of the overload above for Android's SQLiteStatement; the two have to stay in step.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, BleDeviceListBean entity) {
        stmt.clearBindings();
 
        String bleMacAddress = entity.getBleMacAddress();
        if (bleMacAddress != null) {
            stmt.bindString(1, bleMacAddress);
        }
 
        String bleName = entity.getBleName();
        if (bleName != null) {
            stmt.bindString(2, bleName);
        }
    }

    @Override
    public Void readKey(Cursor cursor, int offset) {
        // With no key column there is nothing to read, so every row gives a null key.
        return null;
    }    

    /** @inheritdoc */
    @Override
    public BleDeviceListBean readEntity(Cursor cursor, int offset) {
        // Column offset holds the address and offset+1 the name, e.g. with offset 2 they come from
        // columns 2 and 3.
        BleDeviceListBean entity = new BleDeviceListBean(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // bleMacAddress
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // bleName
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, BleDeviceListBean entity, int offset) {
        // Refreshes an existing bean in place from the same two columns.
        entity.setBleMacAddress(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setBleName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
     }
    
    /** @inheritdoc */
    @Override
    protected final Void updateKeyAfterInsert(BleDeviceListBean entity, long rowId) {
        // Unsupported or missing PK type
        return null;
    }
    
    /** @inheritdoc */
    @Override
    public Void getKey(BleDeviceListBean entity) {
        // getKey and hasKey report no key for every entity, so these rows cannot be found by key
        // and the row id from an insert is not kept on the bean.
        return null;
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(BleDeviceListBean entity) {
        return false;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
