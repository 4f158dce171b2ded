package com.inmobi.media

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.launch

/**
 * A value holder that exposes a value with a refresh method used to
 * trigger an asynchronous re-initialization of the held value.  While the
 * value is being re-initialized, this value holder will continue to expose
 * the previous value contained within until the new value becomes available.
 */
class I1(
    /** The currently held value. */
    @JvmField @Volatile var c: Any?,
    refreshLogic: (suspend () -> Any?),
    /** Whether every read of the value triggers a refresh. */
    @JvmField val b: Boolean = true,
    refreshNow: Boolean = false
): ReadOnlyProperty<Any?, Any?> {
    @JvmField val a: (suspend () -> Any?) = refreshLogic

    /** Set while a refresh is pending. */
    @JvmField val d = AtomicBoolean(false)

    /**
     * Whether a refresh has been launched at least once.
     */
    @JvmField var e = false

    /**
     * When refreshNow is true, a refresh is launched even though c already holds a value.
     */
    init {
        if (refreshNow) {
            //if we already have a value, we should still launch a refresh
            //  of the value
            a()
        }
    }

    /**
     * Refresh the value of this stored item asynchronously.
     *
     * This method is safe to call multiple times.  Calls made while a
     * refresh is still pending are discarded.
     */
    fun a() {
        // Only the caller that flips d from false to true launches; calls made while a refresh is
        // pending return without launching, so at most one refresh is in flight.
        if (d.compareAndSet(false, true)) {
            e = true
            C9.c.launch {
                // Until refreshLogic returns, readers keep seeing the previous c.
                try {
                    c = a.invoke()
                } finally {
                    d.set(false)
                }
            }
        }
    }

    override fun getValue(thisRef: Any?, property: KProperty<*>): Any? {
        // With b false, only reads before any refresh has been launched trigger one; later reads
        // just return c.
        if (b || !e) {
            a()
        }
        return this.c
    }
}
