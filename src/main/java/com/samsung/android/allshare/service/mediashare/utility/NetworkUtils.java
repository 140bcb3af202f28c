/*
 * Decides whether a textual IP address belongs to one of this host's network interfaces. isLocalIP
 * asks getLocalAddresses for the addresses of every interface, and getLocalAddresses gets a
 * freshly enumerated interface list from getNetworkInterfaceList on each call. Enumeration
 * failures produce an empty or partial collection instead of an exception, so isLocalIP then
 * answers false.
 */
package com.samsung.android.allshare.service.mediashare.utility;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

public class NetworkUtils {

    /**
     * Holds the interfaces from the most recent query; the interfaces are queried again on every
     * call.
     */
    private static ArrayList<NetworkInterface> mNetworkInterfaceList = new ArrayList<NetworkInterface>();

    public static boolean isLocalIP(String ip) {
        boolean result = false;

        Collection<InetAddress> addrList = NetworkUtils.getLocalAddresses();
        // A null or empty ip returns false before any address is compared.
        if (addrList == null || ip == null || ip.isEmpty()) {
            return result;
        }

        Iterator<InetAddress> it = addrList.iterator();
        InetAddress ia = null;
        while (it.hasNext()) {
            ia = it.next();
            if (ip.equals(ia.getHostAddress())) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Any exception while reading interface addresses is swallowed, so the caller gets whatever
     * addresses were collected up to that point.
     */
    public static Collection<InetAddress> getLocalAddresses() {
        ArrayList<InetAddress> addrList = new ArrayList<InetAddress>();
        try {
            ArrayList<NetworkInterface> nis = getNetworkInterfaceList();
            if (nis == null || nis.size() == 0) {
                return addrList;
            }
            for (NetworkInterface ni : nis) {
                for (Enumeration<InetAddress> it = ni.getInetAddresses(); it.hasMoreElements();) {
                    addrList.add(it.nextElement());
                }
            }
        } catch (Exception e) {
        }
        return addrList;
    }

    /**
     * A SocketException is printed and then handled the same way as a null enumeration.
     */
    private static ArrayList<NetworkInterface> getNetworkInterfaceList() {
        ArrayList<NetworkInterface> list = new ArrayList<NetworkInterface>();
        Enumeration<NetworkInterface> nis = null;
        try {
            nis = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        // Enumeration failed; an empty list is returned and the next call queries again.
        if (nis == null) {
            mNetworkInterfaceList = list;
            return list;
        }
        while (nis.hasMoreElements()) { // store ni
            NetworkInterface ni = nis.nextElement();
            list.add(ni);
        }
        mNetworkInterfaceList = list;
        return list;
    }
}
