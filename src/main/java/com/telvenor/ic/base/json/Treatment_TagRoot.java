/*
 * Top-level JSON holder; the field name TreatmentTags must match the JSON key exactly.
 */
package com.telvenor.ic.base.json;

/**
 * 疗法-标签关系数据的根
 */
public class Treatment_TagRoot {
    public Treatment_Tag[] TreatmentTags;
}
