/*
 * Sets up the app process and shares its helpers with the rest of the app through a static
 * instance. On creation it tunes the heap and makes sure a local SQLite database exists. If none
 * does, the bundled asset database is copied in. When a legacy ic.db file is found, its user rows
 * are carried over first. The public DAO fields are then filled, and a brand-new database gets its
 * catalog from initData, taken from the network or from bundled JSON assets. A lazily built thread
 * pool and image cache, plus a weakly held list of low-memory listeners, complete the shared
 * state.
 */
package com.telvenor.ic.base;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telvenor.ic.base.data.DataBaseHelper;
import com.telvenor.ic.base.data.DataBaseOldHelper;
import com.telvenor.ic.base.image.ImageCache;
import com.telvenor.ic.base.json.AdviceInfo;
import com.telvenor.ic.base.json.PianFang;
import com.telvenor.ic.base.json.PianFangRoot;
import com.telvenor.ic.base.json.SosInfo;
import com.telvenor.ic.base.json.SosRoot;
import com.telvenor.ic.base.json.Step;
import com.telvenor.ic.base.json.Tag;
import com.telvenor.ic.base.json.Tip;
import com.telvenor.ic.base.json.TipRoot;
import com.telvenor.ic.base.json.Treatment;
import com.telvenor.ic.base.json.TreatmentRoot;
import com.telvenor.ic.base.json.Treatment_Tag;
import com.telvenor.ic.base.json.Treatment_TagRoot;
import com.telvenor.ic.base.json.Trouble;
import com.telvenor.ic.base.json.TroubleRoot;
import com.telvenor.ic.base.json.YaoShan;
import com.telvenor.ic.base.json.YaoShanRoot;
import com.telvenor.ic.base.model.MyRecord;
import com.telvenor.ic.base.model.MyTestResult;
import com.telvenor.ic.base.model.MyTreatment;
import com.telvenor.ic.base.model.MyTrouble;
import com.telvenor.ic.base.model.User;
import com.telvenor.ic.base.net.HttpDownloadUtil;
import com.telvenor.ic.base.util.HttpUtil;
import com.telvenor.ic.base.util.JacksonUtil;
import com.telvenor.ic.base.util.LogUtil;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import dalvik.system.VMRuntime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.util.EncodingUtils;

public class TelvenorApplication extends Application {

    private static final float TARGET_HEAP_UTILIZATION = 0.75f;
    private static final int CORE_POOL_SIZE = 5;

    /**
     * Shared by every executor this class creates, so thread numbers keep counting up from 1 in
     * creation order.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "Telvenor thread #" + mCount.getAndIncrement());
        }
    };

    private ExecutorService mExecutorService;

    /**
     * Held weakly so that registering here does not keep a listener alive; cleared entries are
     * pruned during unregister and dispatch.
     */
    private ArrayList<WeakReference<OnLowMemoryListener>> mLowMemoryListeners;
    private static final String TAG = LogUtil.makeLogTag(TelvenorApplication.class);

    public String todayDateStr;

    private ImageCache mImageCache;
    /**
     * Set in onCreate, so getInstance returns null until the framework has created the
     * application.
     */
    private static TelvenorApplication instance;

    public static TelvenorApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Asks the runtime for at least 8 * 1024 * 1024 = 8388608 bytes of heap and aims for a
        // heap that is 75% used after collection.
        VMRuntime.getRuntime().setMinimumHeapSize(8 * 1024 * 1024);
        VMRuntime.getRuntime().setTargetHeapUtilization(TARGET_HEAP_UTILIZATION);

        // The helper is obtained before any file checks because both the migration and the
        // fresh-copy paths open it to create the database file.
        dbHelper = DataBaseHelper.getHelper(this);
        boolean dbExist = true;
        String dbfilename = getDatabasePath(this.getString(R.string.DataBaseName)).getPath();
        File dbFile = new File(dbfilename);
        if (dbFile.exists()) {
            // Opened read-only only to read its user version, and closed at once so the helper can
            // open it later.
            SQLiteDatabase opendb = SQLiteDatabase.openDatabase(dbfilename, null, SQLiteDatabase.OPEN_READONLY);
            int version = opendb.getVersion();
            opendb.close();
            if (version != Integer.valueOf(this.getString(R.string.DataBaseVersion))) {
                // A version mismatch keeps the existing database.
            }
        } else {
            dbExist = false;
        }

