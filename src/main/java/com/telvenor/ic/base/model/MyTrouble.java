package com.telvenor.ic.base.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * 用户的病症记录: 最近一次测试的标签和分数, 活跃天数; status -1 为待同步
 */
@DatabaseTable(tableName = "ZMYTROUBLE")
public class MyTrouble {

    /** A given id is kept on create, so the legacy copy keeps what its tasks and results point at. */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    private int id;

    /**
     * Refreshed on load with one extra query per row.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public User user;

    @DatabaseField(columnName = "ZTROUBLEID")
    public String troubleID;

    @DatabaseField(columnName = "ZADDTIME")
    public Date addTime;

    /** 1 为试用 (未完成测试), 0 为正式 */
    @DatabaseField(columnName = "ZTRAIL")
    public int trial;

    /** 最近一次选中的标签 id, JSON 数组 */
    @DatabaseField(columnName = "ZLASTTAGS")
    public String lasttags;

    @DatabaseField(columnName = "ZLASTSCORE")
    public int lastscore;

    @DatabaseField(columnName = "ZLASTTESTTIME")
    public Date lastTestTime;

    /** 最近活跃日期 yyyyMMdd */
    @DatabaseField(columnName = "ZLASTACTIVEDATE")
    public String lastActiveDate;

    @DatabaseField(columnName = "ZCONTINUEDAYS")
    public int continueDays;

    @DatabaseField(columnName = "ZDAYS")
    public int days;

    @DatabaseField(columnName = "ZSTATUS")
    public int status = -1;

    /**
     * New objects start with id 0, trial 0 and status -1. With allowGeneratedIdInsert, an id of 0
     * still gets a generated one.
     */
    public MyTrouble() {
    }
}
