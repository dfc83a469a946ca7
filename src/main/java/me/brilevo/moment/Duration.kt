package me.brilevo.moment

/**
 * A span of time in milliseconds, as built by the Int extensions (2.seconds, 3.days, ...).
 */
class Duration(val milliseconds: Long) {
    constructor(milliseconds: Int) : this(milliseconds.toLong())
}
