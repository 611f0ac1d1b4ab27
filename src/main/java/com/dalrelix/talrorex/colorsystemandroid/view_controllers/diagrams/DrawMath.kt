/*
 * Stateless geometry helpers on PointF for angles, distances, interpolation, point-in-shape tests
 * and angle wrapping; all methods are independent of each other and of any shared state.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.diagrams

import android.graphics.PointF

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class DrawMath {
    fun angleBetween(point1: PointF, point2: PointF): Double {
        // The arguments are (dx, dy), so the angle is measured from the positive y axis toward x:
        // a point straight below gives 0 and one to the right gives π/2.
        return atan2(((point2.x - point1.x).toDouble()), ((point2.y - point1.y).toDouble()))
    }

    fun distanceBetween(point1: PointF, point2: PointF): Double {
        return sqrt((point2.x.toDouble() - point1.x).pow(2) + (point2.y.toDouble() - point1.y).pow(2))
    }

    fun distanceBetweenPointAndLine(point: PointF, withStart: PointF, andEnd: PointF): Double {
        val m = slopeBetween(withStart, andEnd)
        val b = getLineB(withStart, andEnd)

        // This is the x of the foot of the perpendicular to y = m·x + b. For y = x and point (2,
        // 0), it gives x = 2 / 2 = 1, so the foot is (1, 1) and the distance is √2.
        val xIntercept: Double = (point.x + m * point.y - m * b) / (1 + m.toDouble().pow(2))
        val yIntercept: Double = (m * xIntercept + b)

        return sqrt((point.x - xIntercept).pow(2) + (point.y - yIntercept).pow(2))
    }

    fun slopeBetween(point1: PointF, andPoint2: PointF): Float
    {
        return (point1.y - andPoint2.y) /
                (point1.x - andPoint2.x)
    }

    fun getLineB(point1: PointF, andPoint2: PointF): Float
    {
        val m = slopeBetween(point1, andPoint2)
        return point1.y - (m * point1.x)
    }

    fun findControlPointOfLine(
        start: PointF,
        end: PointF,
        percentage: Float
    ): PointF {
        // Linear interpolation: 0 gives start, 1 gives end and 0.5 gives the midpoint; values
        // outside 0 to 1 extrapolate.
        val x = start.x + percentage * (end.x - start.x)
        val y = start.y + percentage * (end.y - start.y)
        return PointF(x, y)
    }

    fun angleDifference(angle1: Double, angle2: Double): Double {
        // Equals acos(cos(angle1 − angle2)), so the result is the unsigned gap in radians, folded
        // into [0, π]; 350° and 10° give 20°.
        return acos(cos(angle1) * cos(angle2) + sin(angle1) * sin(angle2))
    }

    fun isPoint(point: PointF, inEllipseAtCenter: PointF, withWidth: Float, withHeight: Float, andRotation: Double): Boolean {
        if(withWidth <= 0f || withHeight <= 0f) {
            return false
        }
        val rx: Float = inEllipseAtCenter.x
        val ry: Float = inEllipseAtCenter.y
        val ra = withWidth
        val rb = withHeight

        val pa = point.x - rx
        val pb = point.y - ry

        // Rotates the offset by andRotation degrees and sums the absolute components over width
        // and height. The accepted area is therefore a rhombus with half-diagonals of 0.55·width
        // and 0.55·height. With a width of 100, a height of 50 and no rotation, offset (55, 0)
        // passes, while offset (40, 10) scores 0.6 and fails.
        return (abs(cos(Math.toRadians(andRotation)) * pa + sin(Math.toRadians(andRotation)) * pb) / ra
                + abs(sin(Math.toRadians(andRotation)) * pa - cos(Math.toRadians(andRotation)) * pb) / rb) <= 0.55f
    }

    fun clipAngleToNeg180ToPos179Deg(angle: Double): Double {
        var c = angle
        // Lifts the angle to at least 180, then the next loop brings it down. This gives a result
        // in [−180, 180): −200 becomes 160, and 190 becomes −170.
        while (c < 180) {
            c += 360
        }
        while (c >= 180) {
            c -= 360
        }
        return c
    }
}
