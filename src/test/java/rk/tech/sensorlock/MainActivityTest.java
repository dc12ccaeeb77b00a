/*
 * Robolectric test of the enable and disable buttons, checking the started and stopped service
 * intents and that the admin prompt appears only while admin is inactive.
 */
package rk.tech.sensorlock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Built through setup(), so onCreate has already attached the button listeners; JUnit makes a
     * fresh activity for each test.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final ShadowActivity shadow = shadowOf(activity);

    @Test
    public void enableStartsTheServiceAndAsksForAdminUntilActiveAndDisableStopsIt() {
        activity.findViewById(R.id.enable).performClick();
        assertEquals(SensorService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
        Intent ask = shadow.getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        // Marks the very component sent in the prompt as active, so the second click must skip the
        // prompt and leave no started activity.
        shadowOf(activity.getSystemService(DevicePolicyManager.class)).setActiveAdmin(ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        activity.findViewById(R.id.enable).performClick();
        assertNull(shadow.getNextStartedActivity());
        activity.findViewById(R.id.disable).performClick();
        assertEquals(SensorService.class.getName(), shadow.getNextStoppedService().getComponent().getClassName());
    }
}
