/*
 * Static helpers for camera media. They parse the chapter number from a thumbnail's remote URI and
 * build file paths and gpMediaOp delete requests. They also send a blocking delete-chapter HTTP
 * request and map media type codes to overlay icons and titles.
 */
package com.torterex.smarty.domain.applogic.mediaLibrary;

import android.text.TextUtils;

import com.torterex.common.GPNumberUtil;
import com.torterex.common.GPStreamUtil;
import com.torterex.common.Log;
import com.torterex.smarty.R;
import com.torterex.smarty.domain.model.mediaLibrary.IThumbnailResource;
import com.torterex.smarty.domain.model.mediaLibrary.Thumbnail;
import com.torterex.wsdk.domain.camera.response.DeleteChapterResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class of common helper methods for media-related constants and logic.
 */
public class GoProMediaFacade {
    
    /**
     * toString returns the file extension, which getFilePath appends to a path.
     */
    public enum VideoFileType {
        HighRes("MP4"),
        LowRes("LRV"),
        Thumbnail("THM");
        
        private final String mExtension;
        
        private VideoFileType(String extension) {
            mExtension = extension;
        }
        
        @Override
        public String toString() {
            return mExtension;
        }
    }

    /**
     * Group 1 is the two-digit chapter and group 2 the four-digit file id, e.g. "GP021234" gives
     * chapter "02" and id "1234".
     */
    private static final String CHAPTER_REGEX = "GP(\\d{2})(\\d{4})";
    private static final Pattern CHAPTER_PATTERN = Pattern.compile(CHAPTER_REGEX);
   
    private static final String GP_MEDIA_OP = "/gp/gpMediaOp";

    /**
     * Returns -1 for null or unchaptered media and 0 when no pattern match is found; otherwise,
     * e.g. "GP021234.MP4" yields chapter 2.
     */
    public static int getChapterNumber(Thumbnail thumb) {
        int chapterNumber = 0;
        
        if (thumb == null || !thumb.isChaptered()) {
            return -1;
        }
        
        String remoteUri= thumb.getRemoteThumbnailUri().toString();

        Matcher m = CHAPTER_PATTERN.matcher(remoteUri);
        if (m.find()) { //find will parse until the first match
            String chapter = m.group(1); // GP{chapter}{id}
            // is chapter already digits 
            chapterNumber = GPNumberUtil.tryParseInt(chapter, 0);
        }

        return chapterNumber;
    }
    
    /**
     * Blocks on network I/O, with connect and read timeouts of 30 s each. It returns true only
     * when the HTTP code is 2xx and the parsed response status is 0. Any I/O or URL error returns
     * false.
     */
    public static boolean deleteChapter(String ipAddress, Thumbnail media, VideoFileType fileType) {
    	String deleteChapterServiceUrl = "http://" + ipAddress + ":8080";
        String url = deleteChapterServiceUrl + (GP_MEDIA_OP + "?p=del&f=" 
            + getFilePath(media, fileType));

        Log.d("delcv", url);
        
        //The camera doesn't seem to respond immediately unlike gpMediaGPS or dirCV
        //So long timeout
        int TIMEOUT = 30000;
        URL urlObject;
        HttpURLConnection urlConnection = null;
        
        try {
            urlObject = new URL(url);
            urlConnection = (HttpURLConnection)urlObject.openConnection();
            urlConnection.setReadTimeout(TIMEOUT);
            urlConnection.setConnectTimeout(TIMEOUT);
            
            //Parse the response. If there's a status code
            int responseCode = urlConnection.getResponseCode();
            // Integer division keeps the class of the status code: 204 gives 2 and passes, while
            // 404 gives 4 and returns false.
            if ((responseCode / 100) != 2) {
               return false;
            }
               
            InputStream response = urlConnection.getInputStream();
            String xml = GPStreamUtil.readString(response);
            final DeleteChapterResponse commandResponse = 
                    new DeleteChapterResponse().fill(xml);
            
            Log.d("delcv", "delete chapter response: " + commandResponse.getStatus()
            			+ ", valid: " + commandResponse.isValid());
            
            return commandResponse.getStatus() == 0;
        } catch (MalformedURLException e) {
            Log.w("gpMediaOp", "del", e);
            return false;
        } catch (IOException e) {
            Log.w("gpMediaOp", "del", e);
            return false;
        } finally {
            if (urlConnection != null) {
               urlConnection.disconnect();
               urlConnection = null;
            }
        }
    }

