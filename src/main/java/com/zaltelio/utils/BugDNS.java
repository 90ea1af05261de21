/*
 * Pins host-to-address mappings in the runtime's InetAddress cache by reaching its internal
 * objects through reflection. init finds an "addressCache" object, either on the class of
 * InetAddress's static "impl" field or on InetAddress itself, raises its "maxSize" and captures
 * its inner HashMap. Every public method except clear runs init again, then reads or edits that
 * map, whose keys expose "mHostname" and whose values expose "value" and "expiryNanos".
 * getDnsManager hands out one shared instance.
 */
package com.zaltelio.utils;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class BugDNS {

    private HashMap map;
    private Object obj;

    private static BugDNS dns;

    BugDNS() {
        init();
    }

    /**
     * If reading "impl" throws, the error is ignored and c stays InetAddress.class, so
     * "addressCache" is looked up there instead.
     */
    private void init() {
        Class<?> c = InetAddress.class;
        try {
            Object obj = FieldUtils.getStaticField(c, "impl");
            c = obj.getClass();
        } catch (Throwable ignore) {
        }
        obj = FieldUtils.getStaticField(c, "addressCache");
        Object entry = FieldUtils.getField(obj, "cache");
        FieldUtils.setField(entry, "maxSize", new Integer(Integer.MAX_VALUE));
        map = (HashMap) FieldUtils.getField(entry, "map");
    }

    public Dns get(String host) {
        init();
        Dns[] dnss = getDnsList();
        for (int i = 0; i < dnss.length; i++) {
            Dns dns = dnss[i];
            if (dns.getHost().equals(host)) {
                return dns;
            }
        }
        return null;
    }

    /**
     * Each ip string is turned into an InetAddress with getByName before anything is removed. The
     * new entry's "expiryNanos" is then set to Long.MAX_VALUE.
     */
    public void put(String host, String... ips) throws Throwable {
        init();
        InetAddress[] addresses = new InetAddress[ips.length];
        for (int i = 0; i < ips.length; i++) {
            addresses[i] = InetAddress.getByName(ips[i]);
        }
        // Clearing old entries first means the host ends up with only the new address list.
        remove(host);
        MethodUtils.callMethod(obj, "put", new Class<?>[]{String.class, int.class, InetAddress[].class}, new Object[]{host, new Integer(0), addresses});
        Set<?> set = map.keySet();
        Iterator<?> it = set.iterator();

        Object tmp;
        // Keys are internal objects rather than strings, so every key is scanned and matched by
        // its "mHostname" field.
        while (it.hasNext()) {
            tmp = it.next();
            Object key = FieldUtils.getField(tmp, "mHostname");
            if (((String) key).equals(host)) {
                Object val = map.get(tmp);
                FieldUtils.setField(val, "expiryNanos", new Long(Long.MAX_VALUE));
            }
        }
    }

    /**
     * Works on the map captured by the last init, without calling init itself.
     */
    public void clear() {
        map.clear();
    }

    public void remove(String host) {
        init();
        Set<?> set = map.keySet();
        Iterator<?> it = set.iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            Object key = FieldUtils.getField(obj, "mHostname");
            if (((String) key).equals(host)) {
                // Removing through the iterator avoids a ConcurrentModificationException while the
                // key set is being walked.
                it.remove();
            }
        }
    }

    public Dns[] getDnsList() {
        init();
        // The array has one slot per cache entry and is filled in the map's key order.
        Dns[] dnss = new Dns[map.size()];
        Set<?> set = map.keySet();
        Iterator<?> it = set.iterator();
        int i = 0;
        while (it.hasNext()) {
            Object tmp = it.next();
            String s = (String) FieldUtils.getField(tmp, "mHostname");
            InetAddress[] addresses = (InetAddress[]) FieldUtils.getField(map.get(tmp), "value");
            dnss[i] = new Dns(s, addresses);
            i++;
        }
        return dnss;
    }

    /**
     * Holds a host name and the text form of its addresses, taken from getHostAddress.
     */
    final static class Dns {

        private String Host;
        private String[] iplist;

        Dns(String s, InetAddress[] addresses) {
            Host = s;
            iplist = new String[addresses.length];
            for (int i = 0; i < addresses.length; i++) {
                iplist[i] = addresses[i].getHostAddress();
            }
        }

        public String getHost() {
            return Host;
        }

        public String[] getIplist() {
            return iplist;
        }

    }

    /**
     * Creates the instance lazily under the class lock, so the constructor's reflective init runs
     * on the first call.
     */
    public static final BugDNS getDnsManager() {

        synchronized (BugDNS.class) {
            if (dns == null) {
                dns = new BugDNS();
            }
            return dns;
        }
    }

}
