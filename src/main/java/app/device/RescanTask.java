/*
 * Runs one delayed connectivity check for cached devices of a search target that are currently
 * marked invalid. schedule creates the task and submits it to an executor. run probes those
 * devices through the network layer, copies each result into the device's valid flag and hands the
 * failures to the controller for removal. cancel sets a stop flag and signals a condition under
 * the same lock the probe holds, then cancels the scheduled future. Weak references keep a pending
 * task from holding the controller or the cache alive.
 */
package app.device;

import com.samsung.android.upnp.common.ErrorException;

import allshare.error.ErrorCode;
import allshare.error.MutableFlag;

import app.support.Logger;

import app.upnp2.CpDeviceDescriptionInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import device.RemoteDevice;
import upnp.transport.NetworkLayer;

public class RescanTask implements Runnable {
    public static final Logger LOG = Logger.create2("DeviceValidityChecker", "UPNP");

    public final Lock lock = new ReentrantLock();
    public final Condition stopCondition = lock.newCondition();
    public final MutableFlag stopFlag = new MutableFlag(false);
    public final String searchTarget;
    public final WeakReference controllerRef;
    public final WeakReference deviceListRef;
    public ScheduledFuture future;

    public RescanTask(String searchTarget, CpDiscoveryManager deviceController, DeviceListCache deviceList) {
        this.searchTarget = searchTarget;
        this.controllerRef = new WeakReference(deviceController);
        this.deviceListRef = new WeakReference(deviceList);
    }

    /**
     * delay is in seconds. Returns null if the executor rejects the task, for example after
     * shutdown; otherwise the future is attached before the task is returned, so cancel can reach
     * it.
     */
    public static RescanTask schedule(ScheduledExecutorService scheduler, int delay, String searchTarget, CpDiscoveryManager deviceController, DeviceListCache deviceList) {
        LOG.info("rescan", "[RESCAN][" + searchTarget + "] Scheduling rescan");

        RescanTask task = new RescanTask(searchTarget, deviceController, deviceList);

        try {
            task.setFuture(scheduler.schedule(task, delay, TimeUnit.SECONDS));
            return task;
        } catch (RejectedExecutionException e) {
            LOG.errorWithThrowable("scheduleTimer", "Task submitted after executor service shutdown!", e);
            return null;
        }
    }

    public String getSearchTarget() {
        return this.searchTarget;
    }

    public final void setFuture(ScheduledFuture future) {
        this.future = future;
    }

    /**
     * The flag and the signal are set under the lock, so a run that checks the flag or waits on
     * the condition sees the stop. future.cancel(true) then interrupts a run in progress or
     * prevents one that has not started.
     */
    public void cancel() {
        LOG.info("run", "[RESCAN][" + searchTarget + "] Stopping rescan");
        this.lock.lock();
        try {
            stopFlag.setValue(true);
            stopCondition.signalAll();
        } finally {
            lock.unlock();
        }
        future.cancel(true);
    }

    @Override
    public void run() {
        ErrorCode errorCode = ErrorCode.AS_FAILURE;
        List<CpDeviceDescriptionInfo> devices = null;
        List<RemoteDevice> deviceChecks = null;
        List invalidDevices = new ArrayList();

        CpDiscoveryManager controller = (CpDiscoveryManager) this.controllerRef.get();
        DeviceListCache deviceList = (DeviceListCache) this.deviceListRef.get();

        // If either object has been garbage-collected, the run ends without calling
        // removeDevicesAndListener.
        if (controller == null || deviceList == null) {
            LOG.errorAndStore("run", "Invalid arguments");
            return;
        }

        // stopCondition belongs to this lock, so any wait on it inside checkDeviceValidity needs
        // the lock held for the whole check.
        this.lock.lock();
        try {
            if (this.stopFlag.getValue()) {
                LOG.errorAndStore("rescanTimerExpired", "Rescan connect check has been stopped.");
            } else {
                devices = deviceList.getDevicesByTarget(this.searchTarget);

                try {
                    if (!devices.isEmpty()) {
                        // deviceChecks is built in the same order as devices, and the loop after
                        // the lock relies on the matching indexes.
                        deviceChecks = new ArrayList();
                        for (CpDeviceDescriptionInfo device : (List<CpDeviceDescriptionInfo>) devices) {
                            deviceChecks.add(new RemoteDevice(device.getIp(), device.getPort()));
                        }
                        errorCode = NetworkLayer.checkDeviceValidity(deviceChecks, controller.getSearchMx(), this.stopCondition, this.stopFlag, null);
                    }
                } catch (ErrorException e) {
                    // the check failed; errorCode stays AS_FAILURE
                }
            }
        } finally {
            this.lock.unlock();
        }

        // Validity flags are written only on success, so a failed, stopped or empty check marks
        // nothing invalid and the controller gets an empty list.
        if (errorCode == ErrorCode.AS_SUCCESS) {
            for (int i = 0; i < devices.size(); i++) {
                CpDeviceDescriptionInfo device = (CpDeviceDescriptionInfo) devices.get(i);
                RemoteDevice deviceCheck = (RemoteDevice) deviceChecks.get(i);

                device.setDeviceValid(deviceCheck.isValid());
                if (!deviceCheck.isValid()) {
                    invalidDevices.add(device);
                }
            }
        }

        // Called on every run that obtained both references, even when no device is invalid.
        controller.removeDevicesAndListener(invalidDevices, this);

        LOG.info("run", "[RESCAN][" + this.searchTarget + "] Ending rescan");
    }
}
