/*
 * Checks that setState stores each new value, keeps null as the NULL marker, and raises the
 * generation by 2 for each real change.
 */
package app.state

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class MutableStateValueTest {
    @Test
    fun setStateStoresNewValuesAndCountsUpdates() {
        val state = MutableStateValue<String?>("a")
        state.setState("b")
        assertEquals("b", MutableStateValue.STATE_UPDATER.get(state))
        assertEquals(2, state.stateChangeGeneration)
        state.setState("b")
        // Setting an equal value leaves the generation unchanged.
        assertEquals(2, state.stateChangeGeneration)
        state.setState(null)
        assertSame(NULL, MutableStateValue.STATE_UPDATER.get(state))
        assertEquals(4, state.stateChangeGeneration)
        // An update still finishing (odd generation) is told of the new value and left to finish.
        state.stateChangeGeneration = 5
        state.setState("c")
        assertEquals(7, state.stateChangeGeneration)
        assertEquals("c", MutableStateValue.STATE_UPDATER.get(state))
    }
}
