/*
 * Bottom sheet that signs the user in with one button and reports the outcome. onCreate reads the
 * callback scheme and an optional product title from the arguments. onCreateView builds the whole
 * layout in code, using a context switched to SupportedLocales.overrideLanguage when it is set. A
 * tap calls startLogin, which runs AccountClient.login on the fragment's lifecycle scope. On
 * success it notifies sessionHolder, saves the session and dismisses the sheet; on failure it
 * shows an error, except on timeout, where it closes silently.
 */
package app.billing

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import app.session.SessionHolder

import com.valnofen.appshell.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import java.util.Locale

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch

/**
 * Bottom sheet for user sign-in.
 */
class SignInFragment : BottomSheetDialogFragment() {

  /**
   * Set by the caller, not restored from arguments. When these are null, the result notification
   * and session save are skipped through the safe calls.
   */
  var sessionStore: BillingApi? = null
  var sessionHolder: SessionHolder? = null
  var product: String? = null
  /**
   * Stays empty when the "callback_scheme" argument is missing, and this value is what
   * AccountClient receives.
   */
  var callbackScheme: String = ""

  /**
   * Kept so startLogin can toggle the spinner and error box created in onCreateView.
   */
  var progressBar: ProgressBar? = null
  var statusView: TextView? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    arguments?.let {
      callbackScheme = it.getString("callback_scheme") ?: ""
      product = it.getString("product")
    }
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val dialog = BottomSheetDialog(requireContext(), theme)
    dialog.setOnShowListener(SheetShowListener())
    return dialog
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    // Apply per-app locale override
    val ctx = run {
      // When SupportedLocales.overrideLanguage is null the fragment's own context is used unchanged, so strings
      // follow the system locale.
      var c: Context = requireContext()
      val lang = SupportedLocales.overrideLanguage
      if (lang != null) {
        // The configuration is copied so the activity's resources are untouched, and only views
        // built from ctx get the override language.
        val config = Configuration(c.resources.configuration)
        config.setLocale(Locale.forLanguageTag(lang))
        c = c.createConfigurationContext(config)
      }
      c
    }
    val root = LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dpToPx(ctx, 24), dpToPx(ctx, 20), dpToPx(ctx, 24), dpToPx(ctx, 24))
      layoutParams = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
      )
    }

    // Title
    val title = TextView(ctx).apply {
      // A product name passed in the arguments replaces the generic title.
      text = product ?: ctx.getString(R.string.bteloid_signin_title)
      textSize = 22f
      setTypeface(typeface, Typeface.BOLD)
      gravity = Gravity.CENTER
    }
    root.addView(title)

    // Subtitle
    val subtitle = TextView(ctx).apply {
      text = ctx.getString(R.string.bteloid_signin_subtitle)
      textSize = 14f
      setTextColor(0xFF8E8E93.toInt())
      gravity = Gravity.CENTER
      layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
      ).apply { topMargin = dpToPx(ctx, 4) }
    }
    root.addView(subtitle)

    // Sign-in button
    val button = LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
      val bg = GradientDrawable().apply {
        cornerRadius = dpToPx(ctx, 12).toFloat()
        setColor(0xFFF2F2F7.toInt())
      }
      background = bg
      setPadding(dpToPx(ctx, 16), dpToPx(ctx, 14), dpToPx(ctx, 16), dpToPx(ctx, 14))
      isClickable = true
      isFocusable = true
      // Each tap starts a new login run.
      setOnClickListener { startLogin() }
    }
    val btnTitle = TextView(ctx).apply {
      text = ctx.getString(R.string.bteloid_signin_valnofen_title)
      textSize = 16f
      setTypeface(typeface, Typeface.BOLD)
      setTextColor(0xFF000000.toInt())
    }
    button.addView(btnTitle)
    val btnSubtitle = TextView(ctx).apply {
      text = ctx.getString(R.string.bteloid_signin_valnofen_subtitle)
      textSize = 12f
      setTextColor(0xFF8E8E93.toInt())
      layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
      ).apply { topMargin = dpToPx(ctx, 2) }
    }
    button.addView(btnSubtitle)
    // The button gets explicit params with a 20dp top margin, unlike the title, which takes the
    // defaults from addView.
    root.addView(button, LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT,
    ).apply {
      topMargin = dpToPx(ctx, 20)
    })

    // Status text (hidden by default)
    val status = TextView(ctx).apply {
      // The background uses the same red as the text with a small alpha, giving a faint tint
      // behind the message.
      visibility = View.GONE
      textSize = 13f
      setTextColor(0xFFD32F2F.toInt())
      setPadding(dpToPx(ctx, 12), dpToPx(ctx, 8), dpToPx(ctx, 12), dpToPx(ctx, 8))
      val bg = GradientDrawable().apply {
        cornerRadius = dpToPx(ctx, 10).toFloat()
        setColor(0x14D32F2F)
      }
      background = bg
    }
    statusView = status
    root.addView(status, LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT,
    ).apply {
      topMargin = dpToPx(ctx, 12)
    })

    // Loading spinner (hidden by default)
    val spinner = ProgressBar(ctx).apply {
      visibility = View.GONE
      (layoutParams as? LinearLayout.LayoutParams)?.gravity = Gravity.CENTER_HORIZONTAL
    }
    progressBar = spinner
    // The explicit 36dp square params with horizontal centring are what place the spinner.
    root.addView(
      spinner,
      LinearLayout.LayoutParams(dpToPx(ctx, 36), dpToPx(ctx, 36)).apply {
        topMargin = dpToPx(ctx, 12)
        gravity = Gravity.CENTER_HORIZONTAL
      },
    )

    // Legal text with clickable links
    val legalView = TextView(ctx).apply {
      val legal = ctx.getString(R.string.bteloid_signin_legal)
      val termsText = ctx.getString(R.string.bteloid_signin_legal_terms)
      val privacyText = ctx.getString(R.string.bteloid_signin_legal_privacy)
      val spannable = SpannableString(legal)
      // indexOf finds the first occurrence of each link label in the full sentence. If a
      // translation does not contain the label text exactly, the result is -1 and that part stays
      // plain text.
      val termsStart = legal.indexOf(termsText)
      val privacyStart = legal.indexOf(privacyText)
      if (termsStart >= 0) spannable.setSpan(
        UrlSpan("https://vendor.example/terms"), termsStart, termsStart + termsText.length,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
      )
      if (privacyStart >= 0) spannable.setSpan(
        UrlSpan("https://vendor.example/privacy"), privacyStart, privacyStart + privacyText.length,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
      )
      text = spannable
      // Spans only react to taps with LinkMovementMethod. The transparent highlight hides the
      // press colour.
      movementMethod = LinkMovementMethod.getInstance()
      highlightColor = Color.TRANSPARENT
      textSize = 11f
      setTextColor(0xFFAEAEB2.toInt())
      setLinkTextColor(0xFFAEAEB2.toInt())
      gravity = Gravity.CENTER
      layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
      ).apply { topMargin = dpToPx(ctx, 16) }
    }
    root.addView(legalView)

    return root
  }

  /**
   * Shows the spinner and hides any earlier error before the request starts.
   */
  private fun startLogin() {
    progressBar?.visibility = View.VISIBLE
    statusView?.visibility = View.GONE

    // The views are captured at tap time, so the coroutine updates those instances even if the
    // fields change later. lifecycleScope cancels the coroutine when the fragment is destroyed.
    val capturedProgressBar = progressBar
    val capturedStatusView = statusView

    lifecycleScope.launch {
      val result = AccountClient(callbackScheme).login(
        activity = requireActivity(),
        prefillEmail = null,
      )

      // The spinner is hidden and sessionHolder is notified before the result is split, so both
      // happen on success and on failure.
      capturedProgressBar?.visibility = View.GONE
      sessionHolder?.onResult(result)

      result.fold(
        onSuccess = { payload ->
          sessionStore?.saveSession(payload)
          dismiss()
        },
        onFailure = { error ->
          if (error is TimeoutCancellationException) {
            // A timeout closes the sheet without an error message. The state-loss variant avoids
            // an IllegalStateException if state was already saved. return@launch works here
            // because fold is inline.
            dismissAllowingStateLoss()
            return@launch
          }
          // The status view's own context carries the sheet's language override.
          capturedStatusView?.let {
            // A null error message leaves only the localised prefix followed by ": ".
            it.text = it.context.getString(R.string.bteloid_signin_failed) + ": " + (error.message ?: "")
          }
          capturedStatusView?.visibility = View.VISIBLE
        },
      )
    }
  }

  companion object {
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int =
      (dp * context.resources.displayMetrics.density).toInt()
  }
}
