/*
 * Keeps a list of known network interfaces (name, IP, mask) and a separate list of selected
 * interface names, and tells event handlers when a selected interface appears or goes away.
 * addInterface() and removeInterface() update both lists and the per-interface IP version kept by
 * NetworkLayer, then call notifyEvent(). notifyEvent() calls the single primary listener on the
 * caller's thread and hands each registered listener to the BoundedPool(4) executor. Each list is
 * guarded by its own monitor, and readers copy or search under it. During removals the
 * selectedInterfaces monitor is held while notifyEvent() takes the listeners monitor. After
 * shutdown() only the primary listener is still notified.
 */
package upnp.transport;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.support.Logger;
import app.support.NetworkUtils;

import allshare.error.ErrorCode;
import allshare.error.UpnpExecutors;

import handler.NetworkEventHandler;

public class NetworkInterfaceManager {
    public static final Logger logger = Logger.create2("NetworkInterface", "UPNP");

    public NetworkEventHandler listener;
    public UpnpExecutors.ManagedExecutor executor = new UpnpExecutors.BoundedPool(4);

    /**
     * NetworkInfo2 entries. addInterface() swaps out an entry whose IP changed rather than adding
     * a second one.
     */
    public final List interfaces = new ArrayList();
    public final List listeners = new ArrayList();
    /**
     * Holds interface names, not NetworkInfo2 objects. A name can be selected before its interface
     * is known, and nothing in this class removes a name once added.
     */
    public final List selectedInterfaces = new ArrayList();
    /**
     * Set by configureAll(); once true, further configureAll() calls do nothing.
     */
    public volatile boolean configured = false;


    public enum InterfaceStatus {
        INTERFACE_EXIST,
        INTERFACE_NOT_FOUND,
        INTERFACE_DIFFERENT_IPADDRESS;
    }


    /**
     * Runs on a pool thread and renames it; one task is submitted per listener per event.
     */
    public static void notifyListener(NicEventType eventType, String interfaceName, NetworkEventHandler listener) {
        Thread.currentThread().setName("notifyNicEvent");
        logger.info("notifyNicEvent", "Notifying " + eventType + " for " + interfaceName);

        listener.onNetworkEvent(interfaceName, eventType);
    }

    private void dispatch(NicEventType eventType, String interfaceName, NetworkEventHandler listener) {
        executor.submit(() -> notifyListener(eventType, interfaceName, listener));
    }

    /**
     * Returns true when the name was already selected and false when it was just added, so callers
     * read false as "newly selected". An empty name logs and returns false without adding.
     */
    public boolean addSelectedInterface(String interfaceName) {
        if (interfaceName.isEmpty()) {
            logger.errorAndStore("addInSelectedInterfaces", "Invalid param!!!");
            return false;
        }

        boolean rtnFlag = false;
        synchronized (this.selectedInterfaces) {
            if (this.selectedInterfaces.contains(interfaceName)) {
                rtnFlag = true;
            } else {
                this.selectedInterfaces.add(interfaceName);
            }
        }

        return rtnFlag;
    }

    public void addListener(NetworkEventHandler listener) {
        if (listener == null) {
            logger.errorAndStore("addNetworkEventListener", "listener == null");
        } else {
            synchronized (this.listeners) {
                this.listeners.add(listener);
            }
        }
    }

    /**
     * Searches a copy so the lock is not held during NetworkLayer.isSameAddress. The first entry
     * with the name decides: EXIST when the addresses match, DIFFERENT_IPADDRESS otherwise. An
     * empty list or no matching name gives NOT_FOUND.
     */
    public InterfaceStatus checkInterface(String interfaceName, String ipaddress) {
        InterfaceStatus rtnStatus = InterfaceStatus.INTERFACE_NOT_FOUND;
        List ifs = null;

        synchronized (this.interfaces) {
            if (this.interfaces.isEmpty()) {
                return rtnStatus;
            }

            ifs = new ArrayList(this.interfaces);
        }

        Iterator iterator = ifs.iterator();

        while (iterator.hasNext()) {
            NetworkInfo2 objNetworkInfo = (NetworkInfo2) iterator.next();
            if (objNetworkInfo.getInterfaceName().equals(interfaceName)) {
                rtnStatus = NetworkLayer.isSameAddress(objNetworkInfo.getIpAddress(), ipaddress) ? InterfaceStatus.INTERFACE_EXIST : InterfaceStatus.INTERFACE_DIFFERENT_IPADDRESS;
                break;
            }
        }

        return rtnStatus;
    }

