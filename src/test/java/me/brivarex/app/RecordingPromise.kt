/*
 * Test Promise that settles nothing itself. resolve appends its value, and either reject overload
 * appends only its code, dropping the message and throwable, to synchronized lists that a test
 * reads afterwards, so a promise answered twice shows two entries.
 */
package me.brivarex.app

import com.facebook.react.bridge.Promise

/** Records what JS would get: each resolved value, and each rejection's code. */
class RecordingPromise : Promise {
    val resolved: MutableList<Any?> = java.util.Collections.synchronizedList(ArrayList())
    val rejected: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    override fun resolve(value: Any?) {
        resolved.add(value)
    }

    override fun reject(code: String, message: String?) {
        rejected.add(code)
    }

    override fun reject(code: String, message: String?, throwable: Throwable?) {
        rejected.add(code)
    }
}
