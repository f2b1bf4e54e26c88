/*
 * Declares a Retrofit 1 REST interface for media, collections, moments, uploads and direct uploads
 * under /v1, together with the Gson-mapped request and response classes those endpoints exchange.
 * RestClient builds a RestAdapter from the base endpoint and an auth token and asks it for a proxy
 * that implements this interface; callers then invoke the annotated methods on that proxy. Most
 * endpoints are declared twice under one name: a form that blocks and returns the parsed body, and
 * a void form whose trailing Callback receives the result asynchronously. Path arguments fill the
 * {placeholders}, query maps become query strings, request objects become JSON bodies, and
 * response JSON is read back by field name into the nested classes. These classes hold only public
 * fields and no shared state, and several of them repeat the same field set as distinct types.
 */
package com.torterex.cloud.proxy.codegen;

import com.google.gson.annotations.SerializedName;
import com.torterex.cloud.domain.RestAdapterFactory;
import com.torterex.cloud.domain.TokenConstants;
import com.torterex.cloud.domain.exceptions.UnauthorizedException;
import com.torterex.cloud.proxy.CustomRetrofitAnnotations;

import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.QueryMap;

public interface MediaService {
	/**
	 * As an interface field, TAG is implicitly public static final; getSimpleName gives the bare
	 * name MediaService, without the package.
	 */
	String TAG = MediaService.class.getSimpleName();

	/**
	 * Shared shape of one medium. The media arrays in the list and collection responses hold it,
	 * and getMediaById and updateMediaById return it directly, so adding or renaming a field here
	 * changes what all of them read. When a key is absent from the JSON, String fields stay null,
	 * booleans stay false and numbers stay zero; Gson skips keys that have no matching field.
	 */
	static class MediaObj {
		public String updated_at;
		public String created_at;
		public String location;
		public String location_name;
		public String content_source;
		public boolean highlighted;
		public String id;
		public String products;
		public String tags;
		public int moments_count;
		public String content_type;
		public String deleted_at;
		/**
		 * Declared with C-style brackets but still an ordinary array. Gson fills it from a JSON
		 * array and leaves it null when the key is missing, so check it before iterating.
		 */
		public CollectionsObj collections[];
		public String content_description;
		public String gopro_user_id;
		public String file_extension;
		/**
		 * Holds one entry per rendition, each under its own JSON key; any rendition the server
		 * omits stays null.
		 */
		public UrlsObj urls;
		public String type;
		public String captured_at;
		public boolean is_public;
		public String content_title;
		public String file_location_url;
		public String youtube_id;
		public String filename;
		public String parent_id;
		public String verticals;
		public String publish_state;
		/**
		 * A float keeps about seven significant digits, so a duration such as 1234.5678 reads back
		 * only approximately.
		 */
		public float source_duration;
		public String processing_error;

		/**
		 * All seven members share the single ThumbnailObj type, so a video proxy and a still image
		 * are both read as a src plus format pair.
		 */
		public static class UrlsObj {
			public ThumbnailObj proxy_mp4;
			public ThumbnailObj first_frame;
			public ThumbnailObj thumbnail;
			public ThumbnailObj image_large;
			public ThumbnailObj source;
			public ThumbnailObj low_res_proxy_mp4;
			public ThumbnailObj large;

			/**
			 * src and format are read independently; either one is null when its key is missing.
			 */
			public static class ThumbnailObj {
				public String src;
				public FormatObj format;

				/**
				 * Sizes, dimensions and rates are Strings. Gson's String adapter accepts a JSON
				 * number as well as a string and stores the number's text, so 1920 becomes "1920".
				 */
				public static class FormatObj {
					public String fps;
					public String part_size;
					public String file_extension;
					public String profile;
					public String height;
					public String transcode_source;
					public String id;
					public String gumi;
					public boolean multipart_upload_complete;
					public String bitrate;
					public String width;
					public boolean available;
					public String file_size;
					public boolean force_transcoding;
					public String filename;
					public String medium_format;
					public String medium_id;
				}
			}
		}

		/**
		 * Only the id and title of each collection entry are kept; any other keys in those entries
		 * are dropped.
		 */
		public static class CollectionsObj {
			public String id;
			public String title;
		}
	}

	/**
	 * Paging block used by GetMediaResponse and GetSearchMediaResponse. previous_page and
	 * next_page are Strings and stay null when the JSON lacks them.
	 */
	static class PagesObj {
		public int total;
		public int current;
		public int per_page;
		public String previous_page;
		public String next_page;
	}

	/**
	 * Element type of the array that getPartsByUploadsUpload_id reads. file_size is an int, so it
	 * holds values up to 2147483647; a larger JSON number makes Gson fail the whole parse instead
	 * of wrapping.
	 */
	static class GetPartsByUploadsUpload_idResponse {
		public int id;
		public int part_number;
		public String upload_id;
		public int file_size;
	}

	/**
	 * Has the same fields as CreateUploadsResponse but is a separate class, so one cannot be
	 * assigned to the other.
	 */
	static class UpdateUploadsByIdResponse {
		public String fps;
		public String part_size;
		public String file_extension;
		public String profile;
		public String height;
		public String transcode_source;
		public String id;
		public String gumi;
		public boolean multipart_upload_complete;
		public String bitrate;
		public String width;
		public String file_size;
		public boolean force_transcoding;
		public String filename;
		public String medium_format;
		public String medium_id;
	}

