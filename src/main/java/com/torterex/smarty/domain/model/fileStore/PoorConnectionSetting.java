/*
 * Parses a Gson configuration that decides how the poor-connection system setting is shown on the
 * current device. newInstance accepts only JSON at version 4. Parse errors, IO errors and version
 * mismatches are all wrapped as CheckedExceptionDecorator. The device queries compare Build.MODEL
 * and Build.MANUFACTURER with configured strings after both sides pass through scrubString.
 * getTitleForCurrentLocale picks a DisplayData by model through findDataForDevice, then a title by
 * language. It falls back to the app string resource.
 */
package com.torterex.smarty.domain.model.fileStore;

import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonWriter;
import com.torterex.common.GPStreamUtil;
import com.torterex.common.exception.CheckedExceptionDecorator;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.Locale;

public class PoorConnectionSetting implements IFileStore {

	/**
	 * Parsed data whose version differs from this value is rejected in newInstance.
	 */
	private static final int CURRENT_JSON_VERSION = 4;
	private final PoorConnectionSettingData mData;
	private final String mDefaultTitle;

	public static PoorConnectionSetting newInstance(InputStream input) throws CheckedExceptionDecorator {
		final Gson gson = new Gson();
		final Reader reader = new InputStreamReader(input);
		try {
			final PoorConnectionSettingData setting = gson.fromJson(reader, PoorConnectionSettingData.class);
			// A null result, from empty input, and a wrong version are both raised as
			// JsonSyntaxException, so one catch wraps them.
			if (setting == null || setting.version != CURRENT_JSON_VERSION) {
				throw new JsonSyntaxException("not valid json version");
			}
			return new PoorConnectionSetting(setting);
		} catch (JsonSyntaxException jse) {
			throw new CheckedExceptionDecorator(jse);
		} catch (JsonIOException jioe) {
			throw new CheckedExceptionDecorator(jioe);
		} finally {
			GPStreamUtil.closeQuietly(reader);
		}
	}
	
	/**
	 * SmartyApp.getInstance() must already be set, because the fallback title is read from
	 * resources here.
	 */
	public PoorConnectionSetting(final PoorConnectionSettingData data) {
		mData = data;
		mDefaultTitle = SmartyApp.getInstance().getString(R.string.system_setting_avoid_poor_connections);
	}

	@Override
	public void save(OutputStream stream) throws CheckedExceptionDecorator {
		final JsonWriter writer = new JsonWriter(new OutputStreamWriter(stream));
		final Gson gson = new Gson();
		try {
			final Type type = new TypeToken<PoorConnectionSettingData>()	{}.getType();
			gson.toJson(mData, type, writer);
		} catch (JsonIOException jioe) {
			throw new CheckedExceptionDecorator(jioe);
		}
		finally {
			GPStreamUtil.closeQuietly(writer);
		}

	}

	public boolean isSamsungOnly() {
		return mData.samsung_only.enabled;
	}
	
	/**
	 * Exact match after scrubbing, so " samsung" in the config equals the manufacturer "Samsung",
	 * since both become "SAMSUNG".
	 */
	public boolean isSamsungDevice() {
		final String manufacturer = scrubString(Build.MANUFACTURER);
		for (String samsung : mData.samsung_only.is_samsung) {
			if (TextUtils.equals(scrubString(samsung), manufacturer)) {
				return true;
			}
		}
		return false;
	}

	public boolean isSettingInAdvancedWifi() {
		return isSettingInAdvancedWifi(Build.MODEL);
	}

	/**
	 * Returns true unless the model starts with an excluded prefix. For example, with the list
	 * ["sm-g9"], the model "SM-G930F" scrubs to a string starting with "SM-G9" and gets false. An
	 * empty model or a missing list also gives false.
	 */
	public boolean isSettingInAdvancedWifi(final String model) {
		if (TextUtils.isEmpty(model) || mData == null || mData.not_in_advanced_settings == null) {
			return false;
		}
		final String scrubbed = scrubString(model);
		for (String line : mData.not_in_advanced_settings) {
			if (line != null && (scrubbed.startsWith(scrubString(line)))) {
				return false;
			}
		}
		return true;
	}
	
	public String getTitleForCurrentLocale() {
		return getTitleForCurrentLocale(Build.MODEL);
	}
	
	/**
	 * A title in the device language wins and ends the loop. A non-empty title in default_language
	 * is kept as the fallback. Otherwise the resource title stays. For example, with titles en and
	 * de, default en, and device language it, the en title is returned.
	 */
	public String getTitleForCurrentLocale(final String model) {
		String bestTitle = mDefaultTitle;
		if (mData.display == null || mData.display.length == 0) {
			return bestTitle;
		}
		
		final DisplayData displayData = findDataForDevice(model);
		if (displayData == null) {
			return bestTitle;
		}
		
		final String current_language = Locale.getDefault().getLanguage();
		for (int i = 0; i < displayData.titles.length; i++) {
			SettingName displaySetting = displayData.titles[i];
			if (TextUtils.equals(displaySetting.language_code, current_language)) {
				bestTitle = displaySetting.title;
				break;
			}
			if (TextUtils.equals(displaySetting.language_code, mData.default_language) && !TextUtils.isEmpty(displaySetting.title)) {
				bestTitle = displaySetting.title;
			}
		}
		return bestTitle;
	}
	
	/**
	 * The first block whose prefixes match the model is returned at once. Otherwise the result is
	 * the first block matching default_device_model, or null.
	 */
	private DisplayData findDataForDevice(String model) {
		if (TextUtils.isEmpty(model)) {
			return null;
		}
		
		String modelCapitalized = scrubString(model);
		DisplayData defaultData = null;
		
		String defaultCapitalized = scrubString(mData.default_device_model);
		
		for (int i = 0; i < mData.display.length; i++) {
			final DisplayData displayData = mData.display[i];
			if (affectsModel(displayData, modelCapitalized)) {
				return displayData;
			}
			if (defaultData == null && affectsModel(displayData, defaultCapitalized)) {
				defaultData = displayData;
			}
		}
		
		return defaultData;
	}
	
	private String scrubString(final String string) {
		// Locale.ENGLISH keeps upper-casing the same whatever the device locale, so for example a
		// Turkish locale does not change how "i" is upper-cased.
		return string.trim().toUpperCase(Locale.ENGLISH);
	}
	
	/**
	 * Prefix match: the model "SM-G930F" is affected by an entry "sm-g93".
	 */
	private boolean affectsModel(final DisplayData data, final String model) {
		for (String line : data.used_by_models) {
			if (line != null && (model.startsWith(scrubString(line)))) {
				return true;
			}
		}
		return false;
	}

	public static class PoorConnectionSettingData {
		@SerializedName("version")
		public int version;
		@SerializedName("default_language")
		public String default_language;
		@SerializedName("default_device_model")
		public String default_device_model;
		@SerializedName("display")
		public DisplayData[] display;
		@SerializedName("samsung_only")
		public SamsungOnly samsung_only;
		@SerializedName("not_in_advanced_settings")
		public String[] not_in_advanced_settings;
	}

	public static class DisplayData {
		@SerializedName("used_by_models")
		public String[] used_by_models;
		@SerializedName("titles")
		public SettingName[] titles;
	}

	public static class SettingName {
		@SerializedName("language_code")
		public String language_code;
		@SerializedName("title")
		public String title;
	}

	public static class SamsungOnly {
		@SerializedName("enabled")
		public boolean enabled;
		@SerializedName("is_samsung")
		public String[] is_samsung;
	}
}
