/*
 * Reads a camera media-list JSON response into a MediaResponse that holds the top-level "id"
 * string and a flat list of media objects. doParse walks the top-level object and, for each entry
 * of the "media" array, remembers its "d" directory and passes each "fs" array to parseThumbnails.
 * parseThumbnails refills the shared mBuilder from the base class for every file entry and
 * collects what build() returns. mBuilder is created in parse(), so doParse must be reached
 * through parse().
 */
package com.torterex.wsdk.domain.appRoll;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

class MediaListParser<TCameraMedia> extends MediaListParserBase<TCameraMedia> {

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected MediaResponse<TCameraMedia> doParse(InputStream inputStream, ICameraMediaFactory<TCameraMedia> factory) {
        // Stays empty when the response has no "id" key.
        String sdCardGuid = "";
        List<TCameraMedia> mediaFiles = new ArrayList<TCameraMedia>();

        JsonReader reader = null;

        try {
            reader = new JsonReader(new InputStreamReader(inputStream));
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();

                if (KEY_MEDIA.equals(name)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        reader.beginObject();
                        String directory = null;

                        while (reader.hasNext()) {
                            String fileName = reader.nextName();
                            if (KEY_DIRECTORY.equals(fileName)) {
                                directory = reader.nextString();
                            } else if (KEY_FILE_SYSTEM.equals(fileName)) {
                                // Only the directory read so far is passed, so a "d" key that
                                // follows "fs" in the same object does not apply to these files,
                                // which get a null directory.
                                List<TCameraMedia> files = parseThumbnails(reader, directory);
                                mediaFiles.addAll(files);
                            } else {
                                reader.skipValue();
                            }
                        }

                        reader.endObject();
                    }

                    reader.endArray();
                } else if (KEY_SDCARD_GUID.equals(name)) {
                    sdCardGuid = reader.nextString();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (IOException e) {
            // The exception is only printed, and the media collected before the failure are still
            // returned below.
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        return new MediaResponse<TCameraMedia>(sdCardGuid, mediaFiles);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private ArrayList<TCameraMedia> parseThumbnails(JsonReader reader, String directory) {
        ArrayList<TCameraMedia> files = new ArrayList<TCameraMedia>();
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();
                // reset() clears the directory, so setDirectory must follow it; the type is not
                // cleared and is carried over unless this entry sets "n" or "t".
                mBuilder.reset();
                mBuilder.setDirectory(directory);
                while (reader.hasNext()) {
                    String fileInnerName = reader.nextName();
                    if (KEY_FILE_NAME.equals(fileInnerName)) {
                        String filename = reader.nextString();
                        // The type comes from the extension: "GOPR0001.MP4" gives 2 and anything
                        // else gives 1. Because this branch always overwrites the type, a "t" key
                        // placed before "n" is lost.
                        mBuilder.setFilename(filename)
                                .setType(parseMediaTypeFromFilename(filename));
                    } else if (KEY_MEDIA_TYPE.equals(fileInnerName)) {
                        int mediaType = parseMediaTypeFromJsonValue(reader.nextString());
                        // Unknown "t" codes map to 0 and are ignored, which keeps the
                        // extension-based type.
                        if (mediaType != 0) {
                            mBuilder.setType(mediaType);
                        }
                    } else if (KEY_GROUP_ID.equals(fileInnerName)) {
                        mBuilder.setGroupId(reader.nextInt());
                    } else if (KEY_FIRST_GROUP_NUMBER.equals(fileInnerName)) {
                        mBuilder.setFirstGroupNumber(reader.nextInt());
                    } else if (KEY_LAST_GROUP_NUMBER.equals(fileInnerName)) {
                        mBuilder.setLastGroupNumber(reader.nextInt());
                    } else if (KEY_MISSING_GROUP_NUMBERS.equals(fileInnerName)) {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            mBuilder.addMissingGroupNumber(reader.nextInt());
                        }
                        reader.endArray();
                    } else if (KEY_FILE_SIZE.equals(fileInnerName)) {
                        mBuilder.setFileSize(reader.nextLong());
                    } else if (KEY_FILE_CREATED.equals(fileInnerName)) {
                        try {
                            mBuilder.setCreated(reader.nextLong());
                        } catch (NumberFormatException e) {
                            // the FILE_CREATED value may not be numeric; skip it
                            reader.nextString();
                        }
                    } else if (KEY_FILE_SIZE_VIDEO_LOW.equals(fileInnerName)) {
                        int lowResSize = reader.nextInt();
                        // A size of 0 records that no low-res file exists; buildThumbnail then
                        // keeps the SIZE_LOW_RES default, since it only uses sizes above 0.
                        mBuilder.setLrvExists(lowResSize > 0).setFileSizeLowRes(lowResSize);
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();

                // A single file yields one item, and a group yields one item per number in range
                // that is not missing. For example, g=5, b=1, l=3 and m=[2] give G0050001.JPG and
                // G0050003.JPG.
                files.addAll(mBuilder.build());
            }
            reader.endArray();
        } catch (IOException e) {
            // Files built before the failure are still returned, and the exception then reaches no
            // caller.
            e.printStackTrace();
        }

        return files;
    }
}
