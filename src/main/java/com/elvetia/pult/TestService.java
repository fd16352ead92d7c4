/*
 * A started-only service that keeps the application cast to GlobalVars. onBind returns null, so
 * clients cannot bind to it.
 */
package com.elvetia.pult;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class TestService extends Service {

    GlobalVars globalVars;

    public TestService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        globalVars = (GlobalVars) getApplication();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
