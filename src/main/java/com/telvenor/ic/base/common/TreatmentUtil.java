/*
 * Tells whether a treatment was done on a given day by scanning its records for a dotimeStr equal
 * to the given date string. A null treatment gives false.
 */
package com.telvenor.ic.base.common;

import com.telvenor.ic.base.model.MyRecord;
import com.telvenor.ic.base.model.MyTreatment;

public class TreatmentUtil {
  
  //判断这里治疗是否当日已经完成一次
  public static boolean isFinished(MyTreatment t,String todayDateStr){
    boolean isFinished=false;
    if(t!=null){
      for(MyRecord record:t.myRecords){
        if((record.dotimeStr!=null)&&(record.dotimeStr.equals(todayDateStr))){
          isFinished=true;
          break;
        }
      }
    }
    return isFinished;
  }
  
}
