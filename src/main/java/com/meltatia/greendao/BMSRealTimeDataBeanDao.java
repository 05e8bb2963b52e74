/*
 * Maps BMSRealTimeDataBean objects to rows of the BMSREAL_TIME_DATA_BEAN SQLite table through the
 * hooks greenDAO's AbstractDao calls during insert, update, query and delete. createTable and
 * dropTable manage the schema, bindValues writes the 25 fields into statement parameters 1 to 25,
 * and both readEntity methods read cursor columns offset to offset+24 back into a bean.
 * Properties, the CREATE TABLE text, both bindValues and both readEntity methods share one column
 * order, so a column added or moved must change in all of them. The Long id is null until insert,
 * when updateKeyAfterInsert stores the row id SQLite assigned.
 */
package com.meltatia.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.teldavo.ble.db.BMSRealTimeDataBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "BMSREAL_TIME_DATA_BEAN".
*/
public class BMSRealTimeDataBeanDao extends AbstractDao<BMSRealTimeDataBean, Long> {

    /**
     * Table name also spelled out literally in the SQL of createTable and dropTable, so a rename
     * has to change all three together.
     */
    public static final String TABLENAME = "BMSREAL_TIME_DATA_BEAN";

    /**
     * Properties of entity BMSRealTimeDataBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property gives ordinal, Java type, field name, primary-key flag and column name;
         * the ordinal is also the cursor column index relative to offset in readEntity, and only
         * Id is flagged as the key, on column _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Fields with primitive types, such as long here, map to NOT NULL columns, while boxed
         * Long and String fields, such as the next two, map to nullable ones.
         */
        public final static Property TimeStamp = new Property(1, long.class, "timeStamp", false, "TIME_STAMP");
        public final static Property TimeDateDec = new Property(2, Long.class, "timeDateDec", false, "TIME_DATE_DEC");
        public final static Property BleMacAddress = new Property(3, String.class, "bleMacAddress", false, "BLE_MAC_ADDRESS");
        public final static Property Soc = new Property(4, int.class, "soc", false, "SOC");
        public final static Property SurplusCapacity = new Property(5, float.class, "surplusCapacity", false, "SURPLUS_CAPACITY");
        public final static Property TotalVoltage = new Property(6, float.class, "totalVoltage", false, "TOTAL_VOLTAGE");
        public final static Property Electricity = new Property(7, float.class, "electricity", false, "ELECTRICITY");
        public final static Property Power = new Property(8, float.class, "power", false, "POWER");
        public final static Property CeilingVoltage = new Property(9, float.class, "ceilingVoltage", false, "CEILING_VOLTAGE");
        public final static Property MinimumVoltage = new Property(10, float.class, "minimumVoltage", false, "MINIMUM_VOLTAGE");
        public final static Property AvgVoltage = new Property(11, float.class, "avgVoltage", false, "AVG_VOLTAGE");
        public final static Property CycleIndex = new Property(12, int.class, "cycleIndex", false, "CYCLE_INDEX");
        public final static Property DropoutVoltage = new Property(13, float.class, "dropoutVoltage", false, "DROPOUT_VOLTAGE");
        public final static Property Humidity = new Property(14, float.class, "humidity", false, "HUMIDITY");
        public final static Property RatedChargingVoltage = new Property(15, float.class, "RatedChargingVoltage", false, "RATED_CHARGING_VOLTAGE");
        public final static Property RatedChargingCurrent = new Property(16, float.class, "RatedChargingCurrent", false, "RATED_CHARGING_CURRENT");
        public final static Property RatedDischargeCurrent = new Property(17, float.class, "RatedDischargeCurrent", false, "RATED_DISCHARGE_CURRENT");
        public final static Property RatedDischargePower = new Property(18, float.class, "RatedDischargePower", false, "RATED_DISCHARGE_POWER");
        public final static Property EquilibriumStatus = new Property(19, int.class, "equilibriumStatus", false, "EQUILIBRIUM_STATUS");
        public final static Property ChargeSwitch = new Property(20, int.class, "chargeSwitch", false, "CHARGE_SWITCH");
        public final static Property DischargeSwitch = new Property(21, int.class, "dischargeSwitch", false, "DISCHARGE_SWITCH");
        public final static Property ProtectStatus = new Property(22, int.class, "protectStatus", false, "PROTECT_STATUS");
        public final static Property Temperatures = new Property(23, String.class, "temperatures", false, "TEMPERATURES");
        public final static Property VoltageSeries = new Property(24, String.class, "voltageSeries", false, "VOLTAGE_SERIES");
    }


    public BMSRealTimeDataBeanDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Used by DaoSession, which passes its own cloned config so that this DAO's identity scope
     * belongs to that session.
     */
    public BMSRealTimeDataBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // IF NOT EXISTS lets the call run against a database that already has the table without an
        // SQL error; with false, a second call fails.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY, so it is SQLite's rowid alias, and AUTOINCREMENT keeps
        // SQLite from reusing the ids of deleted rows.
        db.execSQL("CREATE TABLE " + constraint + "\"BMSREAL_TIME_DATA_BEAN\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TIME_STAMP\" INTEGER NOT NULL ," + // 1: timeStamp
                "\"TIME_DATE_DEC\" INTEGER," + // 2: timeDateDec
                "\"BLE_MAC_ADDRESS\" TEXT," + // 3: bleMacAddress
                "\"SOC\" INTEGER NOT NULL ," + // 4: soc
                "\"SURPLUS_CAPACITY\" REAL NOT NULL ," + // 5: surplusCapacity
                "\"TOTAL_VOLTAGE\" REAL NOT NULL ," + // 6: totalVoltage
                "\"ELECTRICITY\" REAL NOT NULL ," + // 7: electricity
                "\"POWER\" REAL NOT NULL ," + // 8: power
                "\"CEILING_VOLTAGE\" REAL NOT NULL ," + // 9: ceilingVoltage
                "\"MINIMUM_VOLTAGE\" REAL NOT NULL ," + // 10: minimumVoltage
                "\"AVG_VOLTAGE\" REAL NOT NULL ," + // 11: avgVoltage
                "\"CYCLE_INDEX\" INTEGER NOT NULL ," + // 12: cycleIndex
                "\"DROPOUT_VOLTAGE\" REAL NOT NULL ," + // 13: dropoutVoltage
                "\"HUMIDITY\" REAL NOT NULL ," + // 14: humidity
                "\"RATED_CHARGING_VOLTAGE\" REAL NOT NULL ," + // 15: RatedChargingVoltage
                "\"RATED_CHARGING_CURRENT\" REAL NOT NULL ," + // 16: RatedChargingCurrent
                "\"RATED_DISCHARGE_CURRENT\" REAL NOT NULL ," + // 17: RatedDischargeCurrent
                "\"RATED_DISCHARGE_POWER\" REAL NOT NULL ," + // 18: RatedDischargePower
                "\"EQUILIBRIUM_STATUS\" INTEGER NOT NULL ," + // 19: equilibriumStatus
                "\"CHARGE_SWITCH\" INTEGER NOT NULL ," + // 20: chargeSwitch
                "\"DISCHARGE_SWITCH\" INTEGER NOT NULL ," + // 21: dischargeSwitch
                "\"PROTECT_STATUS\" INTEGER NOT NULL ," + // 22: protectStatus
                "\"TEMPERATURES\" TEXT," + // 23: temperatures
                "\"VOLTAGE_SERIES\" TEXT);"); // 24: voltageSeries
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Without IF EXISTS, dropping a table that is not there raises an SQL error; the stored
        // rows are lost either way.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BMSREAL_TIME_DATA_BEAN\"";
        db.execSQL(sql);
    }

    /**
     * Binding parameters are 1-based, so property ordinal n goes to parameter n+1, e.g.
     * voltageSeries at ordinal 24 binds to parameter 25. This overload and the SQLiteStatement one
     * below must put the same values in the same slots, so rows match whichever statement type is
     * used.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, BMSRealTimeDataBean entity) {
        // Statements are reused across entities, so old bindings must be cleared; without this a
        // null field skipped below would keep the previous entity's value instead of becoming
        // NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id is left unbound and so inserts NULL into _id, which makes SQLite assign the
        // next row id; a set id is written as is, and a plain insert with an id already in the
        // table conflicts with the primary key.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // timeStamp is a primitive long, so it is bound on every call and the NOT NULL column
        // never receives NULL from here.
        stmt.bindLong(2, entity.getTimeStamp());
 
        // TIME_DATE_DEC is nullable, so unlike TIME_STAMP a null value is stored as NULL and read
        // back as null.
        Long timeDateDec = entity.getTimeDateDec();
        if (timeDateDec != null) {
            stmt.bindLong(3, timeDateDec);
        }
 
        // A null MAC address is stored as NULL; no column here is unique, so several rows may
        // share one address.
        String bleMacAddress = entity.getBleMacAddress();
        if (bleMacAddress != null) {
            stmt.bindString(4, bleMacAddress);
        }
        // int fields are widened to long and float fields to double for binding; e.g. 3.7f is
        // stored as about 3.7000000477 and getFloat narrows it back to 3.7f on read.
        stmt.bindLong(5, entity.getSoc());
        stmt.bindDouble(6, entity.getSurplusCapacity());
        stmt.bindDouble(7, entity.getTotalVoltage());
        stmt.bindDouble(8, entity.getElectricity());
        stmt.bindDouble(9, entity.getPower());
        stmt.bindDouble(10, entity.getCeilingVoltage());
        stmt.bindDouble(11, entity.getMinimumVoltage());
        stmt.bindDouble(12, entity.getAvgVoltage());
        stmt.bindLong(13, entity.getCycleIndex());
        stmt.bindDouble(14, entity.getDropoutVoltage());
        stmt.bindDouble(15, entity.getHumidity());
        stmt.bindDouble(16, entity.getRatedChargingVoltage());
        stmt.bindDouble(17, entity.getRatedChargingCurrent());
        stmt.bindDouble(18, entity.getRatedDischargeCurrent());
        stmt.bindDouble(19, entity.getRatedDischargePower());
        stmt.bindLong(20, entity.getEquilibriumStatus());
        stmt.bindLong(21, entity.getChargeSwitch());
        stmt.bindLong(22, entity.getDischargeSwitch());
        stmt.bindLong(23, entity.getProtectStatus());
 
        String temperatures = entity.getTemperatures();
        if (temperatures != null) {
            stmt.bindString(24, temperatures);
        }
 
        // VOLTAGE_SERIES is last both here as parameter 25 and in the table, so a column added
        // after it needs parameter 26 and cursor column offset+25.
        String voltageSeries = entity.getVoltageSeries();
        if (voltageSeries != null) {
            stmt.bindString(25, voltageSeries);
        }
    }

    /**
     * Same mapping as the DatabaseStatement overload above, written against Android's
     * SQLiteStatement directly; any change to one must be copied to the other.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, BMSRealTimeDataBean entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getTimeStamp());
 
        Long timeDateDec = entity.getTimeDateDec();
        if (timeDateDec != null) {
            stmt.bindLong(3, timeDateDec);
        }
 
        String bleMacAddress = entity.getBleMacAddress();
        if (bleMacAddress != null) {
            stmt.bindString(4, bleMacAddress);
        }
        stmt.bindLong(5, entity.getSoc());
        stmt.bindDouble(6, entity.getSurplusCapacity());
        stmt.bindDouble(7, entity.getTotalVoltage());
        stmt.bindDouble(8, entity.getElectricity());
        stmt.bindDouble(9, entity.getPower());
        stmt.bindDouble(10, entity.getCeilingVoltage());
        stmt.bindDouble(11, entity.getMinimumVoltage());
        stmt.bindDouble(12, entity.getAvgVoltage());
        stmt.bindLong(13, entity.getCycleIndex());
        stmt.bindDouble(14, entity.getDropoutVoltage());
        stmt.bindDouble(15, entity.getHumidity());
        stmt.bindDouble(16, entity.getRatedChargingVoltage());
        stmt.bindDouble(17, entity.getRatedChargingCurrent());
        stmt.bindDouble(18, entity.getRatedDischargeCurrent());
        stmt.bindDouble(19, entity.getRatedDischargePower());
        stmt.bindLong(20, entity.getEquilibriumStatus());
        stmt.bindLong(21, entity.getChargeSwitch());
        stmt.bindLong(22, entity.getDischargeSwitch());
        stmt.bindLong(23, entity.getProtectStatus());
 
        String temperatures = entity.getTemperatures();
        if (temperatures != null) {
            stmt.bindString(24, temperatures);
        }
 
        String voltageSeries = entity.getVoltageSeries();
        if (voltageSeries != null) {
            stmt.bindString(25, voltageSeries);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads _id at offset; isNull is checked first because getLong returns a primitive and
        // cannot give null for a NULL column.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public BMSRealTimeDataBean readEntity(Cursor cursor, int offset) {
        // Builds a new bean from columns offset to offset+24 in Properties order, and the
        // constructor's arguments must follow that same order. offset lets a query place other
        // columns first: with offset 3, _id is read from column 3 and voltageSeries from column
        // 27. Nullable columns go through isNull so they become null; primitive columns are read
        // directly.
        BMSRealTimeDataBean entity = new BMSRealTimeDataBean(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // timeStamp
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // timeDateDec
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // bleMacAddress
            cursor.getInt(offset + 4), // soc
            cursor.getFloat(offset + 5), // surplusCapacity
            cursor.getFloat(offset + 6), // totalVoltage
            cursor.getFloat(offset + 7), // electricity
            cursor.getFloat(offset + 8), // power
            cursor.getFloat(offset + 9), // ceilingVoltage
            cursor.getFloat(offset + 10), // minimumVoltage
            cursor.getFloat(offset + 11), // avgVoltage
            cursor.getInt(offset + 12), // cycleIndex
            cursor.getFloat(offset + 13), // dropoutVoltage
            cursor.getFloat(offset + 14), // humidity
            cursor.getFloat(offset + 15), // RatedChargingVoltage
            cursor.getFloat(offset + 16), // RatedChargingCurrent
            cursor.getFloat(offset + 17), // RatedDischargeCurrent
            cursor.getFloat(offset + 18), // RatedDischargePower
            cursor.getInt(offset + 19), // equilibriumStatus
            cursor.getInt(offset + 20), // chargeSwitch
            cursor.getInt(offset + 21), // dischargeSwitch
            cursor.getInt(offset + 22), // protectStatus
            cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23), // temperatures
            cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24) // voltageSeries
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, BMSRealTimeDataBean entity, int offset) {
        // Overwrites every field of an existing bean from the same columns, so a held object can
        // be refreshed in place without making a new one; the same order and null handling as the
        // constructor form apply.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTimeStamp(cursor.getLong(offset + 1));
        entity.setTimeDateDec(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setBleMacAddress(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSoc(cursor.getInt(offset + 4));
        entity.setSurplusCapacity(cursor.getFloat(offset + 5));
        entity.setTotalVoltage(cursor.getFloat(offset + 6));
        entity.setElectricity(cursor.getFloat(offset + 7));
        entity.setPower(cursor.getFloat(offset + 8));
        entity.setCeilingVoltage(cursor.getFloat(offset + 9));
        entity.setMinimumVoltage(cursor.getFloat(offset + 10));
        entity.setAvgVoltage(cursor.getFloat(offset + 11));
        entity.setCycleIndex(cursor.getInt(offset + 12));
        entity.setDropoutVoltage(cursor.getFloat(offset + 13));
        entity.setHumidity(cursor.getFloat(offset + 14));
        entity.setRatedChargingVoltage(cursor.getFloat(offset + 15));
        entity.setRatedChargingCurrent(cursor.getFloat(offset + 16));
        entity.setRatedDischargeCurrent(cursor.getFloat(offset + 17));
        entity.setRatedDischargePower(cursor.getFloat(offset + 18));
        entity.setEquilibriumStatus(cursor.getInt(offset + 19));
        entity.setChargeSwitch(cursor.getInt(offset + 20));
        entity.setDischargeSwitch(cursor.getInt(offset + 21));
        entity.setProtectStatus(cursor.getInt(offset + 22));
        entity.setTemperatures(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        entity.setVoltageSeries(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(BMSRealTimeDataBean entity, long rowId) {
        // rowId is what SQLite's insert returned; because _id aliases the rowid it equals the new
        // row's _id, and storing it on the bean lets later update and delete calls find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(BMSRealTimeDataBean entity) {
        // A null entity gives a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(BMSRealTimeDataBean entity) {
        // Unlike getKey, entity must not be null here. A bean whose id was never set or was set to
        // null counts as having no key.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets AbstractDao run UPDATE statements for this entity, matched by its
        // key.
        return true;
    }
    
}
