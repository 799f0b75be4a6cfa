/*
 * Top-level JSON holder whose sos array carries the SOS entries.
 */
package com.telvenor.ic.base.json;

/**
 * 急救数据的根
 */
public class SosRoot {
    public SosInfo[] sos;
}
