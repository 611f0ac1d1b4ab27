/*
 * Holds one seat-time action, an identifier, a name and a moment, and renders them as a single
 * line of labelled fields separated by spaces.
 */
package com.dalrelix.talrorex.colorsystemandroid.seattime

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class SeatTimeAction(var identifier: String, var name: String, var time: Date) {

    val description: String
        get() {
            var description = "Identifier: " + this.identifier + " "
            description += "Name: " + this.name + " "

            val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            // The time is printed in UTC whatever the device's zone, and a trailing space follows
            // it like the other fields.
            dateFormatter.timeZone = TimeZone.getTimeZone("UTC")
            description += "Time: " + dateFormatter.format(this.time) + " "

            return description
        }
}
