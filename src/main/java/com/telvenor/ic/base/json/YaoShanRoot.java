/*
 * Top-level JSON holder whose yaoshan array carries the entries.
 */
package com.telvenor.ic.base.json;

/**
 * 药膳数据的根
 */
public class YaoShanRoot {
    public YaoShan[] yaoshan;
}
