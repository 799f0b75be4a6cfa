/*
 * Opens the app's SQLite database through OrmLite. It creates every content and user table on
 * first open and, when the version resource rises, rebuilds only the content tables. Callers share
 * one instance obtained through getHelper, which also records the latest context in a static field
 * and increments a usage count. The database name and version come from string resources, and the
 * table metadata comes from the raw resource icdata_config. Each getter fetches its Dao on first
 * use and caches it in a field. close() empties that cache, so the next getter call fetches a
 * fresh Dao.
 */
package com.telvenor.ic.base.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.telvenor.ic.base.R;
import com.telvenor.ic.base.json.AdviceInfo;
import com.telvenor.ic.base.json.PianFang;
import com.telvenor.ic.base.json.SosInfo;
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
import com.telvenor.ic.base.util.LogUtil;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.util.EncodingUtils;

public class DataBaseHelper extends OrmLiteSqliteOpenHelper {
	private static final String TAG = LogUtil.makeLogTag(DataBaseHelper.class);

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
	private Dao<SosInfo, Integer> sosInfoDao = null;
	private Dao<YaoShan, Integer> yaoShanDao = null;
	private Dao<PianFang, Integer> pianFangDao = null;

	/**
	 * Process-wide singleton, created on the first getHelper call. close() does not reset it, so
	 * getHelper keeps returning the same instance after a close.
	 */
	private static DataBaseHelper helper = null;
	private static final AtomicInteger usageCounter = new AtomicInteger(0);
	/**
	 * Static, so it holds whichever context called getHelper last; assetToString reads assets
	 * through it.
	 */
	private static Context con;

	public DataBaseHelper(Context context) {
		// The version string is parsed with Integer.valueOf, so a non-numeric resource throws
		// NumberFormatException here. Raising it, for example from 3 to 4, makes SQLiteOpenHelper
		// call onUpgrade(…, 3, 4) on the next open. A null cursor factory means default cursors
		// are used.
		super(context, context.getString(R.string.DataBaseName), null,
		Integer.valueOf(context.getString(R.string.DataBaseVersion)), R.raw.icdata_config);
		// Setting con here as well means a helper built directly, without getHelper, still leaves
		// assetToString a context.
		con = context;
	}

	/**
	 * Synchronized, so concurrent first calls build only one helper. Only the first caller's
	 * context reaches the constructor and the superclass. Later calls just replace con and bump
	 * the counter.
	 */
	public static synchronized DataBaseHelper getHelper(Context context) {
		con = context;
		if (helper == null) {
			helper = new DataBaseHelper(context);
		}
		usageCounter.incrementAndGet();
		return helper;
	}

	@Override
	public void onCreate(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource) {
		try {
			// createTableIfNotExists lets onUpgrade call this method again while the user tables
			// still exist, without failing on them.
			TableUtils.createTableIfNotExists(connectionSource, Tag.class);
			TableUtils.createTableIfNotExists(connectionSource, Trouble.class);
			TableUtils.createTableIfNotExists(connectionSource, Treatment.class);
			TableUtils.createTableIfNotExists(connectionSource, Step.class);
			TableUtils.createTableIfNotExists(connectionSource, Treatment_Tag.class);
			TableUtils.createTableIfNotExists(connectionSource, Tip.class);
			TableUtils.createTableIfNotExists(connectionSource, MyTreatment.class);
			TableUtils.createTableIfNotExists(connectionSource, MyTestResult.class);
			TableUtils.createTableIfNotExists(connectionSource, MyRecord.class);
			TableUtils.createTableIfNotExists(connectionSource, MyTrouble.class);
			TableUtils.createTableIfNotExists(connectionSource, User.class);
			TableUtils.createTableIfNotExists(connectionSource, AdviceInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, SosInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, YaoShan.class);
			TableUtils.createTableIfNotExists(connectionSource, PianFang.class);
		} catch (SQLException e) {
			// A failure is logged and swallowed. Tables created before the failing one remain,
			// later ones are not created, and no exception reaches the caller.
			LogUtil.e(TAG, e.getMessage());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource, int oldVer, int newVer) {
		try {
			// only content tables are rebuilt; user tables are kept
			TableUtils.dropTable(connectionSource, Treatment.class, true);
			TableUtils.dropTable(connectionSource, Trouble.class, true);
			TableUtils.dropTable(connectionSource, Tag.class, true);
			TableUtils.dropTable(connectionSource, Step.class, true);
			TableUtils.dropTable(connectionSource, Treatment_Tag.class, true);
			TableUtils.dropTable(connectionSource, SosInfo.class, true);
			TableUtils.dropTable(connectionSource, PianFang.class, true);
			TableUtils.dropTable(connectionSource, YaoShan.class, true);
			// Recreates the tables dropped above, empty, with the current class definitions.
			onCreate(sqliteDatabase, connectionSource);
		} catch (SQLException e) {
			LogUtil.e(TAG, e.getMessage());
		}
	}

	@Override
	public void close() {
		// The connection is closed first. The cached Dao fields are then nulled so that no getter
		// hands out a Dao bound to the closed connection.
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
		sosInfoDao = null;
		yaoShanDao = null;
		pianFangDao = null;
	}

	/**
	 * The same lazy pattern is used by every getter below. The first call builds the Dao for the
	 * class with getDao and stores it, and later calls return the stored object until close(). A
	 * SQLException from getDao propagates to the caller, and the field stays null so a later call
	 * retries.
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
	 * AdviceInfo is excluded from onUpgrade's drops, so the rows this Dao reads survive version
	 * changes.
	 */
	public Dao<AdviceInfo, Integer> getAdviceDao() throws SQLException {
		if (adviceDao == null) {
			adviceDao = getDao(AdviceInfo.class);
		}
		return adviceDao;
	}

	/**
	 * SosInfo is dropped and recreated on upgrade, so its rows must be reloaded after a version
	 * change.
	 */
	public Dao<SosInfo, Integer> getSosInfoDao() throws SQLException {
		if (sosInfoDao == null) {
			sosInfoDao = getDao(SosInfo.class);
		}
		return sosInfoDao;
	}

	public Dao<PianFang, Integer> getPianFangDao() throws SQLException {
		if (pianFangDao == null) {
			pianFangDao = getDao(PianFang.class);
		}
		return pianFangDao;
	}

	/**
	 * YaoShan and PianFang are also rebuilt on upgrade, like the other content tables.
	 */
	public Dao<YaoShan, Integer> getYaoShanDao() throws SQLException {
		if (yaoShanDao == null) {
			yaoShanDao = getDao(YaoShan.class);
		}
		return yaoShanDao;
	}

	/**
	 * Reads a whole file from the app's assets through the static context, so it depends on
	 * getHelper or the constructor having set con.
	 */
	private String assetToString(String fname) {

		String res = null;

		try {
			InputStream in = con.getAssets().open(fname);

			// available() is taken as the file's full size, and a single read is expected to fill
			// the buffer. For a 12-byte asset, a 12-byte array is allocated and filled at once.
			int length = in.available();

			byte[] buffer = new byte[length];

			in.read(buffer);

			in.close();

			// The bytes are decoded as UTF-8 with Apache's EncodingUtils.
			res = EncodingUtils.getString(buffer, "UTF-8");

		} catch (IOException e) {

			LogUtil.e(TAG, e.getMessage());

		}
		// Any IOException while opening or reading leaves res null, so callers must handle a null
		// result.
		return res;

	}

}
