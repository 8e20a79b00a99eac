package app.billing

import com.valnofen.english.MainActivity

/**
 * Lazy initializers for the server URL store (index 0) and the auth adapter (other indexes).
 */
class AdapterFactory(val activity: MainActivity, val index: Int) : () -> Any {
      /**
       * Returns Any, so every caller must cast to the type its index produces.
       */
      override fun invoke(): Any {
        return when (index) {
          0 -> ServerPrefs(activity.applicationContext)
          else -> AuthAdapter(
            productLabel = activity.productLabel,
            callbackScheme = activity.callbackScheme,
            appID = activity.appId,
            apiBase = activity.valnofenApiBase,
          )
        }
      }
    }
