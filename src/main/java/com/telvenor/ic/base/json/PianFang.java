/*
 * Maps one entry of the ZPIANFANG table. It is filled from JSON by matching public field names,
 * while the generated id stays out of JSON.
 */
package com.telvenor.ic.base.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 偏方
 */
@DatabaseTable(tableName = "ZPIANFANG")
public class PianFang {

    @JsonIgnore(value = true)
    @DatabaseField(generatedId = true)
    private Integer id;

    /**
     * pfid is the key carried in the data, separate from the generated row id.
     */
    @DatabaseField(columnName = "ZPFID")
    public String pfid;

    @DatabaseField(columnName = "ZPFNAME")
    public String pfname;

    @DatabaseField(columnName = "ZZHULIAO")
    public String zhuliao;

    @DatabaseField(columnName = "ZZUOFA")
    public String zuofa;

    @DatabaseField(columnName = "ZGONGXIAO")
    public String gongxiao;

    public PianFang() {
    }
}