	/**
	 * Unlike the list element GetUploadsResponse, this single-upload response also carries parts,
	 * read into its own nested PartsObj with the same fields as
	 * GetPartsByUploadsUpload_idResponse.
	 */
	static class GetUploadsByIdResponse {
		public String fps;
		public String part_size;
		public String file_extension;
		public String profile;
		public String height;
		public PartsObj parts[];
		public String transcode_source;
		public String id;
		public String gumi;
		public boolean multipart_upload_complete;
		public String bitrate;
		public String width;
		public boolean available;
		public String file_size;
		public boolean force_transcoding;
		public String filename;
		public String medium_format;
		public String medium_id;

		public static class PartsObj {
			public int id;
			public int part_number;
			public String upload_id;
			public int file_size;
		}
	}

	/**
	 * Element of the JSON array that getUploads reads. It has no part_size or file_size field, so
	 * those keys are dropped from each entry.
	 */
	static class GetUploadsResponse {
		public String fps;
		public String file_extension;
		public String profile;
		public String height;
		public String transcode_source;
		public String id;
		public String gumi;
		public boolean multipart_upload_complete;
		public String bitrate;
		public String width;
		public boolean available;
		public boolean force_transcoding;
		public String filename;
		public String medium_format;
		public String medium_id;
	}

	static class CreateUploadsResponse {
		public String fps;
		public String part_size;
		public String file_extension;
		public String profile;
		public String height;
		public String transcode_source;
		public String id;
		public String gumi;
		public boolean multipart_upload_complete;
		public String bitrate;
		public String width;
		public String file_size;
		public boolean force_transcoding;
		public String filename;
		public String medium_format;
		public String medium_id;
	}

	/**
	 * Inside this class the nested PagesObj shadows the interface-level PagesObj. The pages field
	 * therefore reads only total, current and per_page and discards any previous_page or next_page
	 * keys.
	 */
	static class GetSubmittedMediaResponse {
		public PagesObj pages;
		public MediaObj media[];

		public static class PagesObj {
			public int total;
			public int current;
			public int per_page;
		}
	}

	/**
	 * Same layout as GetMediaResponse as a separate type; its pages field uses the interface-level
	 * PagesObj, which includes the page links.
	 */
	static class GetSearchMediaResponse {
		public PagesObj pages;
		public MediaObj media[];
	}

	/**
	 * In this and the other moment responses, id is a long, so values beyond the int range read
	 * correctly, while time is an int.
	 */
	static class UpdateMomentsByMoment_idByMediaMedium_idResponse {
		public String medium_id;
		public int time;
		public long id;
	}

	static class DeleteMomentsByMoment_idByMediaMedium_idResponse {
		public String message;
	}

	static class GetMomentsByMediaMedium_idResponse {
		public String medium_id;
		public int time;
		public long id;
	}

	static class CreateMomentsByMediaMedium_idResponse {
		public String medium_id;
		public int time;
		public long id;
	}

	/**
	 * Holds two arrays, parts with a size and part_number for each entry and part_sizes with bare
	 * sizes. The class itself does not link an index in part_sizes to any part_number.
	 */
	static class GetUploadStatusByDirect_uploadsIdByMediaMedium_idResponse {
		public Parts parts[];
		public int part_sizes[];

		public static class Parts {
			public int size;
			public int part_number;
		}
	}

	/**
	 * Adds url to the usual upload fields; available is read as a boolean and stays false when the
	 * key is absent.
	 */
	static class UpdateCompleteByDirect_uploadsIdByMediaMedium_idResponse {
		public String fps;
		public String part_size;
		public String file_extension;
		public String profile;
		public String height;
		public String transcode_source;
		public String id;
		public String gumi;
		public String url;
		public boolean multipart_upload_complete;
		public String bitrate;
		public String width;
		public boolean available;
		public String file_size;
		public boolean force_transcoding;
		public String filename;
		public String medium_format;
		public String medium_id;
	}

	/**
	 * authorizations carries one entry for each part. Each entry gives the method, url and signing
	 * values to use for that part.
	 */
	static class GetDirect_uploadsByIdByMediaMedium_idResponse {
		public String fps;
		public String part_size;
		public String file_extension;
		public String profile;
		public String height;
		public String transcode_source;
		public String id;
		public String gumi;
		public String url;
		public boolean multipart_upload_complete;
		public String bitrate;
		public String width;
		public boolean available;
		public String file_size;
		public AuthorizationsObj authorizations[];
		public boolean force_transcoding;
		public String filename;
		public String medium_format;
		public String medium_id;

		/**
		 * Each entry is tied to a part through the int part field. Authorization keeps its capital
		 * A so that it matches a JSON key of that exact spelling.
		 */
		public static class AuthorizationsObj {
			public String method;
			/**
			 * The JSON key contains hyphens, which a Java field name cannot contain. Without this
			 * annotation Gson would look for x_amz_date and leave the field null.
			 */
			@SerializedName("x-amz-date")
			public String x_amz_date;
			public String url;
			public int part;
			public String Authorization;
		}
	}

