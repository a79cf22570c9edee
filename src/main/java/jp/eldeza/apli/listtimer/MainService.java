/*
 * Runs a once-a-second countdown in a bound service and broadcasts the remaining count. A client
 * binds, reaches the service through TimerMainBinder.getService, and calls startCounting with a
 * starting value. Each tick broadcasts the current count under DATA with action ACTION, then
 * lowers it by one unless paused. setPauseFlg freezes the count while broadcasts go on, and
 * stopCounting cancels the timer and resets the state. The count, pause flag and current task are
 * shared by callers and the timer thread, and are guarded by the service's monitor.
 */
package jp.eldeza.apli.listtimer;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

// タイマーメインサービス
public class MainService extends Service {
    public static final String ACTION = "Timer Main Service Counting";
    public static final long   MS      = 1000;
    public static final String DATA    = "Time Count";
    public static final String TIMEUP  = "Time Up";

    private boolean timerCountingFlg = false;
    private Timer timer = null;
    private TimerTask timerTask = null;
    private long countTime = 0;
    private Intent intent = null;
    private boolean pauseFlg = false;

    @Override
    public void onCreate() {
        super.onCreate();
        timerCountingFlg = false;
    }

    @Override
    public void onStart(Intent intent, int startId) {}

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(timer != null)  {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new TimerMainBinder();
    }

    class TimerMainBinder extends Binder {
        MainService getService() {
            return MainService.this;
        }
    }

    public synchronized void startCounting(long time) {
        // Cancels any earlier countdown first, so only one timer ticks at a time.
        if(timer != null)  timer.cancel();
        timer = new Timer();
        intent = new Intent(ACTION);
        timerTask = new TimerTask() {
            @Override
            public void run() {
                synchronized (MainService.this) {
                    // A replaced task may still be running when its Timer is cancelled; it leaves
                    // the new count alone.
                    if(timerTask != this)  return;
                    intent.putExtra(DATA, countTime);
                    sendBroadcast(intent);
                    if(!pauseFlg)  countTime = countTime - 1;
                }
            }
        };
        timerCountingFlg = true;
        countTime = time;
        // With time 3, this sends 3 at once, and the first tick at delay 0 sends 3 again, then 2
        // and 1 a second apart.
        intent.putExtra(DATA, countTime);
        sendBroadcast(intent);
        timer.scheduleAtFixedRate(timerTask, 0, MS);
    }

    public synchronized void stopCounting() {
        if(timer != null)  timer.cancel();
        timer = null;
        timerTask = null;
        timerCountingFlg = false;
        // A paused state ends with its countdown.
        pauseFlg = false;
        countTime = 0;
    }

    public boolean getTimerCountingFlg() {
        return timerCountingFlg;
    }

    public synchronized void setPauseFlg(boolean flg) {
        pauseFlg = flg;
    }
}
