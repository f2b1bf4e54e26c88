package com.torterex.wsdk.domain.appRoll;

import android.annotation.SuppressLint;
import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/*
 * Parser for retrieving the type of a photo from a given gopro camera. The response
 * is in JSON format.
 * 
 * we expect the response to contain an "exif" object with a "MakerNote" hex string,
 * whose first byte gives the photo type.
 */
class PhotoTypeParser {

	protected static final String KEY_EXIF = "exif";
	protected static final String KEY_MAKER_NOTE = "MakerNote";

	public static final String TAG = PhotoTypeParser.class.getSimpleName();

	private PhotoType mPhotoType;

	public static interface MediaFactory<T> {
		T createMedia(PhotoType photoType);
	}

	@SuppressLint("NewApi")
	public <TData> TData parse(InputStream inputStream,
			MediaFactory<TData> factory) {
		JsonReader reader = null;
		// Stays NONE when there is no "exif" object or no "MakerNote" inside it.
		PhotoType type = PhotoType.NONE;
		try {
			reader = new JsonReader(new InputStreamReader(inputStream));
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (KEY_EXIF.equals(name)) {
					reader.beginObject();
					while (reader.hasNext()) {
						name = reader.nextName();
						if (KEY_MAKER_NOTE.equals(name)) {
							String makerNote = reader.nextString();
							type = parseMakerNote(makerNote);
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
			mPhotoType = type;
			// Reached only when the whole object parses. After an IOException, parse returns null
			// instead.
			return factory.createMedia(type);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}

		return null;
	}

	public PhotoType getPhotoType() {
		return mPhotoType;
	}

	/**
	 * Parses photo json EXIF tag to return the photo type
	 * 
	 * @param makerNote
	 *            json MakerNote tag
	 * @return value
	 */
	private PhotoType parseMakerNote(String makerNote) {
		byte[] makerBytes = hexStringToByteArray(makerNote);
		// An empty or one-character string produces no bytes, hence NONE.
		if (makerBytes.length == 0) {
			return PhotoType.NONE;
		}
		// Only the first byte decides the type, e.g. "09…" gives 9, which is BURST.
		byte typeValue = makerBytes[0];
		// The byte is signed, so values from 0x80 upward arrive negative and fall through to NONE.
		return PhotoType.fromValue(typeValue);
	}

	/**
	 * Converts Hex tag string into byte array
	 * 
	 * @param s
	 * @return
	 */
	private static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		// The i + 1 bound drops a trailing odd character instead of reading past the end, e.g.
		// "0D1" yields one byte.
		for (int i = 0; i + 1 < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
					.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	public enum PhotoType {
		NONE(0), // Not defined
		NORMAL(13), // None burst Image
		PES(10), SPS(11), BURST(9);

		private final int mType;

		private PhotoType(int type) {
			mType = type;
		}

		/**
		 * Unknown values, including 0, map to NONE.
		 */
		public static PhotoType fromValue(int type) {
			for (PhotoType photoType : PhotoType.values()) {
				if (photoType.getType() == type) {
					return photoType;
				}
			}
			return NONE;
		}

		public int getType() {
			return mType;
		}
	}
}
