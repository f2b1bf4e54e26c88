/*
 * Loads customer-support content from JSON with Gson into a SupportData tree that this object
 * keeps for its whole life, writes it back with save, and picks the content for the device locale.
 * The constructor is private, so newInstance is the only way to build one.
 * getContentForCurrentLocale picks a language entry, then a region contact, using the same rule
 * for both. It then copies the region's phone number into the chosen content, changing the shared
 * data in place.
 */
package com.torterex.smarty.domain.model.fileStore;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonWriter;
import com.torterex.common.GPStreamUtil;
import com.torterex.common.exception.CheckedExceptionDecorator;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.Locale;

public class CustomerSupport implements IFileStore {

	private final SupportData mData;
	
	/**
	 * Builds the store from JSON on the stream. Gson syntax and IO failures are rethrown as
	 * CheckedExceptionDecorator. The reader is closed either way.
	 */
	public static CustomerSupport newInstance(InputStream input) throws CheckedExceptionDecorator {
		final Gson gson = new Gson();
		final Reader reader = new InputStreamReader(input);
		try {
			// The parsed result is kept as is; nothing here checks its version or fields.
			final SupportData data = gson.fromJson(reader, SupportData.class);
			return new CustomerSupport(data);
		} catch (JsonSyntaxException jse) {
			throw new CheckedExceptionDecorator(jse);
		} catch (JsonIOException jioe) {
			throw new CheckedExceptionDecorator(jioe);
		} finally {
			GPStreamUtil.closeQuietly(reader);
		}
	}

	
	private CustomerSupport(final SupportData data) {
		mData = data;
	}
	
	@Override
	public void save(OutputStream stream) throws CheckedExceptionDecorator {
		// Closing the JsonWriter in finally also closes the OutputStreamWriter and so the caller's
		// stream, which also flushes what was written.
		final JsonWriter writer = new JsonWriter(new OutputStreamWriter(stream));
		final Gson gson = new Gson();
		try {
			// Phone.number is transient, so any number copied in by getContentForCurrentLocale is
			// not written out.
			final Type type = new TypeToken<SupportData>()	{}.getType();
			gson.toJson(getData(), type, writer);
		} catch (JsonIOException jioe) {
			throw new CheckedExceptionDecorator(jioe);
		}
		finally {
			GPStreamUtil.closeQuietly(writer);
		}

	}
	
	public SupportData getData() {
		return mData;
	}
	
	/**
	 * Language choice: an entry matching default_language_code becomes the fallback, and an entry
	 * matching the device language wins and stops the scan. For example, with entries en, de, fr
	 * and default en, a device set to fr gets fr and one set to it gets en. If neither matches,
	 * the result is null. The region contact is chosen the same way by country code.
	 */
	public Content getContentForCurrentLocale() {
		if (mData.content_by_language == null || mData.content_by_language.length == 0) {
			return null;
		}

		Content bestContent = null;
		// getLanguage gives the bare language code, such as "fr", so entries must use that form to
		// match.
		final String currentLanguage = Locale.getDefault().getLanguage();
		for (int i = 0; i < mData.content_by_language.length; i++) {
			Content content = mData.content_by_language[i];
			if (content.language_code.equals(mData.default_language_code)) {
				bestContent = content;
			}
			if (content.language_code.equals(currentLanguage)) {
				bestContent = content;
				break;
			}
		}

		// Without region data, the content is returned with its phone number left as it is.
		if (mData.contact_by_region == null || mData.contact_by_region.length == 0) {
			return bestContent;
		}

		// Update Contact Information from region list
		ContactData bestContactData = null;
		// getCountry gives the region code, such as "FR", or an empty string when the locale has
		// none.
		final String currentCountry = Locale.getDefault().getCountry();
		for (int i = 0; i < mData.contact_by_region.length; i++) {
			ContactData data = mData.contact_by_region[i];
			if (data.country_code.equals(mData.default_country_code)) {
				bestContactData = data;
			}
			if (data.country_code.equals(currentCountry)) {
				bestContactData = data;
				break;
			}
		}
		
		// This writes into the shared Content object, so each call overwrites the number that an
		// earlier call set.
		if (bestContactData != null && bestContent != null && bestContent.contact != null && bestContent.contact.phone != null) {
			bestContent.contact.phone.number = bestContactData.phone_number;
		}
		
		return bestContent;

	}
	
	/**
	 * Root of the JSON document; each field is bound to the key named in its annotation.
	 */
	public static class SupportData {
		@SerializedName("version")
		public int version;
		@SerializedName("default_language_code")
		public String default_language_code;
		@SerializedName("default_country_code")
		public String default_country_code;
		@SerializedName("content_by_language")
		public Content[] content_by_language;
		@SerializedName("contact_by_region")
		public ContactData[] contact_by_region;
	}	
	
	public static class ContactData {
		@SerializedName("country_code")
		public String country_code;
		@SerializedName("phone_number")
		public String phone_number;
	}

	public static class Content {
		@SerializedName("language_code")
		public String language_code;
		@SerializedName("contact")
		public ContactDisplay contact;
		@SerializedName("sections")
		public Section[] sections;
	}

	public static class ContactDisplay {
		@SerializedName("title")
		public String title;
		@SerializedName("phone")
		public Phone phone;
		@SerializedName("email")
		public Email email;
		/**
		 * Converting one of these to a string yields only its title.
		 */
		@Override
		public String toString() {
			return title;
		}
	}

	public static class Email {
		@SerializedName("title")
		public String title;
		@SerializedName("url")
		public String url;
		@SerializedName("email_address")
		public String email_address;
		@Override
		public String toString() {
			return title;
		}
	}

	public static class Phone {
		@SerializedName("title")
		public String title;

		/**
		 * Being transient, Gson neither reads nor writes this field; getContentForCurrentLocale
		 * fills it from contact_by_region.
		 */
		public transient String number;
		@Override
		public String toString() {
			return title;
		}
	}

	public static class Section {
		@SerializedName("title")
		public String title;
		@SerializedName("links")
		public Link[] links;
		@Override
		public String toString() {
			return title;
		}
	}

	public static class Link {
		@SerializedName("title")
		public String title;
		@SerializedName("url")
		public String url;
		@Override
		public String toString() {
			return title;
		}
	}
}
