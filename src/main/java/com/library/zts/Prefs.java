/*
 * Stores and reads app settings in the default SharedPreferences through typed setters and
 * getters, configures preference widgets, keeps a string stack inside preferences, and finds and
 * opens preferences within a PreferenceActivity. Before touching the static settings field, the
 * methods fill it from the first context they are given and then reuse it. Each write goes through
 * its own Editor and is committed with commit() right away. The stack keeps its count under
 * "key_st_max_<key>" and its items under "key_st_<key>_<n>" for n from 1 to the count. Stack
 * methods lock on the shared settings object while they work.
 */
package com.library.zts;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Adapter;

import java.util.concurrent.Callable;

public class Prefs {
	/**
	 * Shared by every method; it is null until first use, then bound to the default preferences of
	 * whichever context arrived first.
	 */
	public static SharedPreferences settings;

	/**boolean*/
	public static void set(String key, boolean data) { setBool(ZTSApplication.getContext(), key, data); }
	/**
	 * commit() writes synchronously, so the value is stored when this returns; a later write to
	 * the same key replaces it.
	 */
	public static void setBool(Context context, String key, boolean data) {
		if (settings == null) settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = null;
		editor = settings.edit();
		editor.putBoolean(key, data);
		editor.commit();
	}
	public static void remove(Context context, String key) {
		if (settings == null) settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = null;
		editor = settings.edit();
		editor.remove(key);
		editor.commit();
	}
	
	/**String*/
	public static void set(String key, String data) { setString(ZTSApplication.getContext(), key, data); }
	public static void setString(Context context, String key, String data) {
		if (settings == null) settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = null;
		editor = settings.edit();
		// An empty string becomes a removal, so reading the key back gives the caller's default;
		// null data also ends with the key removed, since putString with null acts as remove.
		if (ZTSPacket.cmpString(data, "")) editor.remove(key); else editor.putString(key, data);
		editor.commit();
	}

	/**renames a string variable
	 * @param context - context
	 * @param key - the old key
	 * @param key2 - the new key*/
	public static void changeStringKey(Context context, String key, String key2) {
		// A null default lets a missing key reach the emptiness check; only a non-empty value is
		// moved, written under key2 before key is removed.
		String data = getString(context, key, null);
		if (ZTSPacket.isStrEmpty(data) == false) {
			setString(context, key2, data);
			remove(context, key);
		}
	}
	
	/**int*/
	public static void set(String key, int data) { setInt(ZTSApplication.getContext(), key, data); }
	public static void setInt(Context context, String key, int data) {
		if (settings == null) settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = null;
		editor = settings.edit();
		editor.putInt(key, data);
		editor.commit();
	}
	
	/**long*/
	public static void set(String key, long data) {
		// Unlike the int and string setters, this has no Context overload and uses the application
		// context when settings is still null.
		if (settings == null) settings = PreferenceManager.getDefaultSharedPreferences(ZTSApplication.getContext());
		SharedPreferences.Editor editor = null;
		editor = settings.edit();
		editor.putLong(key, data);
		editor.commit();
	}
	
	/**float*/
	public static void set(String key, float data) {
		if (settings == null) settings = PreferenceManager.getDefaultSharedPreferences(ZTSApplication.getContext());
		SharedPreferences.Editor editor = null;
		editor = settings.edit();
		editor.putFloat(key, data);
		editor.commit();
	}
	
	public static String get(String key, String defaultData) { return getString(ZTSApplication.getContext(), key, defaultData); }
	/**
	 * Returns defaultData when the key is absent, which includes keys emptied through setString.
	 */
	public static String getString(Context context, String key, String defaultData) {
		if (settings == null) settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString(key, defaultData);
	}

	public static int get(String key, int defaultData) { return getInt(ZTSApplication.getContext(), key, defaultData); }
	public static int getInt(Context context, String key, int defaultData) {
		if (settings == null) settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getInt(key, defaultData);
	}

	public static boolean get(String key, boolean defaultData) { return getBool(ZTSApplication.getContext(), key, defaultData); }
	public static boolean getBool(Context context, String key, boolean defaultData) { 
		if (settings == null) settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getBoolean(key, defaultData);
	}
	
	public static long get(String key, long defaultData) { 
		if (settings == null) settings = PreferenceManager.getDefaultSharedPreferences(ZTSApplication.getContext());
		return settings.getLong(key, defaultData);
	}
	
	public static float get(String key, float defaultData) { 
		if (settings == null) settings = PreferenceManager.getDefaultSharedPreferences(ZTSApplication.getContext());
		return settings.getFloat(key, defaultData);
	}

