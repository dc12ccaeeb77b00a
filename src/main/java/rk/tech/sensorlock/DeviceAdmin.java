/*
 * Device-admin receiver without callbacks; MainActivity requests admin rights for this component.
 */
package rk.tech.sensorlock;

import android.app.admin.DeviceAdminReceiver;

public class DeviceAdmin extends DeviceAdminReceiver {
}
