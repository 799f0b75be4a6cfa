/*
 * Top-level JSON holder; the field name Treatment must match the JSON key exactly.
 */
package com.telvenor.ic.base.json;

/**
 * 治疗方案数据的根
 */
public class TreatmentRoot {
    public Treatment[] Treatment;
}
