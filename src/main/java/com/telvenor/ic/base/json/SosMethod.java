/*
 * One SOS method, stored inside SosInfo's serialized ZMETHOD column and also mapped to a
 * ZSOSMETHOD table of its own.
 */
package com.telvenor.ic.base.json;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 急救方法; type 为 "treatment", "pianfang" 或 "yaoshan", ID 为对应条目的编号
 */
@DatabaseTable(tableName = "ZSOSMETHOD")
public class SosMethod implements Serializable {

    /**
     * Must stay fixed, because stored ZMETHOD blobs are read back against this value.
     */
    private static final long serialVersionUID = -2917443527103958521L;

    @DatabaseField(columnName = "ZTYPE")
    public String type;

    @DatabaseField(columnName = "ZID")
    public String ID;

    @DatabaseField(columnName = "ZNAME")
    public String name;

    public SosMethod() {
    }
}
