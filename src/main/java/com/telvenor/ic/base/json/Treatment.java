/*
 * Maps one treatment plan both to rows of the ZTREATMENT table through ORMLite and to server JSON
 * through Jackson. Fields marked JsonIgnore are local only, and fields without DatabaseField exist
 * only in JSON. The array columns are stored as serialized values. getScoreFor ranks a plan
 * against a user's liked tags using its tag links.
 */
package com.telvenor.ic.base.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

/**
 * 治疗方案
 * <br />  tools `ZTOOLS`,  theory `ZKNOWLEDGE`,  verified `ZPROFF`,
 * ref `ZREFERENCE`, point `ZPOINTS`, attention `ZNOTES`,
 * checkpoint `ZCHECKPOINTS`, doTime `ZRECOMMENDTIMES`
 * 
 */
@DatabaseTable(tableName = "ZTREATMENT")
public class Treatment implements Serializable {

    private static final long serialVersionUID = 8135161955085366486L;
    /*
     * 对应的问题
     */
    @JsonIgnore(value = true)
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true)
    public Trouble trouble;

    @JsonIgnore(value = true)
    @DatabaseField(generatedId = true)
    private Integer id;

    @JsonIgnore(value = true)
    @DatabaseField(columnName = "ZSELECTEDCOUNT")
    public int selectedCount;

    @JsonIgnore(value = true)
    public String[] rejieqi;

    @DatabaseField(columnName = "ZISNIGHTTASK")
    public int isNightTask;

    @DatabaseField(columnName = "ZTROUBLEID")
    public String troubleId;

    @DatabaseField(columnName = "ZTREATMENTNAME")
    public String methodName;

    @DatabaseField(columnName = "ZTOOLS")
    public String tools;

    @DatabaseField(columnName = "ZKNOWLEDGE")
    public String theory;

    @DatabaseField(columnName = "ZPROFF")
    public String verified;

    @DatabaseField(columnName = "ZTREATMENTID", uniqueIndex = true)
    public String treatmentID;

    @DatabaseField(columnName = "ZREFERENCE")
    public String ref;

    @DatabaseField(columnName = "ZPID")
    public String pid;

    /**
     * Stored as one serialized value per row rather than as separate rows.
     */
    @DatabaseField(columnName = "ZCHECKPOINTS", dataType = DataType.SERIALIZABLE)
    public String[] checkpoint;

    @DatabaseField(columnName = "ZPOINTS", dataType = DataType.SERIALIZABLE)
    public String[] point;

    @DatabaseField(columnName = "ZTYPE")
    public String type;

    @DatabaseField(columnName = "ZTOTALTIME")
    public String contime;

    @DatabaseField(columnName = "ZNOTES")
    public String attention;

    /**
     * Having no DatabaseField, step, feedback and sos come only from JSON and are not saved;
     * persisted steps live in steps.
     */
    public Step[] step;

    public Feedback[] feedback;

    public String[] sos;

    @DatabaseField(columnName = "ZRECOMMENDTIMES", dataType = DataType.SERIALIZABLE)
    public String[] doTime;

    /**
     * Lazy collection: ORMLite fills it only when the row is read through its DAO, and iterating
     * it queries the database.
     */
    @JsonIgnore(value = true)
    @ForeignCollectionField(eager = false)
    public ForeignCollection<Step> steps;

    @JsonIgnore(value = true)
    @ForeignCollectionField(eager = false)
    public ForeignCollection<Treatment_Tag> tags;

    public String troubleName;

    public boolean useFlag;
    /**
     * Sums the level of each linked tag whose tagID is in likeTags. For example, links (3, level
     * 2) and (5, level 4) with likeTags [5, 7] give 4. tags must have been loaded from the
     * database first, and a duplicated link counts twice.
     */
    public int getScoreFor(List<Integer> likeTags) {
        int score = 0;
        for (Treatment_Tag tag : tags) {
            // tagID is boxed to Integer, so contains compares values in the list rather than
            // treating the number as an index.
            if (likeTags.contains(tag.tagID))
                score += tag.level;
        }
        return score;
    }
}
