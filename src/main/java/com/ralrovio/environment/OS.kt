/*
 * Names the operating systems that Environment tells apart from os.name.
 */
package com.ralrovio.environment

enum class OS {
    WINDOWS,
    DARWIN,
    LINUX,

    /** Any other operating system. */
    OTHER
}
