/*
 * Settings screen for the proximity lock: enable starts SensorService and, while this app is not
 * an active device admin, opens the system prompt to grant it, and disable stops the service. Two
 * checkboxes and a picker store sound, vibration and wave-count choices in private
 * SharedPreferences files, which the service reads on its next reading, as its test shows. Each
 * control is loaded from its stored value before its listener is attached, so setup itself writes
 * nothing back.
 */
package rk.tech.sensorlock;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;

public class MainActivity extends Activity {

    /**
     * Names of the SharedPreferences files, each holding one setting under the matching key
     * declared below.
     */
    public static final String WAVES = "WAVES", SOUND = "SOUND", VIBRATE = "VIBRATE";
    public static final String NUM_WAVES = "NUM_WAVES", SOUND_STATUS = "SOUND_STATUS", VIBRATE_STATUS = "VIBRATE_STATUS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final Intent service = new Intent(this, SensorService.class);
        final ComponentName admin = new ComponentName(this, DeviceAdmin.class);
        final DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

        findViewById(R.id.enable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startService(service);
                // Checked on every click, so once admin is granted later clicks only start the
                // service, and startService on a running service does not create a second one.
                if (!dpm.isAdminActive(admin)) {
                    startActivity(new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                            .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin));
                }
            }
        });
        findViewById(R.id.disable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopService(service);
            }
        });
        bindBox(R.id.sound, SOUND, SOUND_STATUS);
        bindBox(R.id.vibrate, VIBRATE, VIBRATE_STATUS);

        final SharedPreferences waveSp = getSharedPreferences(WAVES, Context.MODE_PRIVATE);
        NumberPicker waves = findViewById(R.id.waves);
        waves.setMinValue(1);
        waves.setMaxValue(10);
        // Bounds are set before the value so a stored count lands within 1 to 10; with nothing
        // stored the picker shows 2.
        waves.setValue(waveSp.getInt(NUM_WAVES, 2));
        waves.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                waveSp.edit().putInt(NUM_WAVES, newVal).apply();
            }
        });
    }

    private void bindBox(int id, String file, final String key) {
        final SharedPreferences sp = getSharedPreferences(file, Context.MODE_PRIVATE);
        CheckBox box = findViewById(id);
        // Settings are ints, not booleans: only a stored 1 checks the box, and a missing key reads
        // as 0, unchecked.
        box.setChecked(sp.getInt(key, 0) == 1);
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sp.edit().putInt(key, isChecked ? 1 : 0).apply();
            }
        });
    }
}
