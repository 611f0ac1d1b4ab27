/*
 * Names three kinds of seat-time call: a begin, an action and an end.
 */
package com.dalrelix.talrorex.colorsystemandroid.seattime

enum class SeatTimeCallType {
    BEGIN,
    ACTION,
    END
}
