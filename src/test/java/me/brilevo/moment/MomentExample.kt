package me.brilevo.moment

import org.junit.Test

/** The README's example of the moment library (run on its own, not part of the test run). */
class MomentExample {
    @Test
    fun printDurations() {
        println("90.minutes = ${90.minutes.milliseconds} ms")
        println("1.days = ${1.days.milliseconds} ms")
    }
}