	/** 
	 * checkbox helper @hide */
	public static void setCheckboxAppearance(CheckBoxPreference cp, String key, boolean enabled, String title, String summary, String summaryDisabled, boolean defaultValue, boolean storeDefaultValue) {
		// A null disabled summary falls back to the normal one, so a disabled box still shows
		// text.
		if (summaryDisabled == null) summaryDisabled = summary;
		cp.setKey(key);
		cp.setTitle(title);
		if (enabled == false) cp.setSummary(summaryDisabled); else cp.setSummary(summary);
		cp.setEnabled(enabled);
		cp.setDefaultValue(defaultValue);

		// Only a disabled box has its default committed directly, and this overwrites any value
		// already stored under the key.
		if (storeDefaultValue && enabled == false) {
			//store the default value manually
			if (settings == null) settings = PreferenceManager.getDefaultSharedPreferences(cp.getContext());
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(key, defaultValue);
			editor.commit();
		}
	}
	/**
	 * Shortcut that uses one summary for both states and always stores the default when the box is
	 * disabled.
	 */
	public static void setCheckboxAppearance(CheckBoxPreference cp, String key, boolean enabled, String title, String summaryDefault, boolean defaultValue) { setCheckboxAppearance(cp, key, enabled, title, summaryDefault, null, defaultValue, true); }
	/** 
	 * EditText helper @hide */
	public static void setEditTextAppearance(ZTSPacket.ZtsEditTextPreference et, String key, boolean enabled, String summaryDefault, String summaryDisabled, String defaultValue, boolean storeDefaultValue) {
		if (summaryDisabled == null) summaryDisabled = summaryDefault;
		et.setKey(key);
		et.setEnabled(enabled);
		et.setDefaultValue(defaultValue);
		// Same rule as the checkbox helper: a disabled field has its default committed, replacing
		// any earlier value.
		if (storeDefaultValue && enabled == false) {
			//store the default value manually
			if (settings == null) settings = PreferenceManager.getDefaultSharedPreferences(et.getContext());
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(key, defaultValue);
			editor.commit();
		}

		if (enabled == false) et.setCurrentSummary(summaryDisabled); else et.setCurrentSummary(summaryDefault);
	}

	/** 
	 * List helper @hide */
	public static void setListAppearance(ZTSPacket.ZtsListPreference pref, String key, boolean enabled, String title, String summaryDefault, String summaryDisabled, CharSequence[] labels, CharSequence[] values, String defaultValue, boolean storeDefaultValue) {
		if (summaryDisabled == null) summaryDisabled = summaryDefault;

		pref.setKey(key);
		pref.setTitle(title);
		pref.setEntries(labels);
		pref.setEntryValues(values);
		pref.setEnabled(enabled);
		pref.setDefaultValue(defaultValue);

		// defaultValue is stored as given, whether or not it appears among values.
		if (storeDefaultValue && enabled == false) {
			//store the default value manually
			if (settings == null) settings = PreferenceManager.getDefaultSharedPreferences(pref.getContext());
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(key, defaultValue);
			editor.commit();
		}

		if (enabled == false) pref.setCurrentSummary(summaryDisabled); else pref.setCurrentSummary(summaryDefault);
	}

	public static void setBoolAndVisual(PreferenceActivity pa, String key, boolean bool) {
		// The value is saved first, so it persists even when updating the widget fails.
		Prefs.setBool(pa, key, bool);
		// Any failure is ignored, such as a key with no preference on the screen (null) or a
		// preference that is not a CheckBoxPreference.
		try {
			((CheckBoxPreference) pa.getPreferenceScreen().findPreference(key)).setChecked(bool);
		} catch (Exception e) { }
	}

	/**
	 * Edit-text preference whose click runs a supplied callback in place of the inherited click
	 * handling.
	 */
	public static class CustomEditTextPreference extends ZTSPacket.ZtsEditTextPreference {
		Context mContext;
		Callable<Boolean> mCallLauncher;
		Callable<Boolean> mCallOnFinish;
		public CustomEditTextPreference(Context context, Callable<Boolean> onLaunch, Callable<Boolean> onFinish) {
			super(context);
			mContext = context;
			mCallLauncher = onLaunch;
			mCallOnFinish = onFinish;
		}
		public CustomEditTextPreference(Context context) { super(context); mContext = context; }
		@Override
		protected void onClick() {
			// super.onClick is not called; with the one-argument constructor the launcher is null,
			// the call throws, the exception is swallowed, and a click does nothing.
			try { mCallLauncher.call(); } catch (Exception ex) {}
		}
	}

