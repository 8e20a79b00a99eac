package com.google.android.material.datepicker

/**
 * The target of IndexedClickListener kind 5: only the member that it calls is known.
 */
fun interface m_2 {
    /**
     * A single abstract method, so a lambda can supply it.
     */
    fun j()
}
