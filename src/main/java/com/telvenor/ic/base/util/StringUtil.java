package com.telvenor.ic.base.util;

import java.util.List;

public class StringUtil {

    /**
     * Joins the items with commas, e.g. ["t1", "t2"] gives "t1,t2"; a null list (a row copied from
     * the legacy database) gives "".
     */
    public static String ListToString(List<String> list) {
        StringBuilder sb = new StringBuilder();
        if (list != null) {
            for (String item : list) {
                // A comma goes before every item but the first. A null item appears as "null".
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(item);
            }
        }
        return sb.toString();
    }
}
