/*
 * Names the CPU families that Environment tells apart from os.arch.
 */
package com.ralrovio.environment

enum class CpuArchitecture {
    X86_64,
    ARM64,

    /** Any other CPU architecture. */
    OTHER
}
