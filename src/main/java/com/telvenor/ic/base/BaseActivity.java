package com.telvenor.ic.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Base of every screen: sets the activity's own context and the shared application object before a
 * subclass's onCreate body runs.
 */
public class BaseActivity extends Activity {

    protected Context context;
    protected TelvenorApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate, so a subclass can use context and application only once its
        // own onCreate has called super.
        context = this;
        application = (TelvenorApplication) getApplication();
    }
}
