/*
 * Ranks time units from largest to smallest, each with its length in milliseconds.
 */
package me.brilevo.moment

enum class TimeUnit(val order: Int, val durationMultiply: Long) {
    YEARS(1, 31536000000L),
    QUARTERS(2, 7776000000L),
    MONTHS(3, 2592000000L),
    DAYS(4, 86400000L),
    HOURS(5, 3600000L),
    MINUTES(6, 60000L),
    SECONDS(7, 1000L),
    MILLISECONDS(8, 1L)
}
