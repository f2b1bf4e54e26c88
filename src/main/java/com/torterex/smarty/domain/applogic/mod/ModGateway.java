package com.torterex.smarty.domain.applogic.mod;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.torterex.common.GPFileUtil;
import com.torterex.common.GPNumberUtil;
import com.torterex.common.GPStreamUtil;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.domain.model.experience.MediaOfTheDay;
import com.torterex.smarty.domain.network.ContentExperienceParser;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Downloads media-of-the-day thumbnails into the external cache. Names rotate between suffixes _1
 * and _2, so the file currently in use is not overwritten while the next one is written.
 */
public class ModGateway
{
    private static final int MAX_POD_CACHE_NUM = 2;
    /**
     * Separate locks serialize writes of the same kind without making pod and vod writes block
     * each other.
     */
    private static final Object mVodFileLock = new Object();
    private static final Object mPodFileLock = new Object();

    private ContentExperienceParser mParser;
    
    public ModGateway()
    {
        mParser = new ContentExperienceParser();
    }
    
    /**
     * Set the wallpaper from the cached pod.
     * 
     * The wallpaper will be the cached pod if it exists.
     * If the cache is missing, nothing happens.
     */
    public void setWallpaperFromCache()
    {
        File podCacheFile = new File(SmartyApp.getInstance().getExternalCacheDir(), SmartyApp.getInstance().getPodCacheFile());
        // decodeFile yields null for a missing or undecodable file, so the wallpaper is then left
        // alone.
        Bitmap podImage = BitmapFactory.decodeFile(podCacheFile.toString());
        
        if (podImage != null)
        {
            try
            {
                WallpaperManager wallpaper = WallpaperManager.getInstance(SmartyApp.getInstance());
                wallpaper.setBitmap(podImage);
            }
            catch (Exception e)
            {
            }
        }
    }
    
    /**
     * Cache the pod thumbnails to local storage.
     * 
     * Uses the external cache directory for caching.
     * 
     * @param context App context, used to get accessed resource strings
     * @param pod MOD object to cache the thumbnails of.
     * 
     * @return String representing the filepath of the written thumbnail. Null if writing fails.
     */
    public String writePodToCache(Context context, MediaOfTheDay pod)
    {
        // The next name is chosen before writing. The stored name only advances on success, so a
        // failed write leaves the previous file referenced.
        String name = getNextCacheFile(SmartyApp.getInstance().getPodCacheFile(), context.getString(R.string.experience_pod_cache));
        String podCacheFile = writeThumbnailsToCache(name, pod, mPodFileLock);
        if (podCacheFile != null)
        {
            SmartyApp.getInstance().setPodCacheFile(name);
        }
        
        return podCacheFile;
    }
    
    /**
     * Cache the vod thumbnails to local storage.
     * 
     * Uses the external cache directory for caching.
     * 
     * @param context App context, used to get accessed resource strings
     * @param vod MOD object to cache the thumbnails of.
     * 
     * @return String representing the filepath of the written thumbnail. Null if writing fails.
     */
    public String writeVodToCache(Context context, MediaOfTheDay vod)
    {
        String name = getNextCacheFile(SmartyApp.getInstance().getVodCacheFile(), context.getString(R.string.experience_vod_cache));
        String vodCacheFile = writeThumbnailsToCache(name, vod, mVodFileLock);
        if (vodCacheFile != null)
        {
            SmartyApp.getInstance().setVodCacheFile(name);
        }
        
        return vodCacheFile;
    }
    
    private String writeThumbnailsToCache(String cacheFile, MediaOfTheDay mod, Object lockObj)
    {
        Context applicationContext = SmartyApp.getInstance();
        
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)applicationContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        // Taking the smaller side gives the portrait width whatever the orientation. For example,
        // 1920x1080 gives 1080.
        int screenWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
        
        try
        {
            synchronized (lockObj) // let only a single thread access file IO at a time
            {
                File cacheDir = applicationContext.getExternalCacheDir();
                // Returns null without writing when external storage is not writable or there is
                // no cache dir.
                if (GPFileUtil.isExternalStorageWritable() && (cacheDir != null))
                {
                    File file = new File(cacheDir, cacheFile);
                    
                    // get the parent folder of the file (the cache directory)
                    File folder = file.getParentFile();
                    // in case the parent folder does not exist, make it now
                    folder.mkdirs();
                    
                    OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
                    
                    String imgUrl = mod.getThumbnail(MediaOfTheDay.SizingStrategy.WIDTH, screenWidth);
                    if (lockObj == mPodFileLock)
                    {
                        SmartyApp.getInstance().setPodSourceUrl(imgUrl);
                    }
                    // The file is already created at this point. A failed download still returns
                    // null.
                    if (GPStreamUtil.downloadUrlToStream(imgUrl, outputStream, null))
                    {
                        return file.getAbsolutePath();
                    }
                }
            }
        }
        catch (FileNotFoundException e)
        {
        }
        
        return null;
    }
    
    private String getNextCacheFile(String currentCacheFile, String baseFileName)
    {
        return baseFileName + "_" + getNextCacheNum(currentCacheFile);
    }
    
    private int getNextCacheNum(String currentCacheFile)
    {
        int currentNum = getCurrentCacheNum(currentCacheFile);
        // Cycles 1..MAX_POD_CACHE_NUM. "x_1" gives 2 and "x_2" gives 1. An empty name, or one
        // ending in a non-digit, parses as 0 and gives 1.
        return currentNum >= MAX_POD_CACHE_NUM ? 1 : currentNum + 1;
    }
    
    private int getCurrentCacheNum(String currentCacheFile)
    {
        int currentNum = 0;
        if (!TextUtils.isEmpty(currentCacheFile))
        {
            // assumes the cache number is the last character of the filename
            String num = currentCacheFile.substring(currentCacheFile.length()-1);
            currentNum = GPNumberUtil.tryParseInt(num, 0);
        }
        
        return currentNum;
    }
}
