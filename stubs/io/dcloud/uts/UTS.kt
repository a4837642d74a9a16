// Stand-in for the uni-app runtime (io.dcloud.uts), which no registry serves: only the members that
// this plug-in calls.
package io.dcloud.uts

// Base of every object handed to or from a page.
open class UTSJSONObject

// A page's JS callback, handed in by the host's JS bridge.
fun interface UTSCallback {
    fun invoke(vararg args: Any?)
}

open class UTSArray<E> : ArrayList<E>()

fun <E> utsArrayOf(vararg elements: E): UTSArray<E> = elements.toCollection(UTSArray())

// JS's String.replaceAll: every occurrence of search, taken literally.
fun String.replaceAll(search: String, replacement: String): String = replace(search, replacement)

object JSON {
    fun stringify(obj: Any?): String = com.alibaba.fastjson.JSON.toJSONString(obj)
}

object console {
    fun log(vararg args: Any?) {
        println(args.joinToString(" ") { if (it is UTSJSONObject) JSON.stringify(it) else "$it" })
    }
}
