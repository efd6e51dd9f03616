/*
 * Binds native functions for jnr-ffi, which loads this interface through LibraryLoader and passes
 * Java arrays, by-reference holders and Pointers across. Results come back through the ByReference
 * parameters, while the return value only reports success.
 */
package com.gluonhq.gvmbuild;

import jnr.ffi.Pointer;
import jnr.ffi.annotations.Delegate;
import jnr.ffi.annotations.In;
import jnr.ffi.annotations.Out;
import jnr.ffi.byref.IntByReference;
import jnr.ffi.byref.LongLongByReference;
import jnr.ffi.byref.PointerByReference;

/**
 * The functions of libimobiledevice and libplist that MobileDeviceBridge calls. Each returns the
 * library's error code: 0 is success.
 */
public interface IDevice {

    /**
     * A Java callback that jnr-ffi turns into a native function pointer, through which the library
     * reports install progress.
     */
    interface InstproxyStatusCallback {
        @Delegate
        void call(Pointer command, Pointer status, Pointer userData);
    }

    int idevice_get_device_list(PointerByReference devices, IntByReference count);

    int idevice_device_list_free(Pointer devices);

    int idevice_new(PointerByReference device, String udid);

    int idevice_connect(Pointer device, short port, PointerByReference connection);

    int idevice_connection_send(Pointer connection, @In byte[] data, int len, IntByReference sentBytes);

    int idevice_connection_receive(Pointer connection, @Out byte[] data, int len, IntByReference receivedBytes);

    int lockdownd_client_new_with_handshake(Pointer device, PointerByReference client, String label);

    int lockdownd_client_free(Pointer client);

    int lockdownd_start_service(Pointer client, String identifier, Pointer service);

    int lockdownd_get_value(Pointer client, String domain, String key, PointerByReference value);

    int afc_client_new(Pointer device, Pointer service, PointerByReference client);

    int afc_client_free(Pointer client);

    int afc_make_directory(Pointer client, String path);

    int afc_make_link(Pointer client, int linkType, String target, String linkName);

    /**
     * The AFC file handle is a 64-bit value, hence LongLongByReference and the long handle
     * parameters below.
     */
    int afc_file_open(Pointer client, String fileName, int mode, LongLongByReference handle);

    int afc_file_write(Pointer client, long handle, @In byte[] data, int length, IntByReference bytesWritten);

    int afc_file_close(Pointer client, long handle);

    int instproxy_client_new(Pointer device, Pointer service, PointerByReference client);

    int instproxy_client_free(Pointer client);

    int instproxy_upgrade(Pointer client, String pkgPath, Pointer clientOptions, InstproxyStatusCallback statusCallback, Pointer userData);

    int instproxy_browse(Pointer client, Pointer clientOptions, PointerByReference result);

    int instproxy_client_get_path_for_bundle_identifier(Pointer client, String bundleId, PointerByReference path);

    void plist_to_bin(Pointer plist, PointerByReference plistBin, IntByReference length);

    void plist_to_bin_free(Pointer plistBin);

    void plist_from_bin(@In byte[] plistBin, int length, Pointer plist);

    void plist_free(Pointer plist);
}
