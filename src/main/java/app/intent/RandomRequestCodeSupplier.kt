package app.intent

import kotlin.random.Random

/**
 * Supplies values from 65536 to Int.MAX_VALUE, since 2147418111 + 65536 = 2147483647.
 */
object RandomRequestCodeSupplier : () -> Int {
    // A random value from 65536 up to Int.MAX_VALUE
    override fun invoke(): Int = Random.nextInt(2147418112) + 65536
}
