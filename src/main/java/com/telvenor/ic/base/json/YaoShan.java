/*
 * Maps one entry to ZYAOSHAN, filled from JSON by matching public field names, with every content
 * field kept as text.
 */
package com.telvenor.ic.base.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 药膳
 */
@DatabaseTable(tableName = "ZYAOSHAN")
public class YaoShan {

    @JsonIgnore(value = true)
    @DatabaseField(generatedId = true)
    private Integer id;

    /**
     * yaoShanId is the key carried in the data, separate from the generated row id; SosMethod.ID
     * refers to it when that method's type is "yaoshan".
     */
    @DatabaseField(columnName = "ZYAOSHANID")
    public String yaoShanId;

    @DatabaseField(columnName = "ZNAME")
    public String name;

    @DatabaseField(columnName = "ZSHICAI")
    public String shicai;

    @DatabaseField(columnName = "ZMETHOD")
    public String method;

    @DatabaseField(columnName = "ZEFFECT")
    public String effect;

    @DatabaseField(columnName = "ZCONTIME")
    public String contime;

    @DatabaseField(columnName = "ZREF")
    public String ref;

    @DatabaseField(columnName = "ZTYPE")
    public String type;

    public YaoShan() {
    }
}
