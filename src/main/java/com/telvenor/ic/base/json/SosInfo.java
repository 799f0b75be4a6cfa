/*
 * Maps one SOS entry to ZSOSINFO. Its methods array is Java-serialized into the single ZMETHOD
 * column, which requires SosMethod to be Serializable.
 */
package com.telvenor.ic.base.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 急救项, 其方法数组序列化后存在同一行
 */
@DatabaseTable(tableName = "ZSOSINFO")
public class SosInfo implements Serializable {

    private static final long serialVersionUID = 4052184312768539112L;

    @JsonIgnore(value = true)
    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField(columnName = "ZNAME")
    public String name;

    @DatabaseField(columnName = "ZEXPLAIN")
    public String explain;

    /**
     * Changing SosMethod's fields or its serialVersionUID can make existing ZMETHOD blobs
     * unreadable.
     */
    @DatabaseField(columnName = "ZMETHOD", dataType = DataType.SERIALIZABLE)
    public SosMethod[] method;

    public SosInfo() {
    }
}