    /**
     * The loop's update clause selects each interface after next() reads it, so every known
     * interface passes through selectInterface(). The flag is stored only afterwards, so passing
     * false lets a later call run the whole pass again.
     */
    public void configureAll(boolean flag) {
        if (this.configured) {
            logger.info("configureOnAllNetworkInterfaces", "Already configured on all network interfaces.");
        } else {
            List knownInterfaces = this.getInterfaces();

            NetworkInfo2 objNetworkInfo2;
            for (Iterator iterator = knownInterfaces.iterator(); iterator.hasNext(); this.selectInterface(objNetworkInfo2.getInterfaceName())) {
                objNetworkInfo2 = (NetworkInfo2) iterator.next();
            }

            this.configured = flag;
        }
    }

    public void removeListener(NetworkEventHandler listener) {
        synchronized (this.listeners) {
            this.listeners.remove(listener);
        }
    }

    public void clearListener() {
        this.listener = null;
    }

    /**
     * Copies the names first and then takes the interfaces lock alone, so the two monitors are
     * never held together here. The result follows the order of the interfaces list and holds only
     * selected interfaces that are currently known.
     */
    public List getSelectedInterfaces() {
        List selected = new ArrayList();
        List selIfs = null;

        synchronized (this.selectedInterfaces) {
            selIfs = new ArrayList(this.selectedInterfaces);
        }

        synchronized (this.interfaces) {
            if (selIfs.isEmpty() || this.interfaces.isEmpty()) {
                return selected;
            }

            Iterator iterator = this.interfaces.iterator();

            while (iterator.hasNext()) {
                NetworkInfo2 objNetworkInfo = (NetworkInfo2) iterator.next();
                String ifs = objNetworkInfo.getInterfaceName();
                if (!ifs.isEmpty() && selIfs.contains(ifs)) {
                    selected.add(objNetworkInfo);
                }
            }

            return selected;
        }
    }

    public NetworkInfo2 getInterfaceByIp(String ipaddress) {
        synchronized (this.interfaces) {
            if (this.interfaces.isEmpty()) {
                logLookupMessage("available_net_interfaces_ empty!");
                return null;
            }

            if (ipaddress.isEmpty()) {
                logLookupMessage("local ip address empty!");
                return null;
            }

            Iterator iterator = this.interfaces.iterator();

            while (iterator.hasNext()) {
                NetworkInfo2 objIter = (NetworkInfo2) iterator.next();
                // Uses exact string equality, unlike checkInterface(), so the caller must pass the
                // address in the same text form in which it was stored.
                if (objIter.getIpAddress().equals(ipaddress)) {
                    return objIter;
                }
            }

            logLookupMessage("No info for local ip " + ipaddress + "!");
            return null;
        }
    }

    public final void logLookupMessage(String message) {
        logger.info("getNetworkInformationByIp", message);
    }

    public NetworkInfo2 getInterfaceByName(String interfaceName) {
        synchronized (this.interfaces) {
            if (!this.interfaces.isEmpty() && !interfaceName.isEmpty()) {
                Iterator iterator = this.interfaces.iterator();

                NetworkInfo2 objNetworkInfo;
                do {
                    if (!iterator.hasNext()) {
                        return null;
                    }

                    objNetworkInfo = (NetworkInfo2) iterator.next();
                } while (!objNetworkInfo.getInterfaceName().equals(interfaceName));

                return objNetworkInfo;
            } else {
                return null;
            }
        }
    }