	/**
	 * Returned by createDirect_uploadsByMediaMedium_id. It has the same layout as
	 * GetDirect_uploadsByIdByMediaMedium_idResponse minus url and available, and it declares its
	 * own duplicate AuthorizationsObj.
	 */
	static class CreateDirect_uploadsByMediaMedium_idResponse {
		public String fps;
		public String part_size;
		public String file_extension;
		public String profile;
		public String height;
		public String transcode_source;
		public String id;
		public String gumi;
		public boolean multipart_upload_complete;
		public String bitrate;
		public String width;
		public String file_size;
		public AuthorizationsObj authorizations[];
		public boolean force_transcoding;
		public String filename;
		public String medium_format;
		public String medium_id;

		public static class AuthorizationsObj {
			public String method;
			/**
			 * As in the class above, this maps the hyphenated JSON key onto a legal field name.
			 */
			@SerializedName("x-amz-date")
			public String x_amz_date;
			public String url;
			public int part;
			public String Authorization;
		}
	}

	/**
	 * Describes each named rendition format. Every member is its own nested class, so the repeated
	 * AudioObj classes are separate types that cannot stand in for one another.
	 */
	static class GetMedium_formatsMediaResponse {
		public Low_res_proxy_mp4Obj low_res_proxy_mp4;
		public Image_largeObj image_large;
		public Proxy_mp4Obj proxy_mp4;
		public High_res_proxy_mp4Obj high_res_proxy_mp4;
		public First_frameObj first_frame;
		public Low_res_proxyObj low_res_proxy;
		public ThumbnailObj thumbnail;
		public ProxyObj proxy;
		public SourceObj source;

		public static class Low_res_proxy_mp4Obj {
			public AudioObj audio;
			/**
			 * An int frame_rate accepts whole numbers only. A value such as 29.97 makes Gson
			 * throw, whereas the double frame_rate in Proxy_mp4Obj reads it as is.
			 */
			public int frame_rate;
			public String max_frames_between_keyframes;
			public String preset_id;
			public String format;
			public String bitrate;
			public String height;
			public String codec;
			public String description;
			public String sizing_policy;
			public String width;

			public static class AudioObj {
				public String bit_rate;
				public String channels;
				public String codec;
				public String sample_rate;
			}
		}

		public static class Image_largeObj {
			public String height;
			public String format;
			public String description;
			public String sizing_policy;
			public String width;
		}

		public static class Proxy_mp4Obj {
			public AudioObj audio;
			public double frame_rate;
			public String max_frames_between_keyframes;
			public String preset_id;
			public String format;
			public String bitrate;
			public String height;
			public String codec;
			public String description;
			public String sizing_policy;
			public String width;

			public static class AudioObj {
				public String bit_rate;
				public String channels;
				public String codec;
				public String sample_rate;
			}
		}

		public static class High_res_proxy_mp4Obj {
			public AudioObj audio;
			public double frame_rate;
			public String max_frames_between_keyframes;
			/**
			 * codec_options appears both here and in AudioObj. The two Codec_optionsObj classes
			 * are distinct types, each holding only profile.
			 */
			public Codec_optionsObj codec_options;
			public String preset_id;
			public String format;
			public String bitrate;
			public String height;
			public String codec;
			public String description;
			public String sizing_policy;
			public String width;

			public static class AudioObj {
				public String bit_rate;
				public String channels;
				public Codec_optionsObj codec_options;
				public String codec;
				public String sample_rate;

				/**
				 * Within AudioObj this class shadows the outer Codec_optionsObj, so
				 * AudioObj.codec_options resolves to this one.
				 */
				public static class Codec_optionsObj {
					public String profile;
				}
			}

			public static class Codec_optionsObj {
				public String profile;
			}
		}

		public static class First_frameObj {
			public String height;
			public String format;
			public String description;
			public String sizing_policy;
			public String width;
		}

		public static class Low_res_proxyObj {
			public AudioObj audio;
			public int frame_rate;
			public String max_frames_between_keyframes;
			public String preset_id;
			public String format;
			public String bitrate;
			public String height;
			public String codec;
			public String description;
			public String sizing_policy;
			public String width;

			public static class AudioObj {
				public String bit_rate;
				public String channels;
				public String codec;
				public String sample_rate;
			}
		}

		public static class ThumbnailObj {
			public String height;
			public String format;
			public String description;
			public String sizing_policy;
			public String width;
		}

		public static class ProxyObj {
			public AudioObj audio;
			public double frame_rate;
			public String max_frames_between_keyframes;
			public String preset_id;
			public String format;
			public String bitrate;
			public String height;
			public String codec;
			public String description;
			public String sizing_policy;
			public String width;

			public static class AudioObj {
				public String bit_rate;
				public String channels;
				public String codec;
				public String sample_rate;
			}
		}

		/**
		 * For the source format only a description is read.
		 */
		public static class SourceObj {
			public String description;
		}
	}

	/**
	 * Medium shape that includes capture_date. Its urls block keeps only thumbnail, so other
	 * renditions in the JSON are dropped when reading into this type.
	 */
	static class UpdateMediaByIdResponse {
		public String capture_date;
		public String updated_at;
		public String created_at;
		public String content_title;
		public String location;
		public String content_source;
		public boolean highlighted;
		public String id;
		public String products;
		public String tags;
		public int moments_count;
		public String content_type;
		public String deleted_at;
		public String content_description;
		public String gopro_user_id;
		public String file_extension;
		public UrlsObj urls;
		public String type;
		public boolean is_public;
		public String file_location_url;
		public String youtube_id;
		public String filename;
		public String verticals;
		public String processing_error;

