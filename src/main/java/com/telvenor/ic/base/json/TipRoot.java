/*
 * Top-level JSON holder; the field name Tips must match the JSON key exactly.
 */
package com.telvenor.ic.base.json;

/**
 * 每日一句数据的根
 */
public class TipRoot {
    public Tip[] Tips;
}
