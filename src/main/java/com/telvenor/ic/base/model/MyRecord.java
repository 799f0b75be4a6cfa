/*
 * Stores one completed session in ZMYRECORD, linked to the MyTreatment it completes.
 */
package com.telvenor.ic.base.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * 一次完成治疗的记录; status -1 为待同步
 */
@DatabaseTable(tableName = "ZMYRECORD")
public class MyRecord {

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * doTime keeps the full timestamp, and dotimeStr beside it holds the date as text.
     */
    @DatabaseField(columnName = "ZDOTIME")
    public Date doTime;

    /** 完成日期 yyyyMMdd */
    @DatabaseField(columnName = "ZDOTIMESTR")
    public String dotimeStr;

    @DatabaseField(columnName = "ZSHARED")
    public int shared;

    /**
     * A new record starts at -1 and keeps that value until code changes it.
     */
    @DatabaseField(columnName = "ZSTATUS")
    public int status = -1;

    /**
     * Auto-refresh loads the MyTreatment when a record is read, and that treatment's own
     * auto-refresh loads its MyTrouble.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public MyTreatment myTreatment;

    public MyRecord() {
    }
}
