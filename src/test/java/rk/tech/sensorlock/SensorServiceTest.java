/*
 * Robolectric tests that drive SensorService with fake proximity readings through the shadow
 * SensorManager, then check toasts, the keyguard lock, sound, vibration, a restart alarm and
 * listener removal. Each test starts the service through start, which installs a proximity sensor
 * with maximum range 5 and can make DeviceAdmin an active admin before the service is created;
 * read then sends the readings.
 */
package rk.tech.sensorlock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.widget.NumberPicker;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SensorServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SensorManager sm = context.getSystemService(SensorManager.class);
    private final KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
    private final Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);

    /**
     * Sensor and admin state are set up before create(), since the service looks for the sensor
     * there, as the last test shows.
     */
    private SensorService start(boolean admin) {
        shadowOf(sensor).setMaximumRange(5);
        shadowOf(sm).addSensor(sensor);
        if (admin) {
            shadowOf(context.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(context, DeviceAdmin.class));
        }
        return Robolectric.buildService(SensorService.class).create().startCommand(0, 1).get();
    }

    /**
     * Each value becomes one single-value event; 0 and 5 alternate between the nearest reading and
     * the sensor's maximum range.
     */
    private void read(float... values) {
        for (float v : values) {
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {v}).build());
        }
    }

    @Test
    public void coverAndUncoverArmA500msWindowAndTheNextReadingLocks() throws InterruptedException {
        start(true);
        assertEquals("Sensor Lock Enable", ShadowToast.getTextOfLatestToast());
        read(0, 5, 0);
        // Waiting 600 ms lets the 500 ms window lapse, so the earlier 0, 5, 0 no longer counts: 5,
        // 0 leaves the screen unlocked and only the next 5 locks it.
        Thread.sleep(600);
        read(5, 0);
        assertFalse(keyguard.isKeyguardLocked());
        read(5);
        assertTrue(keyguard.isKeyguardLocked());
    }

    @Test
    public void soundVibrateAndWavesSetOnTheScreenApplyFromTheNextReading() {
        MediaPlayer[] player = new MediaPlayer[1];
        // Any data source gets empty media info so the shadow player can be prepared, and the
        // create listener captures the player the service builds.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);
        start(true);
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen.findViewById(R.id.sound).performClick();
        screen.findViewById(R.id.vibrate).performClick();
        NumberPicker waves = screen.findViewById(R.id.waves);
        // Invoked directly because NumberPicker.setValue does not notify the listener; this stores
        // one wave instead of the default two.
        shadowOf(waves).getOnValueChangeListener().onValueChange(waves, 2, 1);
        read(0, 5, 0);
        assertTrue(player[0].isPlaying());
        assertEquals(500, shadowOf(context.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void noLockWithoutAdminOrOnALockedScreen() {
        start(false);
        read(0, 5, 0, 5);
        assertEquals("It's not work, Because You are not Admin", ShadowToast.getTextOfLatestToast());
        // Restricted input mode stands for a locked screen while isKeyguardLocked stays false, so
        // the assertion below fails only if the service locks anyway.
        shadowOf(keyguard).setinRestrictedInputMode(true);
        start(true);
        read(0, 5, 0, 5);
        assertFalse(keyguard.isKeyguardLocked());
    }

    @Test
    public void destroyStopsListeningAndTaskRemovalSetsARestartAlarm() {
        SensorService service = start(true);
        // The alarm's PendingIntent must point back at SensorService.
        service.onTaskRemoved(null);
        assertEquals(SensorService.class.getName(), shadowOf(shadowOf(context.getSystemService(AlarmManager.class))
                .getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        service.onDestroy();
        assertEquals("SensorLock Stopped", ShadowToast.getTextOfLatestToast());
        // The service itself is the registered listener, and destroy must remove it.
        assertFalse(shadowOf(sm).hasListener(service));
    }

    @Test
    public void withoutProximitySensorTheServiceSaysSo() {
        // No sensor is added, so create alone reaches the unsupported-device toast.
        Robolectric.buildService(SensorService.class).create();
        assertEquals("Your Device is Doesn't Support Proximity Sensor", ShadowToast.getTextOfLatestToast());
    }
}
