/*
 * Runs a timer while the service exists that saves all databases through the native layer. Each
 * ten-second tick checks whether the app recorded a pause more than five seconds ago. If so, it
 * saves at once, clears that pause time and resets the tick counter. Separately, when the counter
 * reaches three, the tick starts a thread that saves again and resets the counter. onDestroy
 * cancels the timer.
 */
package com.garnofen.android.handbase;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class BackgroundSaver extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.v("BackgroundSaver", "OnCreate");

        numtimes = 0;
        startservice();
    }

    @Override
    public void onDestroy() {
        Log.v("BackgroundSaver", "OnDestroy");
        stopservice();
        super.onDestroy();
    }

    private Timer timer = new Timer();

    int numtimes;

    private void startservice() {

        // The first run is immediate (delay 0), then one run every 10000 ms.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                HanDBaseApp app = (HanDBaseApp) getApplication();
                if (app.lastpause > 0) {
                    // Example: a pause logged at 20000 ms is acted on by the first tick after
                    // 25000 ms. Clearing lastpause afterwards makes this save happen once per
                    // pause.
                    if (System.currentTimeMillis() - app.lastpause > 5000) {
                        int rc = app.nativeLib.saveAllDatabases(2);
                        // A return value of 2 from the save sends the app to its home screen.
                        if (rc == 2) {
                            app.goHome();
                        }

                        app.lastpause = 0;

                        numtimes = 0;
                    }
                }

                numtimes++;

                // With no pause saves, numtimes reaches 3 on the third tick, about 20 seconds
                // after the first tick because that one runs at time 0. The thread then saves and
                // sets the counter back to 0.
                if (numtimes >= 3) {

                    new Thread(new Runnable() {
                        public void run() {
                            HanDBaseApp app = (HanDBaseApp) getApplication();

                            app.nativeLib.saveAllDatabases(2);

                            numtimes = 0;
                        }
                    }).start();
                }
            }
        }, 0, 10000);
    }

    private void stopservice() {

        Log.v("BackgroundSaver", "stopservice");

        // A cancelled Timer cannot schedule again, so this ends the service's saving for good.
        if (timer != null) timer.cancel();
    }

}
