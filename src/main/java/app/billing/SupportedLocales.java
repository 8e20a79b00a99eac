package app.billing;

import sets.SetFactory;

import java.util.Set;

public abstract class SupportedLocales {
    public static final Set SUPPORTED_LANGUAGES = SetFactory.setOf(new String[]{"en", "zh", "es", "de", "ja", "pt", "fr"});
    /**
     * volatile, so a write on one thread is seen by later reads elsewhere.
     */
    public static volatile String overrideLanguage;
}
