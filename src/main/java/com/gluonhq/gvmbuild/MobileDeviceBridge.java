/*
 * Wraps the native libimobiledevice and libplist calls behind one shared instance. init must run
 * before any other method, because lib and runtime stay null until then. Most methods turn a
 * nonzero code into IllegalStateException through check. Native handles come back as Pointers that
 * callers pass to later calls and release with the matching free method. Plists cross the boundary
 * as binary bytes that dd-plist parses.
 */
package com.gluonhq.gvmbuild;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.IOException;
import java.util.Arrays;

import jnr.ffi.LibraryLoader;
import jnr.ffi.Memory;
import jnr.ffi.Pointer;
import jnr.ffi.Runtime;
import jnr.ffi.byref.IntByReference;
import jnr.ffi.byref.LongLongByReference;
import jnr.ffi.byref.PointerByReference;

/**
 * Talks to iOS devices through libimobiledevice.
 */
public class MobileDeviceBridge {

    /**
     * Callers reach the bridge only through this instance, since the constructor is private.
     */
    public static final MobileDeviceBridge instance = new MobileDeviceBridge();

    private static final int AFC_SYMLINK = 2;

    private IDevice lib;
    private Runtime runtime;

    private MobileDeviceBridge() {
    }

    /**
     * Loads the native libraries, the first time it is called.
     */
    public void init() {
        // Later calls keep the first loaded library; runtime is needed to know the native pointer
        // size.
        if (lib == null) {
            // Both libraries load into one proxy, so each IDevice function is looked up in either.
            lib = LibraryLoader.create(IDevice.class).library("imobiledevice-1.0").library("plist-2.0").load();
            runtime = Runtime.getRuntime(lib);
        }
    }

    private static void check(int error, String call) {
        if (error != 0) {
            throw new IllegalStateException(call + " failed with error " + error);
        }
    }

    /**
     * @return the UDIDs of the connected devices, none when there are none or when they can't be listed
     */
    public String[] getDeviceIds() {
        PointerByReference list = new PointerByReference();
        IntByReference count = new IntByReference();
        // Unlike the calls that go through check, a failed listing gives an empty array instead of
        // an exception.
        if (lib.idevice_get_device_list(list, count) != 0) {
            return new String[0];
        }
        String[] ids = new String[count.getValue()];
        for (int i = 0; i < ids.length; i++) {
            // The list is a native array of string pointers: with 8-byte pointers, the third
            // UDID's pointer sits at offset 16.
            ids[i] = list.getValue().getPointer((long) i * runtime.addressSize()).getString(0);
        }
        // The strings are already copied into Java, so the native list can be freed right away.
        lib.idevice_device_list_free(list.getValue());
        return ids;
    }

    public Pointer getDevice(String udid) {
        PointerByReference device = new PointerByReference();
        check(lib.idevice_new(device, udid), "idevice_new");
        return device.getValue();
    }

    public Pointer lockdownClient(Pointer device, String label) {
        PointerByReference client = new PointerByReference();
        check(lib.lockdownd_client_new_with_handshake(device, client, label), "lockdownd_client_new_with_handshake");
        return client.getValue();
    }

    public void unlockClient(Pointer client) {
        lib.lockdownd_client_free(client);
    }

    /**
     * @return the memory that holds the started service's descriptor
     */
    public Pointer startService(Pointer client, String identifier) {
        // A pointer-sized slot that lockdownd_start_service fills with the service descriptor;
        // newAfcClient and newInstProxyClient read it back with getPointer(0).
        Pointer service = Memory.allocateDirect(runtime, runtime.addressSize());
        check(lib.lockdownd_start_service(client, identifier, service), "lockdownd_start_service " + identifier);
        return service;
    }

    public Pointer newAfcClient(Pointer device, Pointer service) {
        PointerByReference client = new PointerByReference();
        check(lib.afc_client_new(device, service.getPointer(0), client), "afc_client_new");
        return client.getValue();
    }

    public void makeDirectory(Pointer afcClient, String path) {
        check(lib.afc_make_directory(afcClient, path), "afc_make_directory " + path);
    }

    public void makeSymLink(Pointer afcClient, String target, String linkName) {
        check(lib.afc_make_link(afcClient, AFC_SYMLINK, target, linkName), "afc_make_link " + linkName);
    }

    public long fileOpen(Pointer afcClient, String path, int mode) {
        LongLongByReference handle = new LongLongByReference();
        check(lib.afc_file_open(afcClient, path, mode, handle), "afc_file_open " + path);
        return handle.getValue();
    }

    /**
     * Returns the count the library reports; a failure code throws instead.
     */
    public int writeBytes(Pointer afcClient, long handle, byte[] data, int length) {
        IntByReference written = new IntByReference();
        check(lib.afc_file_write(afcClient, handle, data, length, written), "afc_file_write");
        return written.getValue();
    }