    public ErrorCode addInterface(String interfaceName, String ip, String mask) {
        logger.logWithDetail("notifyNicAdded", "ifaceName : " + interfaceName, ", ip : " + ip + ", subnetMask : " + mask);

        if (interfaceName != null && !interfaceName.isEmpty() && !ip.isEmpty() && !mask.isEmpty()) {
            boolean isIpv6 = NetworkUtils.isIpv6(ip);
            InterfaceStatus status = this.checkInterface(interfaceName, ip);
            // Known name with the same IP: only the IP version and the selection are refreshed,
            // and no event is sent.
            if (InterfaceStatus.INTERFACE_NOT_FOUND != status && InterfaceStatus.INTERFACE_DIFFERENT_IPADDRESS != status) {
                NetworkLayer.setIpVersion(interfaceName, isIpv6);
                this.addSelectedInterface(interfaceName);
            } else {
                if (InterfaceStatus.INTERFACE_DIFFERENT_IPADDRESS == status) {
                    this.removeInterface(interfaceName);
                }

                NetworkInfo2 objNetworkInfo = new NetworkInfo2(interfaceName, ip, mask);
                synchronized (this.interfaces) {
                    this.interfaces.add(objNetworkInfo);
                }

                NetworkLayer.setIpVersion(interfaceName, isIpv6);
                this.addSelectedInterface(interfaceName);
                // Sent whether or not the name was already selected, since the result of
                // addSelectedInterface() is not checked.
                this.notifyEvent(NicEventType.NIC_ADDED, interfaceName);
            }

            return ErrorCode.AS_SUCCESS;
        } else {
            return ErrorCode.AS_FAILURE;
        }
    }

    public void notifyEvent(NicEventType eventType, String interfaceName) {
        // Read once into a local so a concurrent clearListener() cannot null it between the check
        // and the call. The primary listener runs synchronously on the caller's thread, before any
        // registered listener is dispatched.
        NetworkEventHandler listener = this.listener;
        if (listener == null) {
            logNotifyError("Server listener is not initialized yet! No events will be handled!");
        } else {
            listener.onNetworkEvent(interfaceName, eventType);
        }

        synchronized (this.listeners) {
            if (this.listeners.isEmpty()) {
                logNotifyError("event listener vector is empty!!");
                return;
            }

            // Null after shutdown(). It is checked under the listeners monitor that shutdown()
            // also takes, so it cannot turn null before dispatch() reads it below.
            if (executor == null) {
                logNotifyError("ExecutorService is null");
                return;
            }

            // Each listener gets its own pool task, so the calls may run in any order and in
            // parallel.
            this.listeners.iterator().forEachRemaining(n -> {
                dispatch(eventType, interfaceName, (NetworkEventHandler) n);
            });
            logger.info("notifyNicEvent", this.listeners.size() + " event listeners are notified!!!");
        }
    }

    public final void logNotifyError(String errorMessage) {
        logger.errorAndStore("notifyNicEventErrorMsg", errorMessage);
    }