		public static class UrlsObj {
			public ThumbnailObj thumbnail;

			public static class ThumbnailObj {
				public String src;
				public FormatObj format;

				public static class FormatObj {
					public String fps;
					public String part_size;
					public String file_extension;
					public String profile;
					public String height;
					public String transcode_source;
					public String id;
					public String gumi;
					public boolean multipart_upload_complete;
					public String bitrate;
					public String width;
					public boolean available;
					public String file_size;
					public boolean force_transcoding;
					public String filename;
					public String medium_format;
					public String medium_id;
				}
			}
		}
	}

	/**
	 * A field-for-field copy of UpdateMediaByIdResponse, declared as a separate type.
	 */
	static class GetMediaByIdResponse {
		public String capture_date;
		public String updated_at;
		public String created_at;
		public String content_title;
		public String location;
		public String content_source;
		public boolean highlighted;
		public String id;
		public String products;
		public String tags;
		public int moments_count;
		public String content_type;
		public String deleted_at;
		public String content_description;
		public String gopro_user_id;
		public String file_extension;
		public UrlsObj urls;
		public String type;
		public boolean is_public;
		public String file_location_url;
		public String youtube_id;
		public String filename;
		public String verticals;
		public String processing_error;

		public static class UrlsObj {
			public ThumbnailObj thumbnail;

			public static class ThumbnailObj {
				public String src;
				public FormatObj format;

				public static class FormatObj {
					public String fps;
					public String part_size;
					public String file_extension;
					public String profile;
					public String height;
					public String transcode_source;
					public String id;
					public String gumi;
					public boolean multipart_upload_complete;
					public String bitrate;
					public String width;
					public boolean available;
					public String file_size;
					public boolean force_transcoding;
					public String filename;
					public String medium_format;
					public String medium_id;
				}
			}
		}
	}

	/**
	 * Reply to removing media from a collection. Only message is read, and it is null if the key
	 * is absent.
	 */
	static class CreateRemove_mediaByCollectionsCollection_idMediaResponse {
		public String message;
	}

	static class CreateAdd_mediaByCollectionsCollection_idMediaResponse {
		public String message;
	}

	/**
	 * A collection together with its media. The array reuses MediaObj and is null when the JSON
	 * has no media key.
	 */
	static class GetCollectionsByCollection_idMediaResponse {
		public String id;
		public String gopro_user_id;
		public String title;
		public MediaObj media[];
	}

	static class UpdateCollectionsByCollection_idMediaResponse {
		public String id;
		public String gopro_user_id;
		public String title;
		public MediaObj media[];
	}

	static class DeleteCollectionsByCollection_idMediaResponse {
		public String message;
	}

	/**
	 * Element of the array that getCollectionsMedia reads. It holds only id, gopro_user_id and
	 * title, with no media list.
	 */
	static class GetCollectionsMediaResponse {
		public String id;
		public String gopro_user_id;
		public String title;
	}

	static class CreateCollectionsMediaResponse {
		public String id;
		public String gopro_user_id;
		public String title;
	}

	static class DeleteMediaResponse {
		public String message;
	}

	/**
	 * Medium shape with no urls or collections, so those keys are skipped when reading the create
	 * reply.
	 */
	static class CreateMediaResponse {
		public String capture_date;
		public String updated_at;
		public String created_at;
		public String content_title;
		public String location;
		public String content_source;
		public boolean highlighted;
		public String id;
		public String products;
		public String tags;
		public int moments_count;
		public String content_type;
		public String deleted_at;
		public String content_description;
		public String gopro_user_id;
		public String file_extension;
		public String type;
		public boolean is_public;
		public String file_location_url;
		public String youtube_id;
		public String filename;
		public String verticals;
		public String processing_error;
	}

	/**
	 * Uses the interface-level PagesObj, which includes previous_page and next_page, alongside the
	 * media array.
	 */
	static class GetMediaResponse {
		public PagesObj pages;
		public MediaObj media[];
	}

	/**
	 * multipart_upload_complete is a String here, so Gson writes it as a quoted JSON string such
	 * as "true", not as a bare boolean. id travels in the body, and the path argument of
	 * updateUploadsById does not fill it.
	 */
	static class UpdateUploadsByIdRequest {
		public String multipart_upload_complete;
		public String id;
	}

	/**
	 * force_transcoding is a primitive boolean, so it is always serialized, as false when unset.
	 * The String fields can be left null.
	 */
	static class CreateUploadsRequest {
		public String fps;
		public String part_size;
		public String file_extension;
		public String profile;
		public String height;
		public String transcode_source;
		public String gumi;
		public String medium_format;
		public String bitrate;
		public String width;
		public String file_size;
		public boolean force_transcoding;
		public String medium_id;
	}

	/**
	 * id is an int, so the body carries moment ids only up to 2147483647. The moment_id in the URL
	 * is a separate String argument of the update method.
	 */
	static class UpdateMomentsByMoment_idByMediaMedium_idRequest {
		public String medium_id;
		public int time;
		public int id;
	}

