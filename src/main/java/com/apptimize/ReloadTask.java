/*
 * Task that asks the device info object to refresh itself when it runs.
 */
package com.apptimize;

class ReloadTask extends BaseTask {

    final DeviceInfo deviceInfo;

    ReloadTask(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    @Override
    public void run() {
        deviceInfo.refresh();
    }
}
