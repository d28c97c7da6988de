package com.zentedex.app

import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Test

class TvFocusModuleTest : HostTest() {
    private val tv get() = host.module<TvFocusModule>("RootTvFocus")
    private val focusEvents get() = host.events("RootTvFocus").map { map(it) }

    private fun rootView(tag: Int): View =
        host.activity.findViewById<View>(tag)!!.apply { isFocusableInTouchMode = true }

    /** Moves focus off the watched view, to a child of its own. */
    private fun focusElsewhere(view: View) =
        View(host.activity).apply { isFocusableInTouchMode = true }.also { (view as ViewGroup).addView(it) }.requestFocus()

    @Test
    fun watchReportsFocusGainedAndLost() {
        val tag = host.addRootView()
        val view = rootView(tag)
        host.call { tv.watch(tag) }
        view.requestFocus()
        focusElsewhere(view)
        assertEquals(listOf(mapOf("tag" to tag.toDouble(), "focused" to true), mapOf("tag" to tag.toDouble(), "focused" to false)), focusEvents)
    }

    @Test
    fun aFocusedViewEmitsAtOnceAndASecondWatchKeepsOneListenerChainedToTheOldOne() {
        val tag = host.addRootView()
        val view = rootView(tag)
        val earlier = mutableListOf<Boolean>()
        view.setOnFocusChangeListener { _, hasFocus -> earlier.add(hasFocus) }
        view.requestFocus()
        host.call { tv.watch(tag) }
        host.call { tv.watch(tag) }
        host.call { tv.watch(tag + 1000) }
        focusElsewhere(view)
        assertEquals(listOf(true, false), focusEvents.map { it["focused"] })
        assertEquals(listOf(true, false), earlier)
    }
}