	/**
	 * Body sent with the DELETE request declared below. Both fields are set by the caller and are
	 * not copied from the path arguments.
	 */
	static class DeleteMomentsByMoment_idByMediaMedium_idRequest {
		public String medium_id;
		public int id;
	}

	/**
	 * Only medium_id and time are sent; the moment's id comes back in the response.
	 */
	static class CreateMomentsByMediaMedium_idRequest {
		public String medium_id;
		public int time;
	}

	/**
	 * Both ids sit in the body next to the path values of the complete call. Gson sends whatever
	 * the caller sets, and nothing copies the path values into the body.
	 */
	static class UpdateCompleteByDirect_uploadsIdByMediaMedium_idRequest {
		public String medium_id;
		public String id;
	}

	/**
	 * Unlike CreateUploadsRequest, it sends filename and no file_extension. force_transcoding
	 * always goes out as a boolean.
	 */
	static class CreateDirect_uploadsByMediaMedium_idRequest {
		public String fps;
		public String part_size;
		public String profile;
		public String height;
		public String transcode_source;
		public String gumi;
		public String medium_format;
		public String bitrate;
		public String width;
		public String file_size;
		public String filename;
		public boolean force_transcoding;
		public String medium_id;
	}

	/**
	 * Wraps the medium fields in a nested medium object. submitted, highlighted and is_public are
	 * primitives, so serializing this type always sends them, as false unless set.
	 */
	static class UpdateMediaByIdRequest {
		public String id;
		public MediumObj medium;

		public static class MediumObj {
			public String capture_date;
			public String content_description;
			public boolean highlighted;
			public String location;
			public String location_name;
			public String external_url;
			public String tags;
			public String content_type;
			public String deleted_at;
			public boolean is_public;
			public String content_source;
			public String file_location_url;
			public String parent_id;
			public String products;
			public String source_duration;
			public boolean submitted;
			public String content_title;
			public String camera_metadata;
			public String filename;
			public String verticals;
			public String type;
			public String publish_state;
		}
	}

	/**
	 * media_ids is serialized as a JSON array of strings, and an empty array goes out as []. id
	 * sits beside it at the top level.
	 */
	static class CreateRemove_mediaByCollectionsCollection_idMediaRequest {
		public String id;
		public String media_ids[];
	}

	static class CreateAdd_mediaByCollectionsCollection_idMediaRequest {
		public String id;
		public String media_ids[];
	}

	/**
	 * The new title is nested inside a collection object, and id sits next to it at the top level
	 * of the body.
	 */
	static class UpdateCollectionsByCollection_idMediaRequest {
		public CollectionObj collection;
		public String id;

		public static class CollectionObj {
			public String title;
		}
	}

	static class DeleteCollectionsByCollection_idMediaRequest {
		public String id;
	}

	/**
	 * The title is wrapped, so the body takes the form {"collection":{"title":...}}.
	 */
	static class CreateCollectionsMediaRequest {
		public CollectionObj collection;

		public static class CollectionObj {
			public String title;
		}
	}

	/**
	 * permanent is a primitive, so every delete built from this type sends it, as false unless
	 * set.
	 */
	static class DeleteMediaRequest {
		public String id;
		public boolean permanent;
	}

	/**
	 * All medium fields are nested under one medium key instead of sitting at the top level.
	 */
	static class CreateMediaRequest {
		public MediumObj medium;

		public static class MediumObj {
			public String capture_date;
			public String content_description;
			public boolean highlighted;
			public String location;
			public String external_url;
			public String tags;
			public String content_type;
			public boolean is_public;
			public String content_source;
			public String file_location_url;
			public String parent_id;
			public String products;
			public String source_duration;
			public boolean submitted;
			public String content_title;
			public String camera_metadata;
			public String filename;
			public String verticals;
			public String type;
		}
	}

	/**
	 * Each instance fixes its auth token at construction: the adapter is built once and the proxy
	 * is kept in a final field. A different token therefore needs a new RestClient.
	 */
	static class RestClient {
		private final MediaService mService;

		public RestClient(String authToken) {
			// The endpoint and token go to the factory, which decides how the token is attached to
			// requests.
			RestAdapter adapter = RestAdapterFactory.create(TokenConstants.getBaseEndpoint(), authToken);
			// create returns a dynamic proxy that turns each call to an annotated method below
			// into an HTTP request.
			mService = adapter.create(MediaService.class);
		}

		public MediaService getService() {
			return mService;
		}
	}

	/**
	 * Synchronous form. It blocks the calling thread until the response body is parsed into the
	 * return type, and failures are thrown from the call itself.
	 */
	@POST("/v1/uploads")
	CreateUploadsResponse createUploads(@Body CreateUploadsRequest body) throws UnauthorizedException;

	/**
	 * The trailing Callback makes this method asynchronous. Retrofit requires the void return and
	 * reports success or failure to the callback instead of throwing.
	 */
	@POST("/v1/uploads")
	void createUploads(@Body CreateUploadsRequest body, Callback<CreateUploadsResponse> callback)
			throws UnauthorizedException;

