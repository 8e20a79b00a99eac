package app.state

/** A value that can be read as state. */
interface StateValue<out T>
