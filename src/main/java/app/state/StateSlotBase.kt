package app.state

/** Base of the state holders in this package. */
abstract class StateSlotBase