	/**
	 * collection_id fills the placeholder in the URL, while the body's own id and media_ids are
	 * sent exactly as the caller set them.
	 */
	@POST("/v1/media/collections/{collection_id}/add_media")
	CreateAdd_mediaByCollectionsCollection_idMediaResponse createAdd_mediaByCollectionsCollection_idMedia(@Path("collection_id") String collection_id,
			@Body CreateAdd_mediaByCollectionsCollection_idMediaRequest body) throws UnauthorizedException;

	@POST("/v1/media/collections/{collection_id}/add_media")
	void createAdd_mediaByCollectionsCollection_idMedia(@Path("collection_id") String collection_id,
			@Body CreateAdd_mediaByCollectionsCollection_idMediaRequest body,
			Callback<CreateAdd_mediaByCollectionsCollection_idMediaResponse> callback)
			throws UnauthorizedException;

	/**
	 * Same path pattern as add_media. Only the final segment differs, and the body has the same
	 * two fields.
	 */
	@POST("/v1/media/collections/{collection_id}/remove_media")
	CreateRemove_mediaByCollectionsCollection_idMediaResponse createRemove_mediaByCollectionsCollection_idMedia(@Path("collection_id") String collection_id,
			@Body CreateRemove_mediaByCollectionsCollection_idMediaRequest body) throws UnauthorizedException;

	@POST("/v1/media/collections/{collection_id}/remove_media")
	void createRemove_mediaByCollectionsCollection_idMedia(@Path("collection_id") String collection_id,
			@Body CreateRemove_mediaByCollectionsCollection_idMediaRequest body,
			Callback<CreateRemove_mediaByCollectionsCollection_idMediaResponse> callback)
			throws UnauthorizedException;

	@POST("/v1/media/collections")
	CreateCollectionsMediaResponse createCollectionsMedia(@Body CreateCollectionsMediaRequest body) throws UnauthorizedException;

	@POST("/v1/media/collections")
	void createCollectionsMedia(@Body CreateCollectionsMediaRequest body, Callback<CreateCollectionsMediaResponse> callback)
			throws UnauthorizedException;

	/**
	 * Sends a CreateMediaRequest and reads the reply as CreateMediaResponse, which has no urls
	 * block.
	 */
	@POST("/v1/media")
	CreateMediaResponse createMedia(@Body CreateMediaRequest body) throws UnauthorizedException;

	@POST("/v1/media")
	void createMedia(@Body CreateMediaRequest body, Callback<CreateMediaResponse> callback) throws UnauthorizedException;

	/**
	 * Posts a moment for the medium named in the path. The body also carries a medium_id, which
	 * the caller fills separately.
	 */
	@POST("/v1/media/{medium_id}/moments")
	CreateMomentsByMediaMedium_idResponse createMomentsByMediaMedium_id(@Path("medium_id") String medium_id,
			@Body CreateMomentsByMediaMedium_idRequest body) throws UnauthorizedException;

	@POST("/v1/media/{medium_id}/moments")
	void createMomentsByMediaMedium_id(@Path("medium_id") String medium_id, @Body CreateMomentsByMediaMedium_idRequest body,
			Callback<CreateMomentsByMediaMedium_idResponse> callback)
			throws UnauthorizedException;

	/**
	 * The path ends in a slash, and Retrofit sends it as written, so removing the slash changes
	 * the URL that is requested.
	 */
	@POST("/v1/media/{medium_id}/direct_uploads/")
	CreateDirect_uploadsByMediaMedium_idResponse createDirect_uploadsByMediaMedium_id(@Path("medium_id") String medium_id,
			@Body CreateDirect_uploadsByMediaMedium_idRequest body) throws UnauthorizedException;

	@POST("/v1/media/{medium_id}/direct_uploads/")
	void createDirect_uploadsByMediaMedium_id(@Path("medium_id") String medium_id,
			@Body CreateDirect_uploadsByMediaMedium_idRequest body,
			Callback<CreateDirect_uploadsByMediaMedium_idResponse> callback)
			throws UnauthorizedException;

	/**
	 * id fills {id}; it is sent again in the body only if the caller sets the body's id.
	 */
	@PUT("/v1/uploads/{id}")
	UpdateUploadsByIdResponse updateUploadsById(@Path("id") String id, @Body UpdateUploadsByIdRequest body) throws UnauthorizedException;

	@PUT("/v1/uploads/{id}")
	void updateUploadsById(@Path("id") String id, @Body UpdateUploadsByIdRequest body,
			Callback<UpdateUploadsByIdResponse> callback) throws UnauthorizedException;

	@PUT("/v1/media/collections/{collection_id}")
	UpdateCollectionsByCollection_idMediaResponse updateCollectionsByCollection_idMedia(@Path("collection_id") String collection_id,
			@Body UpdateCollectionsByCollection_idMediaRequest body) throws UnauthorizedException;

	@PUT("/v1/media/collections/{collection_id}")
	void updateCollectionsByCollection_idMedia(@Path("collection_id") String collection_id,
			@Body UpdateCollectionsByCollection_idMediaRequest body,
			Callback<UpdateCollectionsByCollection_idMediaResponse> callback)
			throws UnauthorizedException;

	@PUT("/v1/media/{medium_id}/moments/{moment_id}")
	UpdateMomentsByMoment_idByMediaMedium_idResponse updateMomentsByMoment_idByMediaMedium_id(@Path("medium_id") String medium_id,
			@Path("moment_id") String moment_id,
			@Body UpdateMomentsByMoment_idByMediaMedium_idRequest body) throws UnauthorizedException;

