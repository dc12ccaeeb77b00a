/*
 * Runs as a background service that watches the proximity sensor and locks the screen when a hand
 * is waved over it. Each reading is compared with the sensor's maximum range: a change to or from
 * that value counts as one movement, and reaching the configured count opens a short window. The
 * next sensor event inside that window calls lockNow, provided device admin is active and the
 * keyguard is not already showing. It then optionally plays a tone and vibrates, according to
 * shared preferences. The service asks to be recreated when killed and schedules its own restart
 * when its task is removed.
 */
package rk.tech.sensorlock;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.widget.Toast;

public class SensorService extends Service implements SensorEventListener {

    SensorManager sm;
    Sensor proxSensor;
    public static DevicePolicyManager mDPM;
    public static ComponentName mDeviceAdmin;
    /**
     * Number of near/far transitions that make up one wave; read from preferences on every sensor
     * event, defaulting to 2.
     */
    private int WAVE_NEEDED_MOVEMENTS;
    /**
     * Milliseconds after a wave during which the next sensor event triggers the lock.
     */
    private final int WAVE_TIME = 500;
    /**
     * Zero means no window is open, because zero plus 500 is always below the current wall-clock
     * time.
     */
    private long lastWaveTime = 0;
    /**
     * Starts at 0, so if the first reading equals a positive maximum range, that reading already
     * counts as one movement.
     */
    private float lastSensorValue;
    /**
     * The maximum range is treated as far, and any other reading as near; it stays 0 when there is
     * no sensor, but then no listener is registered.
     */
    private float maxSensorValue;
    private int numOfMovements = 0;
    private SharedPreferences spSound, spVibrate, waveSp;
    private int VIBRATE_STATE, SOUND_STATE;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        proxSensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        maxSensorValue = proxSensor != null ? proxSensor.getMaximumRange() : 0;

        waveSp = getSharedPreferences(MainActivity.WAVES, Context.MODE_PRIVATE);
        spSound = getSharedPreferences(MainActivity.SOUND, Context.MODE_PRIVATE);
        spVibrate = getSharedPreferences(MainActivity.VIBRATE, Context.MODE_PRIVATE);
        mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDeviceAdmin = new ComponentName(this, DeviceAdmin.class);


        if (proxSensor != null) {
            sm.registerListener(this, proxSensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            Toast.makeText(this, "Your Device is Doesn't Support Proximity Sensor", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Toast.makeText(this, "Sensor Lock Enable", Toast.LENGTH_SHORT).show();
        // START_STICKY lets the system recreate the service after killing it, running onCreate
        // again to re-register the listener.
        return START_STICKY;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        KeyguardManager kM = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        boolean isLocked = kM.inKeyguardRestrictedInputMode();
        // The settings are reread on each event, so changes saved elsewhere apply without
        // restarting the service.
        VIBRATE_STATE = spVibrate.getInt(MainActivity.VIBRATE_STATUS, 0);
        SOUND_STATE = spSound.getInt(MainActivity.SOUND_STATUS, 0);
        WAVE_NEEDED_MOVEMENTS = waveSp.getInt(MainActivity.NUM_WAVES, 2);
        waveSp.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                WAVE_NEEDED_MOVEMENTS = sharedPreferences.getInt(MainActivity.NUM_WAVES, 2);

            }
        });

        //detect if hasnt passed a lot of time since last wave event
        if (lastWaveTime + WAVE_TIME > System.currentTimeMillis()) {
            //was a wave event, start operation here
            if (mDPM != null && mDPM.isAdminActive(mDeviceAdmin)) {
                // Waving over an already locked device does nothing here, but the window and
                // counter below are still reset.
                if (!isLocked) {
                    mDPM.lockNow();
                    if (SOUND_STATE == 1) {
                        // Each lock creates its own player, which releases itself once the tone
                        // finishes.
                        MediaPlayer mPlayer = MediaPlayer.create(this, R.raw.lock_tone);
                        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mp.release();
                            }
                        });
                        mPlayer.start();
                    }
                    if (VIBRATE_STATE == 1) {
                        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        v.vibrate(500);
                    }
                }
            } else {
                // Without admin rights no lock happens, yet the wave is still consumed by the
                // reset below.
                Toast.makeText(getApplicationContext(), "It's not work, Because You are not Admin", Toast.LENGTH_LONG).show();
            }
            // Closing the window and restarting the counter here means a lock needs a fresh wave and
            // does not repeat on later events.
            lastWaveTime = 0;
            numOfMovements = 0;
        } else {
            //detect if there has been another near/far cycle
            if ((event.values[0] != maxSensorValue && lastSensorValue == maxSensorValue)
                    || (event.values[0] == maxSensorValue && lastSensorValue != maxSensorValue)) {
                // Example with a maximum of 5.0: readings 5.0, 0.0 and 5.0 give one movement for
                // each change, so with the default of 2 a wave is recorded.
                numOfMovements++;
                if (numOfMovements == WAVE_NEEDED_MOVEMENTS) {
                    //had enough movement to enter here, update last wave time
                    System.out.println("WAVE EVENT");
                    lastWaveTime = System.currentTimeMillis();
                    numOfMovements = 0;
                }
            }
        }
        // This is stored in both branches, so each transition is measured against the immediately
        // previous reading.
        lastSensorValue = event.values[0];
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onDestroy() {
        Toast.makeText(this, "SensorLock Stopped", 1000).show();
        sm.unregisterListener(this, proxSensor);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Starts this same service class when the app is swiped from recents.
        Intent restartServiceTask = new Intent(getApplicationContext(), this.getClass());
        restartServiceTask.setPackage(getPackageName());

        PendingIntent restartPendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceTask, PendingIntent.FLAG_ONE_SHOT);

        AlarmManager myAlarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // The alarm is due at the current elapsed time, so it fires at once; ELAPSED_REALTIME does
        // not wake a sleeping device.
        myAlarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime(),
                restartPendingIntent);

        super.onTaskRemoved(rootIntent);
    }
}