    /**
     * Replaces the extension of the delete path, e.g. "x/GP010001.MP4" with LowRes becomes
     * "x/GP010001.LRV". If there is no dot, or the dot is the first character, the extension is
     * appended without a dot.
     */
    public static String getFilePath(Thumbnail media, VideoFileType fileType) {
        String name = media.getDeletePath();
        int extIndex = name.lastIndexOf(".");
        if (extIndex > 0) {
            name = name.substring(0, extIndex + 1);
        }
        return name + fileType.toString();
    }

    /**
     * Uses the delete path unchanged, unlike getFilePath, which swaps in a file-type extension.
     */
    public static String getDeleteChapterUrlPath(Thumbnail media) {
        return GP_MEDIA_OP + "?p=del&f=" + media.getDeletePath();
    }

     /**
     * Builds the URL path to delete the specified chapters (in CV fashion)
     * @param chaptersToDelete chapters that will be deleted.
     */
    public static String getDeleteChaptersUrlPath(int directoryCode, int fileId, int totalChapters, List<Integer> chaptersToDelete) {
            // The file id is zero-padded to four digits, e.g. 7 becomes "0007", and chapters are
            // comma-joined, e.g. [1, 3] gives "1,3". Locale.ENGLISH keeps the digits ASCII.
            return "/gp/gpMediaOp?p=delcv" +
                    "&fd=" + directoryCode +
                    "&fn=" + String.format(Locale.ENGLISH, "%04d", fileId) +
                    "&tc=" + totalChapters +
                    "&c=" + TextUtils.join(",", chaptersToDelete);
    }
    
    /**
     * Starts from the burst icon, which type 3 keeps. Types 2, 4 and 5 get their own icons. Any
     * other type keeps the burst icon only if it is a group type, else gets the empty drawable.
     */
    public static int getOverlayResource(IThumbnailResource media) {
        int resId = R.drawable.roll_icon_burst;
        switch (media.getType()) {
            case 2:
                resId = R.drawable.roll_icon_vid;
                break;
            case 3:
                // do nothing
                break;
            case 4:
                resId = R.drawable.roll_icon_time;
                break;
            case 5:
                resId = R.drawable.roll_icon_continuous;
                break;
            default:
                // no resource to be added
                if (!media.isGroupType()) {
                    resId = R.drawable.bg_empty;
                }
        }
        return resId;
    }
    
    /**
     * Types 1 through 5 each map to one icon. For any other type, group types get the burst icon
     * and the rest get the empty drawable.
     */
    public static int getFooterOverlayResource(IThumbnailResource media) {
        int resId;
        switch (media.getType()) {
            case 1:
                resId = R.drawable.icon_media_count_photos;
                break;
            case 2:
                resId = R.drawable.icon_media_count_videos;
                break;
            case 3:
                resId = R.drawable.icon_media_count_burst;
                break;
            case 4:
                resId = R.drawable.icon_media_count_timelapse;
                break;
            case 5:
            	resId = R.drawable.roll_icon_continuous;
            	break;
            default:
                if (media.isGroupType()) {
                    resId = R.drawable.roll_icon_burst;
                } else {
                    resId = R.drawable.bg_empty;
                }
        }
        return resId;
    }
    
    /**
     * Only types 3, 4 and 5 have titles; every other type gets an empty string.
     */
    public static String getTitleFromType(int type) {
        String title;

        switch (type) {
            case 3:
                title = "Burst";
                break;
            case 4:
                title = "Timelapse";
                break;
            case 5:
            	title = "Continuous Shot";
            	break;
            default:
                title = "";
        }
        return title;
    }
    
}
