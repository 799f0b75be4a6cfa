/*
 * Maps one tip sentence to ZTIP, tied to a tag through the tagID it shares with Tag rows.
 */
package com.telvenor.ic.base.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 每日一句, 按标签归类
 */
@DatabaseTable(tableName = "ZTIP")
public class Tip {

    @JsonIgnore(value = true)
    @DatabaseField(generatedId = true)
    private Integer id;

    /**
     * A plain int, not a foreign key, so the database enforces no link to ZTAG.
     */
    @DatabaseField(columnName = "ZTAGID")
    public int tagID;

    @DatabaseField(columnName = "ZTIP")
    public String tip;

    public Tip() {
    }
}
