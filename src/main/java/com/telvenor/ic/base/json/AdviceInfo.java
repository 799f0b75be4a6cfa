/*
 * Maps a home advice entry both to the ZADVICEINFO table and to JSON. The local id is generated by
 * the database and kept out of JSON.
 */
package com.telvenor.ic.base.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 首页建议; type 为 "match", "pianfang" 或 "shicai"
 */
@DatabaseTable(tableName = "ZADVICEINFO")
public class AdviceInfo {

    /**
     * ORMLite assigns this key on insert, and JsonIgnore keeps it out of parsing and output.
     */
    @JsonIgnore(value = true)
    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField(columnName = "ZTYPE")
    public String type;

    @DatabaseField(columnName = "ZTITLE")
    public String title;

    @DatabaseField(columnName = "ZLINK")
    public String link;

    public AdviceInfo() {
    }
}
