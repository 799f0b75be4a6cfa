/*
 * Generates the OrmLite table-configuration file for the app's persisted entity classes, so the
 * database helpers can load table metadata from a raw resource instead of reading annotations at
 * runtime.
 */
package com.telvenor.ic.base.data;

import com.telvenor.ic.base.json.AdviceInfo;
import com.telvenor.ic.base.json.PianFang;
import com.telvenor.ic.base.json.SosInfo;
import com.telvenor.ic.base.json.SosMethod;
import com.telvenor.ic.base.json.Step;
import com.telvenor.ic.base.json.Tag;
import com.telvenor.ic.base.json.Tip;
import com.telvenor.ic.base.json.Treatment;
import com.telvenor.ic.base.json.Treatment_Tag;
import com.telvenor.ic.base.json.Trouble;
import com.telvenor.ic.base.json.YaoShan;
import com.telvenor.ic.base.model.MyRecord;
import com.telvenor.ic.base.model.MyTestResult;
import com.telvenor.ic.base.model.MyTreatment;
import com.telvenor.ic.base.model.MyTrouble;
import com.telvenor.ic.base.model.User;
import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import java.io.IOException;
import java.sql.SQLException;

public class DataBaseConfigUtil extends OrmLiteConfigUtil {
	/**
	 * Each class listed here gets an entry in the generated file. An entity added to either helper
	 * needs adding here, and main needs to be run again.
	 */
	private static final Class<?>[] classes = new Class[] {Tip.class, Treatment.class, Trouble.class, Tag.class, Treatment_Tag.class, Step.class,
		MyTrouble.class, MyTreatment.class, MyRecord.class, MyTestResult.class, User.class, AdviceInfo.class, SosInfo.class, SosMethod.class, YaoShan.class, PianFang.class};

	public DataBaseConfigUtil() {
	}
	/**
	 * Runs as a plain Java program, not on the device. OrmLiteConfigUtil looks for a res/raw
	 * directory under the working directory and writes the named file there.
	 */
	public static void main(String[] args) throws SQLException, IOException{
		writeConfigFile("icdata_config.cfg",classes);
	}
}
