/*
 * Links one treatment to one tag with a level, stored in ZTREATMENT_TAGS; Treatment.getScoreFor
 * sums these levels.
 */
package com.telvenor.ic.base.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 疗法-标签-关系
 * <br />(`ZID`, `ZTREATMENTID`, `ZTAGID`, `ZLEVEL`, `tag`, `treatment`)
 * 
 */
@DatabaseTable(tableName = "ZTREATMENT_TAGS")
public class Treatment_Tag {
    @JsonIgnore(value = true)
    @DatabaseField(canBeNull = true, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    public Treatment treatment;

    /**
     * Local generated key; the server's own id goes to ZID through _id.
     */
    @JsonIgnore(value = true)
    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField(columnName = "ZID")
    @JsonProperty(value = "id")
    public String _id;

    @DatabaseField(columnName = "ZTREATMENTID")
    public String treatmentID;

    @DatabaseField(columnName = "ZTAGID")
    public int tagID;

    @DatabaseField(columnName = "ZLEVEL")
    public int level;

    /**
     * With foreignAutoCreate, saving this row also inserts a tag or treatment that has no id yet.
     */
    @JsonIgnore(value = true)
    @DatabaseField(canBeNull = true, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    public Tag tag;

}
