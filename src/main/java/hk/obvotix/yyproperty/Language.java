/*
 * Keeps the UI language as a tag in default shared preferences, with zh-TW when none is saved. It
 * also applies a Locale to a context's resources and reads strings and the language code through
 * them.
 */
package hk.obvotix.yyproperty;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

// 介面語言：預設繁體中文，除非已儲存其他語言

public class Language {

	static final String PREF_LANGUAGE = "language";

	public static Locale getLocale(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The stored value is parsed as a BCP 47 tag, e.g. zh-TW gives a Locale whose getLanguage
		// is zh.
		return Locale.forLanguageTag(prefs.getString(PREF_LANGUAGE, "zh-TW"));
	}

	public static void setLocale(Context context, Locale locale) {
		Resources res = context.getResources();
		Configuration config = new Configuration(res.getConfiguration());
		config.setLocale(locale);
		// Copies the current configuration so only the locale changes; later string lookups on
		// these resources use the new locale.
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	public static String MyLocalizedString(Context context, int resId) {
		return context.getResources().getString(resId);
	}

	public static String getLang(Context context) {
		return getLocale(context).getLanguage();
	}
}