    public ErrorCode removeInterface(String interfaceName) {
        logger.info("notifyNicRemoved", "Removing [interfaceName]" + interfaceName);
        if (interfaceName.isEmpty()) {
            return ErrorCode.AS_FAILURE;
        }

        int idx;
        // A P2P name removes every P2P entry in the list, not just the named one, and the call
        // succeeds even when the named entry was already gone.
        if (NetworkUtils.isP2p(interfaceName)) {
            NetworkInfo2 oneNetIfs = null;

            List removedP2pInterfaces = new ArrayList();
            // requestedStatus means whether there is intended iface in the middle of removing P2P related Iface
            InterfaceStatus requestedStatus = InterfaceStatus.INTERFACE_NOT_FOUND;

            synchronized (this.interfaces) {
                // Walks backwards so that removing the current element does not shift the elements
                // still to be visited.
                for (idx = this.interfaces.size() - 1; idx >= 0; --idx) {
                    oneNetIfs = (NetworkInfo2) this.interfaces.get(idx);
                    if (oneNetIfs.getInterfaceName().equals(interfaceName)) {
                        requestedStatus = InterfaceStatus.INTERFACE_EXIST;
                    }

                    if (NetworkUtils.isP2p(oneNetIfs.getInterfaceName())) {
                        logger.info("notifyNicRemoved", "Removing related Wi-Fi Direct interface " + oneNetIfs.getInterfaceName());
                        removedP2pInterfaces.add(oneNetIfs);
                        this.interfaces.remove(oneNetIfs);
                    }
                }
            }

            if (requestedStatus == InterfaceStatus.INTERFACE_NOT_FOUND) {
                logger.info("notifyNicRemoved", "Interface " + interfaceName + " was already removed!!");
            }

            // Only removed interfaces whose names are selected produce NIC_REMOVED and lose their
            // NetworkLayer IP version. This runs with the selectedInterfaces monitor held, so the
            // primary listener is called under that monitor.
            synchronized (this.selectedInterfaces) {
                Iterator iterator = removedP2pInterfaces.iterator();

                while (iterator.hasNext()) {
                    oneNetIfs = (NetworkInfo2) iterator.next();
                    String ifs = oneNetIfs.getInterfaceName();
                    if (this.selectedInterfaces.contains(ifs)) {
                        this.notifyEvent(NicEventType.NIC_REMOVED, ifs);
                        NetworkLayer.removeIpVersion(ifs);
                    }
                }
            }
        } else {
            InterfaceStatus flag;
            synchronized (this.interfaces) {
                flag = this.removeFromList(this.interfaces, interfaceName);
                if (InterfaceStatus.INTERFACE_NOT_FOUND == flag) {
                    logger.info("notifyNicRemoved", "Interface " + interfaceName + " is already removed!!");
                    // An unknown name counts as success, with no event and no change to the IP
                    // version.
                    return ErrorCode.AS_SUCCESS;
                }
            }

            synchronized (this.selectedInterfaces) {
                idx = this.selectedInterfaces.indexOf(interfaceName);
                boolean isExists = false;
                if (idx != -1) {
                    isExists = true;
                }

                if (isExists) {
                    this.notifyEvent(NicEventType.NIC_REMOVED, interfaceName);
                }
            }

            // Dropped whether or not the name was selected; the name itself stays in
            // selectedInterfaces.
            NetworkLayer.removeIpVersion(interfaceName);
        }

        return ErrorCode.AS_SUCCESS;
    }

    /**
     * Removes only the first entry with the name and reports EXIST, or reports NOT_FOUND if there
     * is none. The caller must hold the list's monitor, as removeInterface() does.
     */
    public InterfaceStatus removeFromList(List list, String interfaceName) {
        logger.info("removeNetworkInterfaceInfo: ", "enter");
        InterfaceStatus flag = InterfaceStatus.INTERFACE_NOT_FOUND;
        int i = 0;

        while (i < list.size()) {
            if (interfaceName.equals(((NetworkInfo2) list.get(i)).getInterfaceName())) {
                list.remove(i);
                flag = InterfaceStatus.INTERFACE_EXIST;
                break;
            } else {
                ++i;
            }
        }

        return flag;
    }

    public List getInterfaces() {
        List interfaces = null;
        synchronized (this.interfaces) {
            interfaces = new ArrayList(this.interfaces);
        }
        return interfaces;
    }

    public void selectInterface(String interfaceName) {
        if (TextUtils.isEmpty(interfaceName)) {
            logger.errorAndStore("selectNetworkInterface", "Invalid param!!!");
        } else {
            if (addSelectedInterface(interfaceName)) {
                logger.info("selectNetworkInterface", "NetworkInterface is already selected");
            } else {
                boolean isExist = false;
                synchronized (this.interfaces) {
                    if (this.interfaces.isEmpty()) {
                        return;
                    }

                    Iterator iterator = this.interfaces.iterator();

                    while (iterator.hasNext()) {
                        NetworkInfo2 inf = (NetworkInfo2) iterator.next();
                        if (interfaceName.equals(inf.getInterfaceName())) {
                            isExist = true;
                            break;
                        }
                    }
                }

                // When no known interface has the name, it stays selected without an event; a
                // later addInterface() for that name sends NIC_ADDED then.
                if (isExist)
                    this.notifyEvent(NicEventType.NIC_ADDED, interfaceName);
            }
        }
    }

    public void setListener(NetworkEventHandler listener) {
        this.listener = listener;
    }

    public void shutdown() {
        UpnpExecutors.ManagedExecutor pool;
        // Swaps the executor out under the listeners monitor that notifyEvent() holds while
        // dispatching. The wait of up to 3 seconds happens outside that monitor, so notifications
        // are not blocked during it.
        synchronized (this.listeners) {
            pool = executor;
            executor = null;
        }
        if (pool != null) {
            pool.shutdownAndAwait(3, TimeUnit.SECONDS);
        }
    }
}