	@PUT("/v1/media/{medium_id}/moments/{moment_id}")
	void updateMomentsByMoment_idByMediaMedium_id(@Path("medium_id") String medium_id, @Path("moment_id") String moment_id,
			@Body UpdateMomentsByMoment_idByMediaMedium_idRequest body,
			Callback<UpdateMomentsByMoment_idByMediaMedium_idResponse> callback)
			throws UnauthorizedException;

	/**
	 * Two ids fill the path, and a body carrying the same two ids is sent with the PUT.
	 */
	@PUT("/v1/media/{medium_id}/direct_uploads/{id}/complete")
	UpdateCompleteByDirect_uploadsIdByMediaMedium_idResponse updateCompleteByDirect_uploadsIdByMediaMedium_id(@Path("medium_id") String medium_id,
			@Path("id") String id, @Body UpdateCompleteByDirect_uploadsIdByMediaMedium_idRequest body) throws UnauthorizedException;

	@PUT("/v1/media/{medium_id}/direct_uploads/{id}/complete")
	void updateCompleteByDirect_uploadsIdByMediaMedium_id(@Path("medium_id") String medium_id, @Path("id") String id,
			@Body UpdateCompleteByDirect_uploadsIdByMediaMedium_idRequest body,
			Callback<UpdateCompleteByDirect_uploadsIdByMediaMedium_idResponse> callback)
			throws UnauthorizedException;

    /**
     * The body is a raw map, so only entries the caller adds become JSON members and unset fields
     * are left out, unlike the typed UpdateMediaByIdRequest. Gson writes each value by its runtime
     * type, and the reply is read as MediaObj.
     */
    @PUT("/v1/media/{id}")
    MediaObj updateMediaById(@Path("id") String id, @Body Map<String, Object> body) throws UnauthorizedException;

	@PUT("/v1/media/{id}")
	void updateMediaById(@Path("id") String id, @Body Map<String, Object> body,
			Callback<MediaObj> callback) throws UnauthorizedException;

	/**
	 * QueryMap entries become query parameters. Retrofit skips entries whose value is null, and an
	 * empty map adds no query string.
	 */
	@GET("/v1/uploads")
	List<GetUploadsResponse> getUploads(@QueryMap Map<String, String> options) throws UnauthorizedException;

	@GET("/v1/uploads")
	void getUploads(@QueryMap Map<String, String> options, Callback<List<GetUploadsResponse>> callback)
			throws UnauthorizedException;

	/**
	 * Combines a path id with optional query parameters from the map.
	 */
	@GET("/v1/uploads/{id}")
	GetUploadsByIdResponse getUploadsById(@Path("id") String id, @QueryMap Map<String, String> options) throws UnauthorizedException;

	@GET("/v1/uploads/{id}")
	void getUploadsById(@Path("id") String id, @QueryMap Map<String, String> options,
			Callback<GetUploadsByIdResponse> callback) throws UnauthorizedException;

	/**
	 * Takes no arguments. The response is a JSON array, read into a List of
	 * GetCollectionsMediaResponse.
	 */
	@GET("/v1/media/collections")
	List<GetCollectionsMediaResponse> getCollectionsMedia() throws UnauthorizedException;

	@GET("/v1/media/collections")
	void getCollectionsMedia(Callback<List<GetCollectionsMediaResponse>> callback) throws UnauthorizedException;

	@GET("/v1/media/collections/{collection_id}")
	GetCollectionsByCollection_idMediaResponse getCollectionsByCollection_idMedia(@Path("collection_id") String collection_id,
			@QueryMap Map<String, String> options) throws UnauthorizedException;

	@GET("/v1/media/collections/{collection_id}")
	void getCollectionsByCollection_idMedia(@Path("collection_id") String collection_id,
			@QueryMap Map<String, String> options,
			Callback<GetCollectionsByCollection_idMediaResponse> callback)
			throws UnauthorizedException;

	/**
	 * This DELETE carries no body, so the standard annotation is enough here.
	 */
	@DELETE("/v1/media/collections/{collection_id}")
	DeleteCollectionsByCollection_idMediaResponse deleteCollectionsByCollection_idMedia(@Path("collection_id") String collection_id) throws UnauthorizedException;

	@DELETE("/v1/media/collections/{collection_id}")
	void deleteCollectionsByCollection_idMedia(@Path("collection_id") String collection_id,
			Callback<DeleteCollectionsByCollection_idMediaResponse> callback)
			throws UnauthorizedException;

	/**
	 * Paging options go in the query map, and the reply includes both the pages block and the
	 * media array.
	 */
	@GET("/v1/media")
	GetMediaResponse getMedia(@QueryMap Map<String, String> options) throws UnauthorizedException;

	@GET("/v1/media")
	void getMedia(@QueryMap Map<String, String> options, Callback<GetMediaResponse> callback) throws UnauthorizedException;

    /**
     * Returns MediaObj directly, the same type used for list entries.
     */
    @GET("/v1/media/{id}")
    MediaObj getMediaById(@Path("id") String id) throws UnauthorizedException;

