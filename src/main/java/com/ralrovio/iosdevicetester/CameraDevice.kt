package com.ralrovio.iosdevicetester

/**
 * A camera as listed by [IosDeviceTester.findCameras]; [id] is what Camera.openCamera takes as
 * cameraID (on Windows a numeric index).
 */
data class CameraDevice(val id: String, val name: String)
