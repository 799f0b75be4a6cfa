/*
 * A serializable type with no fields of its own besides the version id.
 */
package com.telvenor.ic.base.json;

import java.io.Serializable;

/**
 * 治疗方案的反馈项 (Treatment.feedback), 程序不读取其内容
 */
public class Feedback implements Serializable {

    private static final long serialVersionUID = 1L;
}
