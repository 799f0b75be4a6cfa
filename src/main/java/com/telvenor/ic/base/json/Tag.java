/*
 * Maps one symptom tag to ZTAG under its Trouble. In JSON, tags arrive inside a Trouble, and the
 * trouble link, which JSON ignores, must be set in code before storing.
 */
package com.telvenor.ic.base.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 症状标签; type 1-4 为量表分组, score 为扣分, property 为 "a,b" 或 "a:0.5" 形式的体质属性
 */
@DatabaseTable(tableName = "ZTAG")
public class Tag {

    @JsonIgnore(value = true)
    @DatabaseField(generatedId = true)
    private Integer id;

    /**
     * foreignAutoRefresh loads the whole Trouble each time a Tag is read, which costs one extra
     * query per tag.
     */
    @JsonIgnore(value = true)
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public Trouble trouble;

    /**
     * tagID is the data's own id, separate from the generated row id; Tip rows carry a matching
     * tagID.
     */
    @DatabaseField(columnName = "ZTAGID")
    public int tagID;

    @DatabaseField(columnName = "ZTYPE")
    public int type;

    @DatabaseField(columnName = "ZSCORE")
    public int score;

    @DatabaseField(columnName = "ZORDERID")
    public int orderId;

    @DatabaseField(columnName = "ZTAG")
    public String tag;

    @DatabaseField(columnName = "ZSHORTTAG")
    public String shortTag;

    @DatabaseField(columnName = "ZEXPLAIN")
    public String explain;

    @DatabaseField(columnName = "ZPROPERTY")
    public String property;

    public Tag() {
    }
}
