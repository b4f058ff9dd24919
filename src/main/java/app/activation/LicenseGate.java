/*
 * Loads the licensing settings from the app's manifest meta-data into static fields the first time
 * getLicense runs. It then builds one LicenseManager from those settings and caches it. isArabic
 * and requireLicense both call getLicense first, so the settings fields hold real values before
 * they read them. Until that first call, the string fields are null and the flags are false. The
 * manifest's KEYS entry arrives as text pairs whose values are base64-decoded into a map. That map
 * goes to the manager together with the server URL, local storage and a device description. When
 * the license is not active, requireLicense sends the user to LicenseActivity instead of the main
 * screen.
 */
package app.activation;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.calc.ApiClient;
import app.pdf.AppHelper;
import app.calc.LicenseStorage;
import app.calc.math.Integrand;
import app.calc.ops.BitmapHolder;
import com.vellevo.licensing.android.LicenseActivity;
import com.vellevo.pdf.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import licensing.Base64Codec;
import licensing.LicenseManager;

/**
 * Reads the licensing settings from the app's manifest meta-data, builds the shared
 * {@link LicenseManager} and keeps the main screen behind an active license.
 */
public abstract class LicenseGate {
	/**
	 * Built by getLicense on its first successful call and returned unchanged by every later call;
	 * null before that.
	 */
	public static LicenseManager license;

	public static String productName;
	/** Class name of the activity to start once the license is active. */
	public static String mainActivity;
	/** Shared-preferences file that holds the user's "lang" choice. */
	public static String langPrefsName;
	/** Fixed UI language from the manifest; when set it wins over the user's choice and the system locale. */
	public static String langOverride;
	public static String appVersion;
	public static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Set from the manifest's TEST flag; false when the flag is absent.
	 */
	public static boolean testMode;

	/** True only when the manifest allows free use as a system app and the app is installed as one. */
	public static boolean freeAsSystemApp;

	public static Integrand tracker;

	/**
	 * Reports whether the UI should render in Arabic: the manifest's fixed language if any,
	 * else the user's saved "lang" choice, else the system language.
	 */
	public static boolean isArabic(Context context) {
		// Called here only so that langOverride and langPrefsName are loaded from the manifest
		// before they are read.
		getLicense(context);
		if (langOverride != null) return "ar".equals(langOverride);
		String lang = (langPrefsName != null)
				? context.getSharedPreferences(langPrefsName, Context.MODE_PRIVATE).getString("lang", null) : null;
		// Falls back to the default locale's language code when nothing is saved under "lang" or
		// the manifest names no prefs file. An Arabic locale, for example, gives "ar".
		if (lang == null) lang = Locale.getDefault().getLanguage();
		return "ar".equals(lang);
	}

	/**
	 * Synchronized, so concurrent first calls build only one manager. After the first success,
	 * calls return the cached manager without reading the manifest again.
	 */
	public static synchronized LicenseManager getLicense(Context context) {
		if (license != null) return license;
		Context appContext = context.getApplicationContext();
		Bundle metaData;
		String appVersion;
		try {
			metaData = appContext.getPackageManager()
					.getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
			// With no meta-data at all, every lookup below yields its default: null strings, false
			// flags, an empty URL and KEYS, and MAJOR 2.
			if (metaData == null) metaData = new Bundle();
			appVersion = appContext.getPackageManager()
					.getPackageInfo(appContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// The static fields are assigned only after this block, so a failed lookup leaves them
			// unchanged and license stays null.
			throw new IllegalStateException(e);
		}
		productName = metaData.getString("com.vellevo.licensing.PRODUCT");
		mainActivity = metaData.getString("com.vellevo.licensing.MAIN");
		langPrefsName = metaData.getString("com.vellevo.licensing.LANG_PREFS");
		langOverride = metaData.getString("com.vellevo.licensing.LANG");
		testMode = metaData.getBoolean("com.vellevo.licensing.TEST", false);
		// Both conditions must hold: the manifest must opt in, and the installed app must carry
		// FLAG_SYSTEM.
		freeAsSystemApp = metaData.getBoolean("com.vellevo.licensing.FREE_AS_SYSTEM_APP", false)
				&& (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0;
		LicenseGate.appVersion = appVersion;

		// KEYS is a comma-separated list of "name:value" pairs.
		String[] keysList = String.valueOf(metaData.getString("com.vellevo.licensing.KEYS", "")).split(",");
		ArrayList<String> keysParts = new ArrayList<String>();
		for (String pair : keysList) {
			int colon = pair.indexOf(':');
			// Only the first colon splits a pair, so a value may itself contain colons. Entries
			// with no colon or an empty name are dropped. For example, "k1: v1 , :x, y" keeps only
			// "k1" and "v1", both trimmed.
			if (colon > 0) {
				keysParts.add(pair.substring(0, colon).trim());
				keysParts.add(pair.substring(colon + 1).trim());
			}
		}

		// Each value is decoded with its trailing '=' padding stripped.
		String[] keys = keysParts.toArray(new String[0]);
		HashMap keyMap = new HashMap();
		// keysParts always grows two items at a time, so every name has its value. If a name
		// repeats, the later value replaces the earlier one in the map.
		for (int i = 0; i + 1 < keys.length; i += 2) {
			String value = keys[i + 1];
			int end = value.length();
			while (end > 0 && value.charAt(end - 1) == '=') end--;
			keyMap.put(keys[i], AppHelper.decodeBase64(value.substring(0, end)));
		}

		// The major version defaults to 2 when MAJOR is missing. The device string is the
		// manufacturer and model joined by a space.
		LicenseManager manager = new LicenseManager(
				new ApiClient(metaData.getString("com.vellevo.licensing.URL", "")),
				new LicenseStorage(appContext),
				new BitmapHolder(3, appContext),
				keyMap,
				productName, metaData.getInt("com.vellevo.licensing.MAJOR", 2),
				appVersion, Build.MANUFACTURER + " " + Build.MODEL);
		// Assigned only once construction has succeeded, so an exception above leaves license null
		// and the next call tries again.
		license = manager;
		return license;
	}

	/**
	 * Called from MainActivity before it shows anything. Returns {@code true} when the app may
	 * continue; otherwise opens LicenseActivity (passing the original intent along as the next
	 * step), finishes the activity and returns {@code false}.
	 */
	public static boolean requireLicense(MainActivity activity) {
		getLicense(activity);
		// Status code 2 counts as active. Apps allowed to run free as a system app skip the status
		// check altogether.
		if (!freeAsSystemApp && getLicense(activity).checkOffline().status != 2 /* active */) {
			Intent intent = new Intent(activity, LicenseActivity.class);
			// The launching intent is stored under the NEXT extra. finish() then closes the gated
			// activity, so it does not stay open beneath the license screen.
			intent.putExtra("com.vellevo.licensing.NEXT", activity.getIntent());
			activity.startActivity(intent);
			activity.finish();
			return false;
		}
		return true;
	}
}
