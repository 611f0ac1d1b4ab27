/*
 * Bundles a non-empty array of seat-time actions with the session key that
 * SeatTime(context).sessionKey() returns at construction, and prints the key followed by each
 * action's description.
 */
package com.dalrelix.talrorex.colorsystemandroid.seattime

import android.content.Context

class SeatTimeSession {

    var context: Context
    var key: String? = null
    var actions: Array<SeatTimeAction>

    val description: String
        get() {
            var description: String
            description = "Key: " + this.key
            for (action in this.actions) {
                description += " - Has action with " + action.description
            }
            return description
        }

    constructor(context: Context, actions: Array<SeatTimeAction>) {
        this.context = context
        this.key = SeatTime(this.context).sessionKey()

        // An empty array throws IllegalArgumentException, after the key has already been read.
        require(actions.size != 0)
        this.actions = actions
    }
}
