/*
 * Checks ArrayMap against a HashMap filled the same way: lookups, a null key, equality and hash
 * codes compared in both directions, and writes made through the key, value and entry views and
 * their iterators. A second test covers keys with equal hash codes, one value held by several
 * keys, and misuse of views and iterators.
 */
package app.collection

import java.util.AbstractMap.SimpleEntry

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ArrayMapTest {
    @Test
    fun mapAndItsViewsActLikeAHashMap() {
        val map = ArrayMap(0)
        val expected = HashMap<Any?, Any?>()
        for (i in 0 until 12) {
            map.put("k$i", i)
            expected["k$i"] = i
        }
        // put returns the value it replaced, here the 3 that the loop stored.
        assertEquals(3, map.put("k3", 33))
        expected["k3"] = 33
        map.put(null, "n")
        expected[null] = "n"
        assertEquals(33, map["k3"])
        assertEquals("n", map[null])
        assertEquals(expected, map)
        // Equality is checked from both sides, since each map's equals must accept the other.
        assertEquals(map, expected)
        assertEquals(expected.hashCode(), map.hashCode())
        assertEquals(expected.keys, map.keys)
        assertEquals(map.keys, expected.keys)
        assertEquals(expected.entries, map.entries)
        assertEquals(map.entries, expected.entries)

        assertTrue(map.keys.remove("k1"))
        assertTrue(map.values.remove(33))
        assertTrue(map.entries.remove(SimpleEntry("k5", 5)))
        // An entry whose value differs from the stored one (k6 holds 6) is not removed, and remove
        // returns false.
        assertFalse(map.entries.remove(SimpleEntry("k6", 7)))
        val entries = map.entries.iterator()
        while (entries.hasNext()) {
            @Suppress("UNCHECKED_CAST")
            val entry = entries.next() as MutableMap.MutableEntry<Any?, Any?>
            if (entry.key == "k7") entries.remove() else if (entry.key == "k8") entry.setValue(80)
        }
        val keys = map.keys.iterator()
        while (keys.hasNext()) if (keys.next() == "k9") keys.remove()
        // Mirrors the five removals made through the views: k1 by key, k3 by its value 33, k5 by
        // entry, and k7 and k9 by iterator.
        for (key in listOf("k1", "k3", "k5", "k7", "k9")) expected.remove(key)
        expected["k8"] = 80
        assertEquals(expected, map)
        // Values are compared sorted, because the two maps need not iterate in the same order.
        assertEquals(expected.values.sortedBy { it.toString() }, map.values.sortedBy { it.toString() })
        assertEquals(map, ArrayMap(map))
        assertNull(map.remove("k1"))
    }

    @Test
    fun equalHashesRepeatedValuesAndIteratorMisuse() {
        // "Aa" and "BB" share a hash code.
        val map = ArrayMap(0)
        map.put("Aa", 1)
        map.put("BB", 1)
        map.put("C", 2)
        assertEquals(1, map["BB"])
        // Both keys holding 1 are removed, although "Aa" and "BB" have the same hash code.
        assertTrue(map.values.removeAll(listOf(1)))
        assertEquals(mapOf("C" to 2), map)
        map.put("Aa", 3)
        map.put("BB", 4)
        assertEquals(3, map.remove("Aa"))
        assertEquals(4, map["BB"])
        val keys = map.keys.iterator()
        // Calling remove before any call to next throws.
        assertTrue(runCatching { keys.remove() }.exceptionOrNull() is IllegalStateException)
        assertTrue(runCatching { map.keys.add("x") }.exceptionOrNull() is UnsupportedOperationException)
    }
}
