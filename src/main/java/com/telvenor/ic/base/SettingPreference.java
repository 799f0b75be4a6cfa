/*
 * Keeps three user settings (an alert flag, a dated tip string and an advice parameter) in one
 * private preferences file, reached through a lazily created singleton. getInstance builds the
 * instance on its first call from the Context given then, and later contexts are ignored. Getters
 * read the preferences directly, and each setter writes through the shared editor.
 */
package com.telvenor.ic.base;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide wrapper around the private "TelvenorConfig" preferences. One editor is shared, and
 * every setter commits synchronously.
 */
public class SettingPreference {

    private SharedPreferences mPref;
    private SharedPreferences.Editor mEditor;

    private static final String CHECK_ALERT = "checkalert";
    private static final String TIPFORTODAY = "tipfortoday";
    private static final String ADVICE_PARAM = "adviceparam";

    private static SettingPreference mSettingPreference;

    private SettingPreference(Context context) {
        mPref = context.getSharedPreferences("TelvenorConfig", Context.MODE_PRIVATE);
        mEditor = mPref.edit();
    }

    public static SettingPreference getInstance(Context context) {
        if (mSettingPreference == null) {
            mSettingPreference = new SettingPreference(context);
        }
        return mSettingPreference;
    }

    public boolean getAlertCheck() {
        // Returns true until setAlertCheck has stored a value.
        return mPref.getBoolean(CHECK_ALERT, true);
    }

    public String setTipForToday(String today, String tipContent) {
        // Day and content are joined with no separator, so today "0312" with "Drink water" stores
        // and returns "0312Drink water". Separating them again depends on knowing the length of
        // the day part.
        String tip = today + tipContent;
        mEditor.putString(TIPFORTODAY, tip);
        mEditor.commit();
        return tip;
    }

    public String getTipForToday() {
        // An empty string means no tip has been stored yet.
        return mPref.getString(TIPFORTODAY, "");
    }

    public void setAlertCheck(boolean check) {
        mEditor.putBoolean(CHECK_ALERT, check);
        mEditor.commit();
    }

    public void setAdviceParam(String param) {
        mEditor.putString(ADVICE_PARAM, param);
        mEditor.commit();
    }

    public String getAdviceParam() {
        return mPref.getString(ADVICE_PARAM, "");
    }
}
