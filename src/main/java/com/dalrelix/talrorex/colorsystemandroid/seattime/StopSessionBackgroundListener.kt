/*
 * Observes a lifecycle, and on each pause asks the optional main menu to refresh its start/stop
 * button, then stops the seat-time session if one is active. The refresh runs before the check, so
 * it sees the state from before the stop.
 */
package com.dalrelix.talrorex.colorsystemandroid.seattime

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.dalrelix.talrorex.colorsystemandroid.view_controllers.main.MainMenu

class StopSessionBackgroundListener (context: Context, mainMenu: MainMenu?) : LifecycleObserver {
    val context: Context = context
    val mainMenu = mainMenu

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun stopSession() {
        mainMenu?.updateStartStopButton()
        if (SeatTime(context).sessionIsActive()) {
            SeatTime(context).stopSession(true, { })
        }
    }
}
