/*
 * Top-level JSON holder carrying a single Trouble, not an array.
 */
package com.telvenor.ic.base.json;

/**
 * 病症数据的根
 */
public class TroubleRoot {
    public Trouble Trouble;
}
