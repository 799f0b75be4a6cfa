/*
 * Maps one treatment step to ZSTEP. The step is linked to its Treatment by a foreign key that JSON
 * ignores, so that link has to be set in code before the step is stored.
 */
package com.telvenor.ic.base.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 治疗步骤; duration 为秒, times 大于 1 时分轮重复
 */
@DatabaseTable(tableName = "ZSTEP")
public class Step {

    @JsonIgnore(value = true)
    @DatabaseField(generatedId = true)
    private Integer id;

    /**
     * Without foreignAutoRefresh, a loaded step holds only the treatment's id; the other fields
     * stay empty until it is refreshed.
     */
    @JsonIgnore(value = true)
    @DatabaseField(foreign = true)
    public Treatment treatment;

    /**
     * order holds the step's place within its treatment.
     */
    @DatabaseField(columnName = "ZORDER")
    public int order;

    @DatabaseField(columnName = "ZCONTENT")
    public String content;

    @DatabaseField(columnName = "ZXUEWEI")
    public String xuewei;

    @DatabaseField(columnName = "ZMERIDIAN")
    public String meridian;

    @DatabaseField(columnName = "ZIMG")
    public String img;

    @DatabaseField(columnName = "ZTIMES")
    public int times;

    @DatabaseField(columnName = "ZDURATION")
    public int duration;

    public Step() {
    }
}