    public void fileClose(Pointer afcClient, long handle) {
        // Closing, and the free methods below, ignore the result code and so never throw.
        lib.afc_file_close(afcClient, handle);
    }

    public void freeAfcClient(Pointer afcClient) {
        lib.afc_client_free(afcClient);
    }

    public Pointer newInstProxyClient(Pointer device, Pointer service) {
        PointerByReference client = new PointerByReference();
        check(lib.instproxy_client_new(device, service.getPointer(0), client), "instproxy_client_new");
        return client.getValue();
    }

    /**
     * Installs or upgrades the app uploaded at path; the callback follows its progress.
     * @param options the memory that holds the options plist, as getPlistPointer gives it
     */
    public void instProxyUpgrade(Pointer instProxyClient, String path, Pointer options,
                                 IDevice.InstproxyStatusCallback callback, Pointer userData) {
        // getPointer(0) reads the plist handle out of the slot that getPlistPointer filled.
        check(lib.instproxy_upgrade(instProxyClient, path, options.getPointer(0), callback, userData), "instproxy_upgrade");
    }

    public void freeInstProxyClient(Pointer instProxyClient) {
        lib.instproxy_client_free(instProxyClient);
    }

    /**
     * Converts the native plist to binary, copies the bytes into Java, frees only the binary
     * buffer, then parses; the plist itself stays for the caller to free, as getValue and listApps
     * do.
     */
    public NSObject getValueFromPlist(Pointer plist) throws IOException {
        PointerByReference bin = new PointerByReference();
        IntByReference length = new IntByReference();
        lib.plist_to_bin(plist, bin, length);
        byte[] bytes = new byte[length.getValue()];
        bin.getValue().get(0, bytes, 0, bytes.length);
        lib.plist_to_bin_free(bin.getValue());
        try {
            return PropertyListParser.parse(bytes);
        } catch (Exception ex) {
            throw new IOException("Can't read plist", ex);
        }
    }

    /**
     * @return the memory that holds the plist read from the binary plist in b
     */
    public Pointer getPlistPointer(byte[] b, int offset, int length) {
        Pointer plist = Memory.allocateDirect(runtime, runtime.addressSize());
        // copyOfRange hands the native call an array that starts at offset, and plist_from_bin
        // stores the new plist handle in the slot.
        lib.plist_from_bin(Arrays.copyOfRange(b, offset, offset + length), length, plist);
        return plist;
    }

    public Object getValue(Pointer lockdownClient, String domain, String key) throws IOException {
        PointerByReference value = new PointerByReference();
        check(lib.lockdownd_get_value(lockdownClient, domain, key, value), "lockdownd_get_value " + key);
        NSObject answer = getValueFromPlist(value.getValue());
        lib.plist_free(value.getValue());
        // toJavaObject turns the parsed value into a plain Java type, such as a String for a
        // string value.
        return answer.toJavaObject();
    }

    public Pointer connectDevice(Pointer device, int port) {
        PointerByReference connection = new PointerByReference();
        // The cast keeps the low 16 bits, so the short carries the whole port in the 16 bits the
        // native parameter holds.
        check(lib.idevice_connect(device, (short) port, connection), "idevice_connect " + port);
        return connection.getValue();
    }

    public void send(Pointer connection, byte[] data) {
        IntByReference sent = new IntByReference();
        check(lib.idevice_connection_send(connection, data, data.length, sent), "idevice_connection_send");
    }

    /**
     * @return how many bytes were received into the buffer
     */
    public int receive(Pointer connection, byte[] buffer) {
        IntByReference received = new IntByReference();
        check(lib.idevice_connection_receive(connection, buffer, buffer.length, received), "idevice_connection_receive");
        return received.getValue();
    }

    /**
     * @return the path of the installed app, or null when no app with that bundle id is installed
     */
    public String getAppPath(Pointer instProxyClient, String bundleId) {
        PointerByReference path = new PointerByReference();
        // A missing bundle id gives null instead of an exception, so callers can test whether the
        // app is installed.
        if (lib.instproxy_client_get_path_for_bundle_identifier(instProxyClient, bundleId, path) != 0) {
            return null;
        }
        return path.getValue().getString(0);
    }

    /**
     * Prints the bundle ids of the installed apps.
     */
    public void listApps(Pointer instProxyClient) throws IOException {
        PointerByReference result = new PointerByReference();
        check(lib.instproxy_browse(instProxyClient, null, result), "instproxy_browse");
        // The browse result is taken as an array of app dictionaries; each entry's
        // CFBundleIdentifier is printed.
        NSArray apps = (NSArray) getValueFromPlist(result.getValue());
        lib.plist_free(result.getValue());
        for (NSObject app : apps.getArray()) {
            System.out.println("Installed app: " + ((NSDictionary) app).get("CFBundleIdentifier"));
        }
    }
}
