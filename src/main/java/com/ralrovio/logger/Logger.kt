/*
 * Logs tagged lines to standard error. d and w differ only in the level letter, so w("x") under
 * tag T prints "W/T: x". A null message prints as empty text.
 */
package com.ralrovio.logger

/**
 * Writes one line a call to standard error, naming the level and the tag, then the stack trace of
 * the throwable, if any.
 */
class Logger(private val tag: String) {
    fun d(message: String? = null, t: Throwable? = null) = log("D", message, t)

    fun w(message: String? = null, t: Throwable? = null) = log("W", message, t)

    private fun log(level: String, message: String?, t: Throwable?) {
        System.err.println("$level/$tag: ${message.orEmpty()}")
        t?.printStackTrace()
    }
}
