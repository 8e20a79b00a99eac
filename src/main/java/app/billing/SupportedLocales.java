/*
 * Fixed set of seven two-letter language codes and a volatile override language visible across
 * threads.
 */
package app.billing;

import kotlin.collections.SetsKt;

import java.util.Set;

public abstract class SupportedLocales {
    public static final Set SUPPORTED_LANGUAGES = SetsKt.setOf(new String[]{"en", "zh", "es", "de", "ja", "pt", "fr"});
    public static volatile String overrideLanguage;
}
