/*
 * Describes a script source, when to inject it (document start by default) and whether all frames
 * get it.
 */
package com.valnofen.appshell

data class AppShellUserScript(
    val source: String,
    val injectionTime: InjectionTime = InjectionTime.AtDocumentStart,
    val allFrames: Boolean = false,
) {
    enum class InjectionTime { AtDocumentStart, AtDocumentEnd }
}
