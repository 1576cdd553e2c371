// Part of the small stand-in for the Fetch2 download library (not the real library).
package com.tonyodev.fetch2core

/** Callback that receives a result; Fetch calls it on the main thread. */
fun interface Func<R> {
    fun call(result: R)
}
