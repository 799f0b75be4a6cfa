/*
 * Maps the local user to ZUSER. Only the annotated fields are stored, so the date formatter
 * travels with the object but never reaches the row.
 */
package com.telvenor.ic.base.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 本机用户; status -1 为待同步, 1 为已同步
 */
@DatabaseTable(tableName = "ZUSER")
public class User {

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * udid is stored as text alongside the numeric suid.
     */
    @DatabaseField(columnName = "ZUDID")
    public String udid;

    @DatabaseField(columnName = "ZSUID")
    public int suid;

    @DatabaseField(columnName = "ZCREATETIME")
    public Date createTime;

    @DatabaseField(columnName = "ZLASTACTIVEDATE")
    public String lastActiveDate;

    @DatabaseField(columnName = "ZSTATUS")
    public int status = -1;

    /** 日期格式 yyyyMMdd, 不存库 */
    public SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);

    /**
     * ORMLite builds each row it reads through this no-argument constructor.
     */
    public User() {
    }
}
