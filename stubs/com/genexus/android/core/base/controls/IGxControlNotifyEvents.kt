// Stands in for the host app's interface through which a form forwards events to its controls.
package com.genexus.android.core.base.controls

interface IGxControlNotifyEvents {
    enum class EventType { ACTIVITY_PAUSED, ACTIVITY_RESUMED, GRID_PAGE_CHANGED }

    fun notifyEvent(type: EventType)
}
