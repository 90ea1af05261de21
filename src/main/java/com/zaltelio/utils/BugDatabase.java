/*
 * Keeps a String-keyed map of objects in memory and stores it in one file, named by the
 * constructor argument, inside the directory that the subclass returns from getdatabasepath. init
 * runs lazily: it builds the File, creates the file if it is missing, and loads the map with
 * BugSerialize. A zero-length file gives an empty map. put, remove and clear change only the
 * in-memory map until save writes the whole map back. reload throws away both the file handle and
 * the map, so the next init reads them again from disk.
 */
package com.zaltelio.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Set;

public abstract class BugDatabase {

    private String databasename;
    private File databasefile;
    private HashMap<String, Object> map;

    /**
     * Only the name is stored, so getdatabasepath is not called until the first init.
     */
    public BugDatabase(String path) throws Throwable {
        if (path == null) {
            throw new Exception("null error");
        }
        databasename = path;
    }

    /**
     * isexists runs init, and init calls create, so the file is made during that nested call. An
     * outer create on an instance whose file is not yet set up therefore returns false.
     */
    public boolean create() throws Throwable {
        if (!isexists()) {
            databasefile.getParentFile().mkdirs();
            return databasefile.createNewFile();
        }
        return false;
    }

    /**
     * Returns true whenever the file existed, whatever File.delete reports. Once the handle is
     * nulled, the next init makes an empty file and replaces the map with an empty one.
     */
    public boolean delete() {
        if (isexists()) {
            databasefile.delete();
            databasefile = null;
            return true;
        }
        return false;
    }

    public void reload() throws Throwable {
        databasefile = null;
        if (map != null) {
            map.clear();
        }
        map = null;
        init();
    }

    /**
     * Failures in init are swallowed, so this reports on whatever databasefile init managed to
     * set.
     */
    public boolean isexists() {
        try {
            init();
        } catch (Throwable ignore) {

        }
        return databasefile.exists();
    }

    public abstract String getdatabasepath();

    protected void init() throws Throwable {
        if (databasefile == null) {
            databasefile = new File(getdatabasepath(), databasename);
            create();
            // A zero-length file means nothing has been saved yet. Otherwise the whole file is
            // read as one serialized HashMap.
            if (databasefile.length() == 0) {
                map = new HashMap<String, Object>();
            } else {
                FileInputStream fileInputStream = new FileInputStream(databasefile);
                try {
                    map = (HashMap<String, Object>) BugSerialize.deserialize(fileInputStream);
                } finally {
                    fileInputStream.close();
                }
            }
        }
    }

    /**
     * Rewrites the entire file from the current map, so any changes made only on disk are
     * overwritten.
     */
    public void save() throws Throwable {
        init();
        FileOutputStream fileOutputStream = new FileOutputStream(databasefile);
        try {
            BugSerialize.serialize(map, fileOutputStream);
        } finally {
            fileOutputStream.close();
        }
    }

    /**
     * A missing key throws, while a key stored with a null value returns null. The typed getters
     * cast the result, so putInt followed by getLong on the same key fails with ClassCastException
     * because an Integer is not a Long.
     */
    public Object getObject(String key) {
        try {
            init();
        } catch (Throwable ignore) {

        }
        if (!containsKey(key)) {
            throw new RuntimeException("Key Does Not Exist.");
        }
        return map.get(key);
    }

    public String getString(String key) {
        return (String) getObject(key);
    }

    public int getInt(String key) {
        return ((Integer) getObject(key)).intValue();
    }

    public long getLong(String key) {
        return ((Long) getObject(key)).longValue();
    }

    public float getFloat(String key) {
        return ((Float) getObject(key)).floatValue();
    }

    public double getDouble(String key) {
        return ((Double) getObject(key)).doubleValue();
    }

    public boolean getBoolean(String key) {
        return ((Boolean) getObject(key)).booleanValue();
    }

    /**
     * The value lives only in memory until save is called.
     */
    public void putObject(String key, Object value) throws Throwable {
        init();
        map.put(key, value);
    }

    public void putString(String key, String value) throws Throwable {
        putObject(key, value);
    }

    public void putInt(String key, int value) throws Throwable {
        putObject(key, new Integer(value));
    }

    public void putLong(String key, long value) throws Throwable {
        putObject(key, new Long(value));
    }

    public void putFloat(String key, float value) throws Throwable {
        putObject(key, new Float(value));
    }

    public void putDouble(String key, double value) throws Throwable {
        putObject(key, new Double(value));
    }

    public void putBoolean(String key, boolean value) throws Throwable {
        putObject(key, new Boolean(value));
    }

    public void remove(String key) throws Throwable {
        init();
        map.remove(key);
    }

    public void clear() throws Throwable {
        init();
        map.clear();
    }

    /**
     * Returns a new array of the keys in HashMap iteration order.
     */
    public String[] keylist() {
        try {
            init();
        } catch (Throwable ignore) {

        }
        Set<String> keys = map.keySet();
        return keys.toArray(new String[keys.size()]);
    }

    public boolean containsKey(String key) {
        try {
            init();
        } catch (Throwable ignore) {

        }
        return map.containsKey(key);
    }


}
