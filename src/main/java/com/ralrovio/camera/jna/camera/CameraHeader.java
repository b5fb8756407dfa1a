/*
 * Declares native functions that JNA binds by name; the PointerByReference and IntBuffer arguments
 * are holders that native code can write a pointer or count into.
 */
package com.ralrovio.camera.jna.camera;

import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public interface CameraHeader {


	int listCameras(PointerByReference camera_list, IntBuffer camera_count); 

    int initializeCamera(int camera_index);

    int getFrame(PointerByReference frame);

	void saveFrame(ByteBuffer frame, int length, String name_data, String name_file); 

    void closeCamera();

}
