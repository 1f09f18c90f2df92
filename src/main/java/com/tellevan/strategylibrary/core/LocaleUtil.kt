package com.tellevan.strategylibrary.core

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import java.util.Locale

/**
 * A simple utility to apply locale configurations that result in a
 * [android.content.res.Configuration.getLocales] list that are constrained to a
 * single configuration.
 *
 *
 * Note: Updates made after a call to one of the constrainLocale* methods may not be
 * reflected by the constrained configuration.  To ensure the latest locale
 * information is being used, a new configuration should be obtained and re-constrained.
 */
object LocaleUtil {
    const val DEFAULT_LANGUAGE = "en"

    /**
     * Constrains the application context resource configuration given to an activity
     * to the provided language.
     *
     * This uses [android.content.res.Configuration.setLocale] on API < 24 and
     * [android.content.res.Configuration.setLocales] on API >= 24.  Only the first
     * language is kept.
     *
     * Note: On API >= 25 a new Configuration is created from getResources(), so the
     * context's existing configuration object is not mutated.
     *
     * @param context A context to base the returned context on.  If on API >= 25, a new context will
     * be derived from this that has a [android.content.res.Configuration] object that has
     * been passed through [.constrainConfigurationLocale].
     * @param constrainedLanguage The new language for the context
     * @return A valid context with a constrained configuration locale setting.
     */
    fun constrainConfigurationLocale(context: Context, constrainedLanguage: String): Context {
        var constrainedContext = context
        val currentConfiguration = context.resources.configuration
        val constrainedConfiguration = constrainConfigurationLocale(currentConfiguration, constrainedLanguage)

        // Below API 25 the original context is returned; only the configuration read from its
        // resources was edited in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            constrainedContext = context.createConfigurationContext(constrainedConfiguration)
        }

        return constrainedContext
    }

    /**
     * Constrain a configuration's locale settings to the provided language.
     *
     * This constraint is based on the use of [android.content.res.Configuration.setLocale]
     * on API < 24 and [android.content.res.Configuration.setLocales] on API >= 24.
     * Only the first language is kept.
     *
     *
     * Note: On API >= 25, a new configuration will be returned instead of
     * modifying the given one.
     *
     * @param currentConfiguration The current configuration to constrain.
     * @param constrainedLanguage The new language
     * @return A configuration with a constrained language
     */
    fun constrainConfigurationLocale(currentConfiguration: Configuration, constrainedLanguage: String): Configuration {
        // Starts as the caller's object, so below API 25 every edit below lands on the given
        // configuration itself.
        var constrainedConfiguration = currentConfiguration
        val constrainedLocale: Locale

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            // The copy leaves the resources' own configuration untouched on API 25 and up.
            constrainedConfiguration = Configuration(currentConfiguration)
        }

        // Built from the language alone, so no country or variant is carried over.
        constrainedLocale = Locale(constrainedLanguage)

        // API 24 and up always replace the list; older versions call setLocale only when no locale
        // is set or its language differs, so a matching locale keeps its country.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Replaces the whole locale list with a single entry, dropping any secondary locales.
            constrainedConfiguration.setLocales(LocaleList(constrainedLocale))
        } else if (constrainedConfiguration.locale == null
                || !constrainedLocale.language.contentEquals(constrainedConfiguration.locale.language)) {
            //constrained locale not applied and locale does not match requested locale
            constrainedConfiguration.setLocale(constrainedLocale)
        }

        return constrainedConfiguration
    }
}
