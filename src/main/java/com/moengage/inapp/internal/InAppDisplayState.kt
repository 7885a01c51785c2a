package com.moengage.inapp.internal

import model.InAppPosition

/**
 * The in-app module's display state: the screen on show, and the nudges shown on each screen
 * (at most two, one per position).
 */
class InAppDisplayState {
    private var currentActivity: String? = null
    private val nudges = HashMap<String, MutableSet<InAppPosition>>()

    /** The name of the activity on show, null when none is. */
    @Synchronized
    fun getCurrentActivity(): String? = currentActivity

    @Synchronized
    fun setCurrentActivity(activityName: String?) {
        currentActivity = activityName
    }

    /** Whether the screen already shows as many nudges as it may. */
    @Synchronized
    fun isScreenFull(activityName: String): Boolean = (nudges[activityName]?.size ?: 0) >= 2

    /** Whether a nudge already takes the position on the screen. */
    @Synchronized
    fun isPositionTaken(position: InAppPosition?, activityName: String): Boolean = nudges[activityName]?.contains(position) == true

    @Synchronized
    fun addNudge(activityName: String, position: InAppPosition) {
        nudges.getOrPut(activityName) { HashSet() }.add(position)
    }

    @Synchronized
    fun removeNudge(activityName: String, position: InAppPosition) {
        nudges[activityName]?.remove(position)
    }

    companion object {
        @JvmField
        val instance = InAppDisplayState()
    }
}
