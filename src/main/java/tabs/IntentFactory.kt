package tabs

import androidx.browser.customtabs.CustomTabsIntent

/**
 * Builds the Custom Tabs intent that sign-in opens.
 */
class IntentFactory(kind: Int) {
    fun build(): CustomTabsIntent = CustomTabsIntent.Builder().build()
}
