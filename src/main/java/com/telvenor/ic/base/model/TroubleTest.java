/*
 * A plain mutable holder with no database or JSON mapping of its own.
 */
package com.telvenor.ic.base.model;

/**
 * 量表中的一项, 由 Tag 生成
 */
public class TroubleTest {
    public boolean checked;
    public String explain;
    public int score;
    public String tag;
    public String troubleID;
    public int tagID;
    public int orderID;
}
