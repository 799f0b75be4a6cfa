/*
 * Stores one task of the user's plan in ZMYTREATMENT, with links to its MyTrouble and Treatment
 * and a lazy collection of its MyRecord rows. Equality and hashing use only the generated id. As a
 * result, two copies read from the same row count as equal, and so do any two unsaved instances,
 * since both have id 0.
 */
package com.telvenor.ic.base.model;

import com.telvenor.ic.base.json.Treatment;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 用户计划中的一项治疗 (每日任务); 按存储 id 判等
 */
@DatabaseTable(tableName = "ZMYTREATMENT")
public class MyTreatment {

    @DatabaseField(generatedId = true)
    private int id;

    /** yyyyMMdd; 完成后置为次日 */
    @DatabaseField(columnName = "ZBEGINDATE")
    public String beginDate;

    @DatabaseField(columnName = "ZTREATMENTID")
    public String treatmentID;

    /** 每日执行时间 "H:mm", 一位小时前补空格 */
    @DatabaseField(columnName = "ZDOTIME")
    public String doTime;

    @DatabaseField(columnName = "ZENDDATE")
    public String endDate;

    @DatabaseField(columnName = "ZRESULT")
    public String result;

    @DatabaseField(columnName = "ZSTOPREASON")
    public String stopReason;

    @DatabaseField(columnName = "ZTAGIDS")
    public String tagIDs;

    /** 0 提醒, 1 不提醒 */
    @DatabaseField(columnName = "ZSTOPNOTIFICATION")
    public int stopNotification;

    @DatabaseField(columnName = "ZDOCOUNT")
    public int doCount;

    /**
     * Auto-refresh loads the MyTrouble on every read, while treatment below has no auto-refresh,
     * so only its id is filled.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public MyTrouble myTrouble;

    @DatabaseField(foreign = true)
    public Treatment treatment;

    /**
     * Lazy: each iteration queries ZMYRECORD for the records that point at this task.
     */
    @ForeignCollectionField(eager = false)
    public ForeignCollection<MyRecord> myRecords;

    public MyTreatment() {
    }

    @Override
    public boolean equals(Object o) {
        // e.g. a row read twice from the database gives two objects that are equal, since both
        // carry the same id.
        return o instanceof MyTreatment && id == ((MyTreatment) o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
