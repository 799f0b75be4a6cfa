/*
 * Maps a symptom group to ZTROUBLE. JSON fills tags, which has no database column, while stored
 * tags come back through the lazy _tags collection.
 */
package com.telvenor.ic.base.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 病症
 */
@DatabaseTable(tableName = "ZTROUBLE")
public class Trouble {

    @JsonIgnore(value = true)
    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField(columnName = "ZTROUBLEID")
    public String troubleID;

    @DatabaseField(columnName = "ZWARNING")
    public String warning;

    /*
     * JSON 中的标签, 单独存入 ZTAG
     */
    public Tag[] tags;

    /**
     * eager = false makes _tags query ZTAG when it is iterated, not when the Trouble loads.
     */
    @JsonIgnore(value = true)
    @ForeignCollectionField(eager = false)
    public ForeignCollection<Tag> _tags;

    public Trouble() {
    }
}
