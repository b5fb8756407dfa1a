/*
 * Binds the CameraHeader methods to the native library named camera through JNA, and exposes one
 * shared proxy that is loaded when this interface is initialized.
 */
package com.ralrovio.camera.jna;

import com.ralrovio.camera.jna.camera.CameraHeader;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;

public interface CameraLibrary extends Library , CameraHeader {
    final static String JNA_LIBRARY_NAME = "camera";
    final static NativeLibrary JNA_NATIVE_LIB = NativeLibrary.getInstance(CameraLibrary.JNA_LIBRARY_NAME);
    final static CameraLibrary INSTANCE = Native.loadLibrary(CameraLibrary.JNA_LIBRARY_NAME, CameraLibrary.class);

}