	public static void setEditTextSummaryWithValue(EditTextPreference et, String summaryWith1) {
		//sets the summary so the 1 is replaced with the current value
		String val = Prefs.getString(et.getContext(), et.getKey(), "-");
		// Every occurrence of the marker from ZTSPacket.repStr("1") is replaced, and a missing
		// stored value shows as "-".
		summaryWith1 = summaryWith1.replace(ZTSPacket.repStr("1"), val);
		et.setSummary(summaryWith1);
	}

	/**
	 * Pushes using the count read from preferences.
	 */
	public static int stackPush(Context context, String key, String data) { return stackPush(context, key, data, null); }
	/**
	 * Returns the new count. Example: with key "q" and count 0, data goes to key_st_q_1,
	 * key_st_max_q becomes 1, and 1 is returned. A caller passing cachedPosIfAvail must give the
	 * current count, or an existing slot is overwritten or a gap is left.
	 */
	public static int stackPush(Context context, String key, String data, Integer cachedPosIfAvail) {
		if (settings == null) settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Locking on the shared settings object serializes stack work within this process; nested
		// calls from the same thread re-enter the lock.
		synchronized (settings) {
			// A null key is treated as the empty name, giving keys such as key_st_max_.
			if (key == null) key = "";
			ZTSPacket.log("stackPush", "run");
			String key_max = "key_st_max_"+key;
			int pos = 0;
			if (cachedPosIfAvail == null) pos = stackCount(context, key); else pos = cachedPosIfAvail;
			String curKey2 = "key_st_"+key+"_"+(pos+1)+"";
			pos++;
			// Count and item are two separate commits, not one atomic change.
			setInt(context, key_max, pos);
			setString(context, curKey2, data);
			ZTSPacket.log("stackPush", "key:"+key_max+" data:"+pos+"");
			ZTSPacket.log("stackPush", "key2:"+curKey2+" data2:"+data+"");

			return pos;
		}
	}

	public static String stackPop(Context context, String key, boolean pop) {
		if (settings == null) settings = PreferenceManager.getDefaultSharedPreferences(context);
		synchronized (settings) {
			if (key == null) key = "";
			ZTSPacket.log("stackPop", "run");
			String key_max = "key_st_max_"+key;
			int pos = 0;
			// The top item lives in the slot numbered by the count; on an empty stack that is slot
			// 0, which push never writes, so null comes back.
			pos = stackCount(context, key);
			String curKey2 = "key_st_"+key+"_"+pos+"";
			String data = getString(context, curKey2, "[NOTFOUND]");
			if (ZTSPacket.cmpString(data, "[NOTFOUND]")) return null;
			// With pop false this only peeks; with true it removes the slot and lowers the count
			// by one.
			if (pop) {
				setString(context, curKey2, null);
				pos--;
				setInt(context, key_max, pos);
			}
			return data;
		}
	}

	public static void stackFlush(Context context, String key) {
		if (settings == null) settings = PreferenceManager.getDefaultSharedPreferences(context);
		synchronized (settings) {
			if (key == null) key = "";
			ZTSPacket.log("stackFlush", "run");
			int size = stackCount(context, key);
			// Failures while clearing slots are ignored, and the count is still reset to 0.
			try {
				for (int ii=1;ii<=size;ii++) {
					setString(context, "key_st_"+key+"_"+ii+"", null);
				}
			} catch (Exception ex) {}
			setInt(context, "key_st_max_"+key+"", 0);
		}
	}

	public static void stackDeleteByValue(Context context, String key, String match) {
		if (settings == null) settings = PreferenceManager.getDefaultSharedPreferences(context);
		synchronized (settings) {
			if (key == null) key = "";
			ZTSPacket.log("stackDeleteByValue", "run");
			int size = 0;
			size = stackCount(context, key);
			if (size == 0) return;

			// Every slot equal to match is removed wherever it sits, which can leave holes below
			// the top.
			for (int ii=1;ii<=size;ii++) {
				String keyPos = "key_st_"+key+"_"+ii;
				if (ZTSPacket.cmpString(getString(context, keyPos, "x"), match)) {
					setString(context, keyPos, null);
				}
			}
			// Only trailing holes are trimmed. Example: with items a, b, a and match a, slots 1
			// and 3 are removed, the count drops from 3 to 2, and slot 1 stays empty.
			stackChop(context, key);
		}
	}