        if (!dbExist) {

            // A database under this name marks an install that has user data to carry over.
            dbfilename = getDatabasePath("ic.db").getPath();
            File olddbFile = new File(dbfilename);
            if (olddbFile.exists()) {
                // Opening and closing the writable database makes the helper create the file and
                // its directory first, so the asset copy can then be written over that path.
                dbHelper.getWritableDatabase().close();
                // After this copy the new database file holds the bundled asset contents, which
                // the rows below are added to.
                copyDatabase();
                // Created after the new tables: its config load gives the old DAOs their own
                // field types, so their foreign refreshes read the old file, not the new one.
                DataBaseOldHelper dbOldHelper = new DataBaseOldHelper(this);
                boolean copied = false;
                try {
                    // Export MyTestResult
                    Dao<MyTestResult, Integer> daoOldMyTest = dbOldHelper.getMyTestResultDao();
                    Dao<MyTestResult, Integer> daoMyTest = dbHelper.getMyTestResultDao();
                    // Each row is inserted through the new DAO, so its fields go in as the ORM
                    // maps them for the new tables.
                    for (MyTestResult r : daoOldMyTest.queryForAll()) {
                        daoMyTest.create(r);
                    }
                    // Export MyTreatment
                    Cursor cursor = dbOldHelper.getWritableDatabase().query("ZMYTREATMENT", null, null, null,
                            null, null, "id");
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    ContentValues values;
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            values = new ContentValues();
                            // The old id is kept: the copied records point at it.
                            values.put("id", cursor.getInt(cursor.getColumnIndex("id")));
                            values.put("ZBEGINDATE", cursor.getString(cursor.getColumnIndex("ZBEGINDATE")));
                            values.put("ZTREATMENTID", cursor.getString(cursor.getColumnIndex("ZTREATMENTID")));
                            values.put("ZDOTIME", cursor.getString(cursor.getColumnIndex("ZDOTIME")));
                            values.put("ZENDDATE", cursor.getString(cursor.getColumnIndex("ZENDDATE")));
                            values.put("ZRESULT", cursor.getString(cursor.getColumnIndex("ZRESULT")));
                            values.put("ZSTOPREASON", cursor.getString(cursor.getColumnIndex("ZSTOPREASON")));
                            values.put("ZTAGIDS", cursor.getString(cursor.getColumnIndex("ZTAGIDS")));
                            values.put("ZSTOPNOTIFICATION", cursor.getInt(cursor.getColumnIndex("ZSTOPNOTIFICATION")));
                            values.put("ZDOCOUNT", cursor.getInt(cursor.getColumnIndex("ZDOCOUNT")));
                            values.put("myTrouble_id", cursor.getInt(cursor.getColumnIndex("myTrouble_id")));
                            values.put("treatment_id", cursor.getInt(cursor.getColumnIndex("treatment_id")));
                            db.insert("ZMYTREATMENT", null, values);
                        }
                        cursor.close();
                    }

                    // Export MyTrouble
                    Dao<MyTrouble, Integer> daoOldMyTrouble = dbOldHelper.getMyTroubleDao();
                    Dao<MyTrouble, Integer> daoMyTrouble = dbHelper.getMyTroubleDao();
                    for (MyTrouble t : daoOldMyTrouble.queryForAll()) {
                        daoMyTrouble.create(t);
                    }

                    // Export MyRecord
                    cursor = dbOldHelper.getWritableDatabase().query("ZMYRECORD", null, null, null, null,
                            null, "id");
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            values = new ContentValues();
                            values.put("ZDOTIME", cursor.getString(cursor.getColumnIndex("ZDOTIME")));
                            values.put("ZDOTIMESTR", cursor.getString(cursor.getColumnIndex("ZDOTIMESTR")));
                            values.put("ZSHARED", cursor.getInt(cursor.getColumnIndex("ZSHARED")));
                            values.put("ZSTATUS", cursor.getInt(cursor.getColumnIndex("ZSTATUS")));
                            values.put("myTreatment_id", cursor.getInt(cursor.getColumnIndex("myTreatment_id")));
                            db.insert("ZMYRECORD", null, values);
                        }
                        cursor.close();
                    }
                    // Reached only when all four copies finished without a SQLException.
                    copied = true;
                } catch (SQLException e) {
                    LogUtil.e(TAG, e.getLocalizedMessage());
                }
                // The old database is closed whether or not the copy succeeded.
                dbOldHelper.getWritableDatabase().close();
                // A failed copy keeps the old file, so its rows are not lost.
                if (copied) {
                    olddbFile.delete();
                }
            } else {
                // No legacy file exists, so the bundled database is copied into place the same way
                // as in the migration path.
                dbHelper.getWritableDatabase().close();
                copyDatabase();
            }
        }
        this.mLowMemoryListeners = new ArrayList<WeakReference<OnLowMemoryListener>>();
        // Any exception here leaves the remaining DAO fields null. Later callers such as initData
        // would then fail on those fields. A new database gets its catalog once the fields are set.
        try {
            treatmentDao = dbHelper.getTreatmentDao();
            tagDao = dbHelper.getTagDao();
            stepDao = dbHelper.getStepDao();
            treatmentTagDao = dbHelper.getTreatmentTagDao();
            tipDao = dbHelper.getTipDao();
            myRecordDao = dbHelper.getMyRecordDao();
            myTreatmentDao = dbHelper.getMyTreatmentDao();
            myTroubleDao = dbHelper.getMyTroubleDao();
            userDao = dbHelper.getUserDao();
            troubleDao = dbHelper.getTroubleDao();
            myTestResultDao = dbHelper.getMyTestResultDao();
            adviceDao = dbHelper.getAdviceDao();
            sosInfoDao = dbHelper.getSosInfoDao();
            yaoShanDao = dbHelper.getYaoShanDao();
            pianFangDao = dbHelper.getPianFangDao();
        } catch (SQLException e) {
            LogUtil.e(TAG, e.getMessage());
        }
        // initData runs only when no database file existed at start, so restarts never insert the
        // catalog a second time.
        if (!dbExist) {
            initData();
        }
    }

    /**
     * Copies the asset whose name matches the database name to the database path, 4096 bytes at a
     * time, until read returns -1 at the end of the stream. An IOException is only logged.
     */
    private void copyDatabase() {
        try {
            String databasename = this.getString(R.string.DataBaseName);
            InputStream inputStream = getAssets().open(databasename);

            String outFileName = getDatabasePath(databasename).getPath();

            OutputStream out = new FileOutputStream(outFileName);
            byte[] buffer = new byte[4096];
            int length;

            while ((length = inputStream.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            out.flush();
            out.close();
            inputStream.close();
        } catch (IOException e) {
            LogUtil.e(TAG, e.getMessage());
        }
    }

    /**
     * Reads a whole asset into a buffer sized by available(), using a single read, and decodes it
     * as UTF-8. Returns null when the asset cannot be opened or read.
     */
    private String assetToString(String filename) {
        String result = null;
        try {
            InputStream is = this.getAssets().open(filename);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            result = EncodingUtils.getString(buffer, "UTF-8");

        } catch (IOException e) {
            LogUtil.e(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * Loads the catalog in seven steps: troubles with tags, treatments with steps, treatment-tag
     * links, tips, yaoshan, pianfang and sos. Each step downloads when a connection exists and
     * falls back to the bundled JSON asset when offline or when the download returns null. Links
     * must follow treatments and tags, because they look those rows up by id. One SQLException
     * stops all later steps, but rows already created stay in place.
     */
    public void initData() {
        try {
            // The same trouble id from resources selects the data for every download below.
            String troubleID = this.getString(R.string.TroubleID);

            String resultContent = null;
            if (HttpUtil.isConnected(this.getApplicationContext())) {
                // 查询problems Json
                resultContent = HttpDownloadUtil.diseaseDataDownload(getApplicationContext(), troubleID);
                if (resultContent == null) {
                    resultContent = assetToString("Trouble.json");
                }
            } else {
                resultContent = assetToString("Trouble.json");
            }

            TroubleRoot troubleRoot = JacksonUtil.getInstance().readValue(resultContent, TroubleRoot.class);
            if (troubleRoot != null && troubleRoot.Trouble != null) {
                troubleDao.create(troubleRoot.Trouble);
                Tag[] tags = troubleRoot.Trouble.tags;
                // Each tag gets its parent trouble before it is created, so the stored tag row
                // refers to that trouble.
                for (Tag tag : tags) {
                    tag.trouble = troubleRoot.Trouble;
                    tagDao.create(tag);
                }
            }

            if (HttpUtil.isConnected(this.getApplicationContext())) {
                resultContent = HttpDownloadUtil.treatmentsDataDownload(getApplicationContext(), troubleID);
                if (resultContent == null) {
                    resultContent = assetToString("Treatment.json");
                }
            } else {
                resultContent = assetToString("Treatment.json");
            }

            TreatmentRoot treatmentRoot = JacksonUtil.getInstance().readValue(resultContent, TreatmentRoot.class);
            // Treatments store their trouble, so a trouble that failed to parse leaves them out.
            if (troubleRoot != null && treatmentRoot != null && treatmentRoot.Treatment.length > 0
                    && treatmentDao != null) {
                for (Treatment t : treatmentRoot.Treatment) {
                    // Every treatment is tied to the single trouble parsed above, and its steps
                    // are then created with a link back to it.
                    t.trouble = troubleRoot.Trouble;
                    treatmentDao.create(t);
                    for (Step step : t.step) {
                        step.treatment = t;
                        stepDao.create(step);
                    }
                }
            }

            if (HttpUtil.isConnected(this.getApplicationContext())) {
                resultContent = HttpDownloadUtil.treatmentsAndProblemDownload(getApplicationContext(), troubleID);
                if (resultContent == null) {
                    resultContent = assetToString("TreatmentTags.json");
                }
            } else {
                resultContent = assetToString("TreatmentTags.json");
            }

            Treatment_TagRoot treatmentTagRoot = JacksonUtil.getInstance().readValue(resultContent,
                    Treatment_TagRoot.class);
            if (treatmentTagRoot != null && treatmentTagRoot.TreatmentTags.length > 0 && treatmentTagDao != null) {
                // Each link looks up its treatment by ZTREATMENTID and its tag by ZTAGID, and both
                // query builders are reused across the loop.
                QueryBuilder<Treatment, Integer> qbTreatment = treatmentDao.queryBuilder();
                QueryBuilder<Tag, Integer> qbTag = tagDao.queryBuilder();
                for (Treatment_Tag t : treatmentTagRoot.TreatmentTags) {
                    qbTreatment.where().eq("ZTREATMENTID", t.treatmentID);
                    // queryForFirst returns null when no row matches, and the link is then stored
                    // without that treatment; the tag lookup below behaves the same way.
                    t.treatment = treatmentDao.queryForFirst(qbTreatment.prepare());
                    qbTag.where().eq("ZTAGID", t.tagID);
                    t.tag = tagDao.queryForFirst(qbTag.prepare());
                    treatmentTagDao.create(t);
                }
            }

            if (HttpUtil.isConnected(this.getApplicationContext())) {
                resultContent = HttpDownloadUtil.tipDataDownload(getApplicationContext(), troubleID);
                if (resultContent == null) {
                    resultContent = assetToString("Tips.json");
                }
            } else {
                resultContent = assetToString("Tips.json");
            }
            TipRoot tipRoot = JacksonUtil.getInstance().readValue(resultContent, TipRoot.class);
            // Tips, yaoshan and pianfang entries are stored as parsed, with no links to the rows
            // created earlier.
            if (tipRoot != null && tipRoot.Tips.length > 0) {
                for (Tip t : tipRoot.Tips) {
                    tipDao.create(t);
                }
            }

            if (HttpUtil.isConnected(this.getApplicationContext())) {
                resultContent = HttpDownloadUtil.yaoShanInfoDownLoad(getApplicationContext(), troubleID);
                if (resultContent == null) {
                    resultContent = assetToString("yaoshan.json");
                }
            } else {
                resultContent = assetToString("yaoshan.json");
            }
            YaoShanRoot yaoShanRoot = JacksonUtil.getInstance().readValue(resultContent, YaoShanRoot.class);
            if (yaoShanRoot != null && yaoShanRoot.yaoshan.length > 0) {
                for (YaoShan yaoShan : yaoShanRoot.yaoshan) {
                    yaoShanDao.create(yaoShan);
                }
            }

            if (HttpUtil.isConnected(this.getApplicationContext())) {
                resultContent = HttpDownloadUtil.pianFangInfoDownLoad(getApplicationContext(), troubleID);
                if (resultContent == null) {
                    resultContent = assetToString("pianfang.json");
                }
            } else {
                resultContent = assetToString("pianfang.json");
            }
            PianFangRoot pianFangRoot = JacksonUtil.getInstance().readValue(resultContent, PianFangRoot.class);
            if (pianFangRoot != null && pianFangRoot.pianfang.length > 0) {
                for (PianFang pianFang : pianFangRoot.pianfang) {
                    pianFangDao.create(pianFang);
                }
            }

            if (HttpUtil.isConnected(this.getApplicationContext())) {
                resultContent = HttpDownloadUtil.sosInfosDownload(getApplicationContext(), troubleID);
                if (resultContent == null) {
                    resultContent = assetToString("Sos.json");
                }
            } else {
                resultContent = assetToString("Sos.json");
            }
            SosRoot sosRoot = JacksonUtil.getInstance().readValue(resultContent, SosRoot.class);
            // This step goes through dbHelper.getSosInfoDao() instead of the sosInfoDao field.
            if (sosRoot != null && sosRoot.sos != null && sosRoot.sos.length > 0) {
                for (SosInfo sosInfo : sosRoot.sos) {
                    dbHelper.getSosInfoDao().create(sosInfo);
                }
            }
        } catch (SQLException e) {
            LogUtil.e(TAG, e.getMessage());
        }
    }

    /**
     * The pool is created lazily with five fixed threads named "Telvenor thread #1", "#2" and so on.
     * It is never shut down, and the lazy check is not synchronized.
     */
    public ExecutorService getExecutor() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newFixedThreadPool(CORE_POOL_SIZE, sThreadFactory);
        }
        return mExecutorService;
    }

    /**
     * Created on first use and then reused for the life of the process.
     */
    public ImageCache getImageCache() {
        if (mImageCache == null) {
            mImageCache = new ImageCache(this);
        }
        return mImageCache;
    }

    /**
     * A null listener is ignored, and registering the same listener twice adds two entries.
     */
    public void registerOnLowMemoryListener(OnLowMemoryListener listener) {
        if (listener != null) {
            mLowMemoryListeners.add(new WeakReference<OnLowMemoryListener>(listener));
        }
    }

    /**
     * Removes every entry for this listener, along with entries whose referent has been collected.
     * The index only advances past kept entries, because a removal shifts later ones down. For
     * example, unregistering A from [A, cleared, B] removes A, then the cleared entry, and leaves
     * [B].
     */
    public void unregisterOnLowMemoryListener(OnLowMemoryListener listener) {
        if (listener != null) {
            int i = 0;
            while (i < mLowMemoryListeners.size()) {
                final OnLowMemoryListener l = mLowMemoryListeners.get(i).get();
                if (l == null || l == listener) {
                    mLowMemoryListeners.remove(i);
                } else {
                    i++;
                }
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        int i = 0;
        while (i < mLowMemoryListeners.size()) {
            final OnLowMemoryListener l = mLowMemoryListeners.get(i).get();
            if (l == null) {
                mLowMemoryListeners.remove(i);
            } else {
                l.onLowMemoryReceived();
                i++;
            }
        }
    }

    public interface OnLowMemoryListener {
        /**
         * Callback to be invoked when the system dispatches onLowMemory calls to the {@link Application}.
         */
        public void onLowMemoryReceived();
    }

    public Tag[] tags;
    public Treatment[] treatments;
    /**
     * Assigned at the start of onCreate, and initData also uses it directly for the sos rows.
     */
    public DataBaseHelper dbHelper;

    /**
     * The DAO fields are filled in onCreate after the database file is in place. They stay null if
     * any getter before them throws.
     */
    public Dao<Treatment, Integer> treatmentDao;
    public Dao<Tag, Integer> tagDao;
    public Dao<Step, Integer> stepDao;
    public Dao<Treatment_Tag, Integer> treatmentTagDao;
    public Dao<Tip, Integer> tipDao;
    public Dao<MyRecord, Integer> myRecordDao;
    public Dao<MyTreatment, Integer> myTreatmentDao;
    public Dao<MyTrouble, Integer> myTroubleDao;
    public Dao<User, Integer> userDao;
    public Dao<Trouble, Integer> troubleDao;
    public Dao<MyTestResult, Integer> myTestResultDao;
    public Dao<AdviceInfo, Integer> adviceDao;
    public Dao<SosInfo, Integer> sosInfoDao;
    public Dao<YaoShan, Integer> yaoShanDao;
    public Dao<PianFang, Integer> pianFangDao;
}
