/*
 * Top-level JSON holder whose pianfang array carries the entries.
 */
package com.telvenor.ic.base.json;

/**
 * 偏方数据的根
 */
public class PianFangRoot {
    public PianFang[] pianfang;
}