	public static String[] stackContents(Context context, String key) {
		if (settings == null) settings = PreferenceManager.getDefaultSharedPreferences(context);
		synchronized (settings) {
			if (key == null) key = "";
			String curKey = "";
			int pos = stackCount(context, key);
			ZTSPacket.log("stackContents", " data:"+pos+"");
			// An empty stack yields null rather than an empty array.
			if (pos == 0) return null;
			String[] arr = new String[pos];
			for (int ii=1;ii<=pos;ii++) {
				curKey = "key_st_"+key+"_"+ii+"";
				// Missing slots, such as holes left by stackDeleteByValue, appear as "x"; index 0
				// holds slot 1, the bottom.
				String data = getString(context, curKey, "x");
				ZTSPacket.log("stackContents", "key2:"+curKey+" data2:"+data+"");
				arr[ii-1] = data;
			}

			return arr;
		}
	}

	/**
	 * Returns the stored count, or 0 when none is stored; unlike the other stack methods, it does
	 * not map a null key to empty.
	 */
	public static int stackCount(Context context, String key) {
		if (settings == null) settings = PreferenceManager.getDefaultSharedPreferences(context);
		synchronized (settings) {
			ZTSPacket.log("stackCount", "run");
			String key_max = "key_st_max_"+key;
			int pos = 0;
			pos = getInt(context, key_max, 0);
			return pos;
		}
	}

	public static String stackPrint(Context context, String key) {
		if (settings == null) settings = PreferenceManager.getDefaultSharedPreferences(context);
		synchronized (settings) {
			if (key == null) key = "";
			StringBuilder out = new StringBuilder();

			String curKey = "";
			int pos = 0;
			pos = stackCount(context, key);
			ZTSPacket.log("stackPrint", " data:"+pos+"");
			if (pos == 0) return null;
			for (int ii=1;ii<=pos;ii++) {
				curKey = "key_st_"+key+"_"+ii+"";
				String data = getString(context, curKey, "x");
				ZTSPacket.log("stackPrint", "key2:"+curKey+" data2:"+data+"");
				// Each entry is written as position:slotKey::value followed by #, for example
				// 1:key_st_q_1::a#.
				out.append(ii+":"+curKey+"::"+data+"#");
			}

			return out.toString();
		}
	}

	/**
	 * Its only caller is stackDeleteByValue, which already holds the lock, so it takes none
	 * itself.
	 */
	private static void stackChop(Context context, String key) {
		if (key == null) key = "";
		ZTSPacket.log("stackChop", "run");
		String key_max = "key_st_max_"+key;
		int size = 0;
		size = stackCount(context, key);
		boolean cont = true;
		while (cont) {
			// Lowers size while the top slot is missing, stopping at 0 or at the first stored
			// item.
			if (size > 0 && ZTSPacket.cmpString(getString(context, "key_st_"+key+"_"+size, "[NOTFOUND]"), "[NOTFOUND]")) {
				size--;
			} else break;
		}
		setInt(context, key_max, size);
	}

	/**
	 * Depth-first search from ps, or from the activity's root screen when ps is null; returns the
	 * screen that directly lists a preference whose key is descFocused, or null.
	 */
	public static PreferenceScreen navigateScreenFindPreferenceScreen(PreferenceActivity pa, String descFocused, PreferenceScreen ps) {
		if (ps == null) ps = pa.getPreferenceScreen();
		Adapter prefadapt = ps.getRootAdapter();
		for (int ii=0;ii<prefadapt.getCount();ii++) {
			String pref_key = ((Preference) prefadapt.getItem(ii)).getKey();
			if (pref_key != null && pref_key.equals(descFocused)) {
				return ps;
			}
			// Only items whose class is exactly PreferenceScreen are searched; subclasses are
			// skipped.
			if (prefadapt.getItem(ii).getClass().equals(PreferenceScreen.class)) {
				PreferenceScreen ps2 = navigateScreenFindPreferenceScreen(pa, descFocused, ((PreferenceScreen) prefadapt.getItem(ii)));
				if (ps2 != null) {
					return ps2;
				}
			}
		}
		return null;
	}

	public static void navigateScreen(PreferenceActivity pa, String descFocused) {
		PreferenceScreen ps2 = navigateScreenFindPreferenceScreen(pa, descFocused, null);
		// The preference's order is passed as the click position, so its index on the found screen
		// must equal its order; nothing happens when no screen is found.
		if (ps2 != null) {
			//focus main page item
			ps2.onItemClick(null, null, pa.findPreference(descFocused).getOrder(), 0);
		}
	}
}
