/*
 * Opens a second OrmLite-managed SQLite database, the fixed file "ic.db" at version 1, using the
 * same raw table configuration as DataBaseHelper. Its onCreate and onUpgrade are empty, so it only
 * reads and writes tables that already exist in that file and never creates or alters the schema.
 * Callers share one instance obtained through getHelper. Each getter fetches its Dao on first use
 * and caches it until close(). It covers twelve entity types, a subset of those in DataBaseHelper,
 * and keeps no static context.
 */
package com.telvenor.ic.base.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.telvenor.ic.base.R;
import com.telvenor.ic.base.json.AdviceInfo;
import com.telvenor.ic.base.json.Step;
import com.telvenor.ic.base.json.Tag;
import com.telvenor.ic.base.json.Tip;
import com.telvenor.ic.base.json.Treatment;
import com.telvenor.ic.base.json.Treatment_Tag;
import com.telvenor.ic.base.json.Trouble;
import com.telvenor.ic.base.model.MyRecord;
import com.telvenor.ic.base.model.MyTestResult;
import com.telvenor.ic.base.model.MyTreatment;
import com.telvenor.ic.base.model.MyTrouble;
import com.telvenor.ic.base.model.User;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

public class DataBaseOldHelper extends OrmLiteSqliteOpenHelper {

	private Dao<Treatment, Integer> treatmentDao = null;
	private Dao<Trouble, Integer> troubleDao = null;
	private Dao<Tip, Integer> tipDao = null;
	private Dao<Tag, Integer> tagDao = null;
	private Dao<Treatment_Tag, Integer> treatment_tagDao = null;
	private Dao<Step, Integer> stepDao = null;
	private Dao<MyRecord, Integer> myRecordDao = null;
	private Dao<MyTestResult, Integer> myTestResultDao = null;
	private Dao<MyTreatment, Integer> myTreatmentDao = null;
	private Dao<MyTrouble, Integer> myTroubleDao = null;
	private Dao<User, Integer> userDao = null;
	private Dao<AdviceInfo, Integer> adviceDao = null;

	private static DataBaseOldHelper helper = null;
	private static final AtomicInteger usageCounter = new AtomicInteger(0);

	public DataBaseOldHelper(Context context) {
		// The name and version are hard-coded rather than read from resources. With the version
		// fixed at 1, SQLiteOpenHelper never has a reason to call onUpgrade for this file.
		super(context, "ic.db", null, 1, R.raw.icdata_config);
	}

	/**
	 * Synchronized, so concurrent first calls build only one instance. Only the first caller's
	 * context is used. Later contexts are ignored apart from bumping the counter.
	 */
	public static synchronized DataBaseOldHelper getHelper(Context context) {
		if (helper == null) {
			helper = new DataBaseOldHelper(context);
		}
		usageCounter.incrementAndGet();
		return helper;
	}

	/**
	 * When "ic.db" does not exist, it is created empty with no tables, because this method does
	 * nothing. DAO queries against it then throw SQLException.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource, int oldVer, int newVer) {

	}

	@Override
	public void close() {
		// Closes the connection, then empties every cached Dao so that no getter returns one bound
		// to the closed connection.
		super.close();
		treatmentDao = null;
		troubleDao = null;
		tipDao = null;
		tagDao = null;
		treatment_tagDao = null;
		stepDao = null;
		myRecordDao = null;
		myTestResultDao = null;
		myTreatmentDao = null;
		myTroubleDao = null;
		userDao = null;
		adviceDao = null;
	}

	/**
	 * Every getter below follows the same rule: the Dao is built on the first call, cached, and
	 * rebuilt after close(). A SQLException from getDao propagates, and the field stays null so a
	 * later call retries.
	 */
	public Dao<Treatment, Integer> getTreatmentDao() throws SQLException {
		if (treatmentDao == null) {
			treatmentDao = getDao(Treatment.class);
		}
		return treatmentDao;
	}

	public Dao<Trouble, Integer> getTroubleDao() throws SQLException {
		if (troubleDao == null) {
			troubleDao = getDao(Trouble.class);
		}
		return troubleDao;
	}

	public Dao<Tip, Integer> getTipDao() throws SQLException {
		if (tipDao == null) {
			tipDao = getDao(Tip.class);
		}
		return tipDao;
	}

	public Dao<Tag, Integer> getTagDao() throws SQLException {
		if (tagDao == null) {
			tagDao = getDao(Tag.class);
		}
		return tagDao;
	}

	public Dao<Treatment_Tag, Integer> getTreatmentTagDao() throws SQLException {
		if (treatment_tagDao == null) {
			treatment_tagDao = getDao(Treatment_Tag.class);
		}
		return treatment_tagDao;
	}

	public Dao<Step, Integer> getStepDao() throws SQLException {
		if (stepDao == null) {
			stepDao = getDao(Step.class);
		}
		return stepDao;
	}

	public Dao<MyTrouble, Integer> getMyTroubleDao() throws SQLException {
		if (myTroubleDao == null) {
			myTroubleDao = getDao(MyTrouble.class);
		}
		return myTroubleDao;
	}

	public Dao<MyTreatment, Integer> getMyTreatmentDao() throws SQLException {
		if (myTreatmentDao == null) {
			myTreatmentDao = getDao(MyTreatment.class);
		}
		return myTreatmentDao;
	}

	public Dao<MyRecord, Integer> getMyRecordDao() throws SQLException {
		if (myRecordDao == null) {
			myRecordDao = getDao(MyRecord.class);
		}
		return myRecordDao;
	}

	public Dao<MyTestResult, Integer> getMyTestResultDao() throws SQLException {
		if (myTestResultDao == null) {
			myTestResultDao = getDao(MyTestResult.class);
		}
		return myTestResultDao;
	}

	public Dao<User, Integer> getUserDao() throws SQLException {
		if (userDao == null) {
			userDao = getDao(User.class);
		}
		return userDao;
	}
	/**
	 * This is the last Dao this helper offers. SosInfo, YaoShan and PianFang have no getters here.
	 */
	public Dao<AdviceInfo, Integer> getAdviceDao() throws SQLException {
		if (adviceDao == null) {
			adviceDao = getDao(AdviceInfo.class);
		}
		return adviceDao;
	}
}