	@GET("/v1/media/{id}")
	void getMediaById(@Path("id") String id, Callback<MediaObj> callback) throws UnauthorizedException;

	/**
	 * The trailing slash is part of the requested path, as with direct_uploads above.
	 */
	@GET("/v1/media/medium_formats/")
	GetMedium_formatsMediaResponse getMedium_formatsMedia(@QueryMap Map<String, String> options) throws UnauthorizedException;

	@GET("/v1/media/medium_formats/")
	void getMedium_formatsMedia(@QueryMap Map<String, String> options, Callback<GetMedium_formatsMediaResponse> callback)
			throws UnauthorizedException;

	@GET("/v1/media/search")
	GetSearchMediaResponse getSearchMedia(@QueryMap Map<String, String> options) throws UnauthorizedException;

	@GET("/v1/media/search")
	void getSearchMedia(@QueryMap Map<String, String> options,
			Callback<GetSearchMediaResponse> callback) throws UnauthorizedException;

	/**
	 * Read into GetSubmittedMediaResponse, whose narrower PagesObj drops any page links.
	 */
	@GET("/v1/media/submitted/")
	GetSubmittedMediaResponse getSubmittedMedia(@QueryMap Map<String, String> options) throws UnauthorizedException;

	@GET("/v1/media/submitted/")
	void getSubmittedMedia(@QueryMap Map<String, String> options, Callback<GetSubmittedMediaResponse> callback)
			throws UnauthorizedException;

	@CustomRetrofitAnnotations.DELETE_WITH_BODY("/v1/media/{medium_id}/moments/{moment_id}")
	DeleteMomentsByMoment_idByMediaMedium_idResponse deleteMomentsByMoment_idByMediaMedium_id(@Path("medium_id") String medium_id,
			@Path("moment_id") String moment_id,
			@Body DeleteMomentsByMoment_idByMediaMedium_idRequest body) throws UnauthorizedException;

	@CustomRetrofitAnnotations.DELETE_WITH_BODY("/v1/media/{medium_id}/moments/{moment_id}")
	void deleteMomentsByMoment_idByMediaMedium_id(@Path("medium_id") String medium_id, @Path("moment_id") String moment_id,
			@Body DeleteMomentsByMoment_idByMediaMedium_idRequest body,
			Callback<DeleteMomentsByMoment_idByMediaMedium_idResponse> callback)
			throws UnauthorizedException;

	/**
	 * The reply is a JSON array, so each moment becomes one element of the returned List.
	 */
	@GET("/v1/media/{medium_id}/moments")
	List<GetMomentsByMediaMedium_idResponse> getMomentsByMediaMedium_id(@Path("medium_id") String medium_id) throws UnauthorizedException;

	@GET("/v1/media/{medium_id}/moments")
	void getMomentsByMediaMedium_id(@Path("medium_id") String medium_id,
			Callback<List<GetMomentsByMediaMedium_idResponse>> callback) throws UnauthorizedException;

	/**
	 * Blocking call. Its name begins with a capital G, so callers must use that spelling.
	 */
	@GET("/v1/media/{medium_id}/direct_uploads/{id}/status")
	GetUploadStatusByDirect_uploadsIdByMediaMedium_idResponse GetUploadStatusByDirect_uploadsIdByMediaMedium_id(@Path("medium_id") String medium_id, @Path("id") String id)
			throws UnauthorizedException;

	/**
	 * The reply includes url, available and the per-part authorizations.
	 */
	@GET("/v1/media/{medium_id}/direct_uploads/{id}")
	GetDirect_uploadsByIdByMediaMedium_idResponse getDirect_uploadsByIdByMediaMedium_id(@Path("medium_id") String medium_id, @Path("id") String id)
			throws UnauthorizedException;

	@GET("/v1/media/{medium_id}/direct_uploads/{id}")
	void getDirect_uploadsByIdByMediaMedium_id(@Path("medium_id") String medium_id, @Path("id") String id,
			Callback<GetDirect_uploadsByIdByMediaMedium_idResponse> callback)
			throws UnauthorizedException;

	/**
	 * Lists parts as separate records, each repeating its upload_id.
	 */
	@GET("/v1/uploads/{upload_id}/parts")
	List<GetPartsByUploadsUpload_idResponse> getPartsByUploadsUpload_id(@Path("upload_id") String upload_id) throws UnauthorizedException;

	@GET("/v1/uploads/{upload_id}/parts")
	void getPartsByUploadsUpload_id(@Path("upload_id") String upload_id,
			Callback<List<GetPartsByUploadsUpload_idResponse>> callback) throws UnauthorizedException;

	/**
	 * No id in the path: the body's id selects the medium, next to the permanent flag, and the
	 * request goes out as a DELETE with a body.
	 */
	@CustomRetrofitAnnotations.DELETE_WITH_BODY("/v1/media")
	DeleteMediaResponse deleteMedia(@Body DeleteMediaRequest body) throws UnauthorizedException;

	/**
	 * Asynchronous twin: the result or the failure reaches the callback instead of being returned
	 * or thrown.
	 */
	@CustomRetrofitAnnotations.DELETE_WITH_BODY("/v1/media")
	void deleteMedia(@Body DeleteMediaRequest body, Callback<DeleteMediaResponse> callback) throws UnauthorizedException;
}
