/*
 * Copies user rows of four tables by reading them all into fields and then creating each again
 * through the application's DAOs. getContentFromDB must run first and succeed, since insertIntoDB
 * iterates the lists it fills.
 */
package com.telvenor.ic.base.util;

import com.telvenor.ic.base.TelvenorApplication;
import com.telvenor.ic.base.model.MyRecord;
import com.telvenor.ic.base.model.MyTestResult;
import com.telvenor.ic.base.model.MyTreatment;
import com.telvenor.ic.base.model.MyTrouble;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class UpdateVersionUtil {
	private final static String TAG = LogUtil.makeLogTag(UpdateVersionUtil.class);

	private TelvenorApplication application = null;
	/**
	 * Filled by getContentFromDB and read by insertIntoDB; they stay null until their query
	 * succeeds.
	 */
	private List<MyRecord> myRecords = null;
	private List<MyTrouble> myTroubles = null;
	private List<MyTestResult> myTestResults = null;
	private List<MyTreatment> myTreatments = null;

	public UpdateVersionUtil() {
		application = TelvenorApplication.getInstance();
	}

	/**
	 * 从原DB中取原来数据
	 *
	 * @return false when a query failed and the later lists stay null
	 */
	public boolean getContentFromDB() {
		try {
			QueryBuilder<MyRecord, Integer> qbMyRecord = application.myRecordDao
					.queryBuilder();
			// Each query returns every row; a failure stops the later queries, leaving their lists
			// as they were.
			myRecords = qbMyRecord.query();

			QueryBuilder<MyTrouble, Integer> qbMyTrouble = application.myTroubleDao
					.queryBuilder();
			myTroubles = qbMyTrouble.query();

			QueryBuilder<MyTestResult, Integer> qbMyTestResult = application.myTestResultDao
					.queryBuilder();
			myTestResults = qbMyTestResult.query();

			QueryBuilder<MyTreatment, Integer> qbMyTreatment = application.myTreatmentDao
					.queryBuilder();
			myTreatments = qbMyTreatment.query();
		} catch (SQLException e) {
			LogUtil.e(TAG,e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * 将取出的数据插入到新DB表中
	 *
	 * @return false when a create failed or a list was null, so the rows after it were not copied
	 */
	public boolean insertIntoDB() {
		try {
			// Rows are created in the order records, test results, treatments, troubles; rows
			// created before a failure stay in place, as no transaction wraps the loops.
			for (MyRecord myRecord : myRecords) {
				application.myRecordDao.create(myRecord);
			}
			for (MyTestResult myTestResult : myTestResults) {
				application.myTestResultDao.create(myTestResult);
			}
			for (MyTreatment myTreatment : myTreatments) {
				application.myTreatmentDao.create(myTreatment);
			}
			for (MyTrouble myTrouble : myTroubles) {
				application.myTroubleDao.create(myTrouble);
			}
		} catch (Exception e) {
			LogUtil.e(TAG,e.getMessage());
			return false;
		}
		return true;
	}
}
