/*
 * Stores one test outcome in ZMYTESTRESULT. The chosen tag ids and the properties are kept as JSON
 * text, and the recommended treatment ids as one serialized list through StringListType. Each
 * result is linked to the MyTrouble it tested.
 */
package com.telvenor.ic.base.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.SerializableType;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

/**
 * 一次测试的结果; status -1 为待同步
 */
@DatabaseTable(tableName = "ZMYTESTRESULT")
public class MyTestResult {

    @DatabaseField(generatedId = true)
    private int id;

    /** 选中的标签 id, JSON 数组 */
    @DatabaseField(columnName = "ZTAGIDS")
    public String tagIDs;

    @DatabaseField(columnName = "ZSCORE")
    public int score;

    @DatabaseField(columnName = "ZTESTTIME")
    public Date testTime;

    /**
     * Auto-refresh loads the MyTrouble, and that trouble's own auto-refresh loads its User, with
     * each result that is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public MyTrouble myTrouble;

    /** 推荐的治疗方案 id */
    @DatabaseField(columnName = "ZTREATMENTS", persisterClass = StringListType.class)
    public List<String> treatments;

    /** 体质属性及其比例, JSON 对象 */
    @DatabaseField(columnName = "ZPROPERTYS")
    public String propertys;

    @DatabaseField(columnName = "ZSTATUS")
    public int status = -1;

    public MyTestResult() {
    }

    /**
     * Stores the list as a serialized blob; SERIALIZABLE itself refuses a field typed List.
     */
    public static class StringListType extends SerializableType {
        /**
         * ORMLite gets a persister instance through the static getSingleton, so the instance is
         * created once when the class loads.
         */
        private static final StringListType singleton = new StringListType();

        public static StringListType getSingleton() {
            return singleton;
        }

        private StringListType() {
            // The empty class list ties no field type to this persister, so a field must name it
            // through persisterClass.
            super(SqlType.SERIALIZABLE, new Class<?>[0]);
        }

        @Override
        public boolean isValidForField(Field field) {
            // Accepts any field whose declared type is List or a subtype, e.g. List<String> or
            // ArrayList<String>.
            return List.class.isAssignableFrom(field.getType());
        }
    }
}
