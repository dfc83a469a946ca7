/*
 * Adds unit-named extension properties on Int that build a Duration by scaling the receiver with
 * each TimeUnit's durationMultiply.
 */
package me.brilevo.moment

/**
 * The receiver goes to Duration unscaled, as the base unit the other properties multiply into.
 */
public val Int.milliseconds: Duration
    get() = Duration(this)

public val Int.seconds: Duration
    get() = Duration(this * TimeUnit.SECONDS.durationMultiply)

public val Int.minutes: Duration
    get() = Duration(this * TimeUnit.MINUTES.durationMultiply)

public val Int.hours: Duration
    get() = Duration(this * TimeUnit.HOURS.durationMultiply)

public val Int.days: Duration
    get() = Duration(this * TimeUnit.DAYS.durationMultiply)

public val Int.months: Duration
    get() = Duration(this * TimeUnit.MONTHS.durationMultiply)

public val Int.quarters: Duration
    get() = Duration(this * TimeUnit.QUARTERS.durationMultiply)

public val Int.years: Duration
    get() = Duration(this * TimeUnit.YEARS.durationMultiply)
