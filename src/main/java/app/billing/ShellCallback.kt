package app.billing

/**
 * Server URL update callbacks; index 0 also recreates the activity when the URL changed.
 */
class ShellCallback(val shell: AppShellActivity, val index: Int) : (String) -> Boolean {
      /**
       * Both branches return whether the stored URL changed.
       */
      override fun invoke(url: String): Boolean {
        return when (index) {
          0 -> {
            val changed = shell.serverUrlStore.saveServerUrl(url)
            // Recreating the activity rebuilds the shell with the new URL.
            if (changed) shell.recreate()
            changed
          }
          else -> {
            shell.serverUrlStore.saveServerUrl(url)
          }
        }
      }
    }
