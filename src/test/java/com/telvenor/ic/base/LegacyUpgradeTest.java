package com.telvenor.ic.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteCompatibilityWalFlags;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.telvenor.ic.base.model.MyRecord;
import com.telvenor.ic.base.model.MyTestResult;
import com.telvenor.ic.base.model.MyTreatment;
import com.telvenor.ic.base.model.MyTrouble;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** An old ic.db beside a missing current database is copied over, then deleted. */
@LazyApplication(LazyLoad.ON)
public class LegacyUpgradeTest extends AppTestBase {

    /**
     * The old ic.db file, set by oldDatabase. The tests check whether it still exists after the
     * application starts.
     */
    private File old;

    /** Opens an old ic.db with the given tables, where the app will find it before it creates its own. */
    private SQLiteDatabase oldDatabase(Class<?>... tables) throws Exception {
        // Robolectric names the app's data folder "<package>-dataDir" when it creates the
        // application, so the old file can be put there before that.
        old = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.telvenor.ic-dataDir")
                .resolve("databases/ic.db").toFile();
        // The parent folders must exist before SQLite can create the file.
        old.getParentFile().mkdirs();
        // The first database opened in a test reads the WAL flags through the application, which
        // would create it before the old file is there; default flags need no application.
        SQLiteCompatibilityWalFlags.init(null);
        // Offline, so the new database is filled from the assets and no download runs during the
        // copy.
        setConnected(false);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(old, null);
        for (Class<?> c : tables) {
            // The tables are built from the current model classes with ORMLite. Only the tables
            // passed in exist in the old file.
            TableUtils.createTable(new AndroidConnectionSource(db), c);
        }
        return db;
    }

    @Test
    public void failedCopyKeepsTheOldFile() throws Exception {
        // An old file without the test results table.
        SQLiteDatabase db = oldDatabase(MyTrouble.class, MyTreatment.class, MyRecord.class);
        MyTrouble trouble = new MyTrouble();
        trouble.troubleID = "101";
        DaoManager.createDao(new AndroidConnectionSource(db), MyTrouble.class).create(trouble);
        db.close();

        // Creates the application, which tries the copy. The old file has no test results table
        // here.
        app();
        assertTrue(old.exists());
    }

    @Test
    public void oldDatabaseIsCopiedIntoTheNewOneAndDeleted() throws Exception {
        SQLiteDatabase db = oldDatabase(MyTrouble.class, MyTreatment.class, MyTestResult.class, MyRecord.class);
        ConnectionSource cs = new AndroidConnectionSource(db);
        // The old app cleared its rows on a retest, so their ids need not start at 1.
        Dao<MyTrouble, Integer> troubles = DaoManager.createDao(cs, MyTrouble.class);
        // One row is created and deleted in each table, so later rows may not get id 1. The links
        // checked below must follow the ids the rows really have.
        Dao<MyTreatment, Integer> treatments = DaoManager.createDao(cs, MyTreatment.class);
        troubles.create(new MyTrouble());
        troubles.deleteBuilder().delete();
        treatments.create(new MyTreatment());
        treatments.deleteBuilder().delete();
        MyTrouble trouble = new MyTrouble();
        trouble.troubleID = "101";
        trouble.lastscore = 62;
        trouble.lasttags = "[1002,1005]";
        troubles.create(trouble);
        MyTestResult result = new MyTestResult();
        result.score = 62;
        result.myTrouble = trouble;
        result.treatments = Arrays.asList("2001", "2003");
        DaoManager.createDao(cs, MyTestResult.class).create(result);
        MyTreatment treatment = new MyTreatment();
        treatment.treatmentID = "2003";
        treatment.doTime = "21:30";
        treatment.doCount = 4;
        treatment.myTrouble = trouble;
        treatments.create(treatment);
        MyRecord record = new MyRecord();
        record.dotimeStr = "20240102";
        record.doTime = new Date();
        record.myTreatment = treatment;
        DaoManager.createDao(cs, MyRecord.class).create(record);
        db.close();

        TelvenorApplication app = app();

        // The old file is deleted only after a copy that succeeded.
        assertFalse(old.exists());
        MyTrouble t = app.myTroubleDao.queryForAll().get(0);
        assertEquals("101 62 [1002,1005]", t.troubleID + " " + t.lastscore + " " + t.lasttags);
        MyTestResult r = app.myTestResultDao.queryForAll().get(0);
        assertEquals(62, r.score);
        assertEquals(Arrays.asList("2001", "2003"), r.treatments);
        // The result keeps its trouble link (DataSyncer posts result.myTrouble.troubleID).
        assertEquals("101", r.myTrouble.troubleID);
        MyTreatment m = app.myTreatmentDao.queryForAll().get(0);
        // lastscore 62 is read through the treatment's trouble link, so the link survived the
        // copy.
        assertEquals("2003 21:30 4 62", m.treatmentID + " " + m.doTime + " " + m.doCount + " " + m.myTrouble.lastscore);
        MyRecord rec = app.myRecordDao.queryForAll().get(0);
        assertEquals("20240102 2003", rec.dotimeStr + " " + rec.myTreatment.treatmentID);
        // Exactly one row in each table, so the copy adds nothing beside the old rows.
        assertEquals("1 1 1 1", app.myTroubleDao.countOf() + " " + app.myTestResultDao.countOf() + " "
                + app.myTreatmentDao.countOf() + " " + app.myRecordDao.countOf());
    }
}
