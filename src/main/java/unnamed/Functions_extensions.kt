/*
 * The conversions use Long integer division, which truncates toward zero, so 119 seconds becomes 1
 * minute.
 */
package unnamed

fun Throwable.simpleName() = this::class.java.simpleName

fun Long.secondsToMinutes() : Long {
    return this / 60
}
fun Long.millisecondsToSeconds() : Long {
    return this / 1000
}

fun Long.millisecondsToMinutes() : Long {
    return this / 1000 / 60
}

fun Long.secondsToMilliSeconds() : Long {
    return this * 1000
}
