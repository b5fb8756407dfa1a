/*
 * Classifies the host OS and CPU once, when the object is first used, and maps any value it does
 * not recognise to OTHER.
 */
package com.ralrovio.environment

/**
 * The system that the JVM runs on, read once from the os.name and os.arch properties.
 */
object Environment {
    /**
     * Any name starting with Windows counts as WINDOWS, while the others must match exactly.
     */
    val os: OS = System.getProperty("os.name").let {
        when {
            it.startsWith("Windows") -> OS.WINDOWS
            it == "Mac OS X" -> OS.DARWIN
            it == "Linux" -> OS.LINUX
            else -> OS.OTHER
        }
    }

    val cpuArchitecture: CpuArchitecture = when (System.getProperty("os.arch")) {
        "amd64", "x86_64" -> CpuArchitecture.X86_64
        "aarch64", "arm64" -> CpuArchitecture.ARM64
        else -> CpuArchitecture.OTHER
    }
}
