/*
 * Static file helpers: storage-state checks, recursive delete, stream and file copying, bitmap and
 * stream saving, SHA-1 hashing, and native library loading. loadLibrary first tries
 * System.loadLibrary. On a LinkageError it falls back to loadLibraryFromAssets. That method picks
 * an ABI folder under assets/libs, and loadLibraryFromAsset copies the matching library into the
 * app's files dir and loads it from there. copyFile is the shared copy loop and leaves closing its
 * streams to the caller.
 */
package com.torterex.common;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;

public class GPFileUtil
{
    public static final String TAG = GPFileUtil.class.getSimpleName();

    public static boolean isExternalStorageReadable()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isExternalStorageWritable()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Deletes children first so each directory is empty by the time it is removed. Each entry is
     * renamed to its path plus the current millis and then deleted. The results of renameTo and
     * delete are ignored, so a failure leaves the entry in place without any signal.
     */
    public static void deleteFile(File fileOrDirectory)
    {
        if (fileOrDirectory.isDirectory())
        {
            for (File child : fileOrDirectory.listFiles())
            {
                deleteFile(child);
            }
        }
        File toDelete = new File(fileOrDirectory.getAbsolutePath() + System.currentTimeMillis());
        fileOrDirectory.renameTo(toDelete);
        toDelete.delete();
    }

    /**
     * Writes a JPEG at quality 100. An IOException is only printed, so the caller cannot tell a
     * failed save from a good one.
     */
    public static void saveToFile(Bitmap bitmap, File destFile)
    {
        BufferedOutputStream bos = null;
        try
        {
            bos = new BufferedOutputStream(new FileOutputStream(destFile));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (bos != null)
            {
                try
                {
                    bos.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns false only when an IOException occurs. The caller's sourceData is closed as well,
     * because it is closed through the wrapping stream.
     */
    public static boolean savefile(InputStream sourceData, File destFile)
    {
        boolean isWritten = true;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try
        {
            bis = new BufferedInputStream(sourceData);
            bos = new BufferedOutputStream(new FileOutputStream(destFile));
            int bytesRead;
            int totalBytes = 0;
            byte[] buffer = new byte[1024];
            while ((bytesRead = bis.read(buffer)) != -1)
            {
                bos.write(buffer, 0, bytesRead);
                totalBytes += bytesRead;
            }
            bos.flush();
            Log.d(TAG, "wrote bytes: " + totalBytes + ", to " + destFile.getPath());
        }
        catch (IOException e)
        {
            isWritten = false;
            Log.w(TAG, "failed to save file: " + destFile.getPath(), e);
        }
        finally
        {
            try
            {
                if (bis != null)
                {
                    bis.close();
                }
                if (bos != null)
                {
                    bos.close();
                }
            }
            catch (IOException ignored)
            {
            }
        }
        return isWritten;
    }

    /**
     * Returns true only when the system loader succeeds. It returns false when the asset fallback
     * loaded the library instead. If the fallback also fails, its UnsatisfiedLinkError propagates
     * out of the catch block.
     */
    public static boolean loadLibrary(Context context, String lib)
    {
        boolean isLoaded = true;
        try
        {
            System.loadLibrary(lib);
        }
        catch (LinkageError e)
        {
            loadLibraryFromAssets(context, lib);
            isLoaded = false;
        }
        return isLoaded;
    }

    private static final String LIBS_DIRECTORY = "libs";

    /**
     * Returns the names listed under assets/libs, which are the ABI folders; an unreadable or
     * absent directory gives an empty set.
     */
    private static HashSet<String> getSupportedAbis(Context context)
    {
        AssetManager assetManager = context.getAssets();
        HashSet<String> resultSet = new HashSet<String>();
        try
        {
            String[] abis = assetManager.list(LIBS_DIRECTORY);
            for (String abi : abis)
            {
                resultSet.add(abi);
            }
        }
        catch (IOException ignore)
        {
            /* no such directory could be read */
        }
        return resultSet;
    }

    /**
     * Prefers the primary ABI over the secondary one. It throws if neither has a folder, and it
     * maps IOException to UnsatisfiedLinkError so that callers see one error type.
     */
    private static void loadLibraryFromAssets(Context context, String libName) throws LinkageError
    {
        final HashSet<String> supports = getSupportedAbis(context);
        String abi;
        if (supports.contains(Build.CPU_ABI))
        {
            abi = Build.CPU_ABI;
        }
        else if (supports.contains(Build.CPU_ABI2))
        {
            abi = Build.CPU_ABI2;
        }
        else
        {
            throw new UnsatisfiedLinkError(libName + " unsupported abi");
        }

        try
        {
            // On Android, the name "foo" maps to "libfoo.so", giving an asset path like
            // libs/x86/libfoo.so.
            String libSystemName = System.mapLibraryName(libName);
            loadLibraryFromAsset(context, LIBS_DIRECTORY + "/" + abi + "/" + libSystemName);
        }
        catch (IOException ex)
        {
            throw new UnsatisfiedLinkError(libName);
        }
    }

    public static void loadLibraryFromAsset(Context context, String fileName) throws IOException
    {
        // An empty name is reported as a missing file before the asset manager is touched.
        if (TextUtils.isEmpty(fileName))
        {
            throw new IOException("file not found: " + fileName);
        }
        Log.i(TAG, "loadLibraryFromAsset " + fileName);
        final AssetManager assetManager = context.getAssets();

        InputStream in = new BufferedInputStream(assetManager.open(fileName));
        File libsDir = new File(context.getFilesDir(), LIBS_DIRECTORY);
        libsDir.mkdirs();
        // Keeps only the text after the last slash, so libs/x86/libfoo.so is written to
        // files/libs/libfoo.so and overwrites any earlier copy.
        File outFile = new File(libsDir, fileName.substring(fileName.lastIndexOf("/") + 1));
        final String outFileAbsolutePath = outFile.getAbsolutePath();
        OutputStream out = null;
        try
        {
            out = new BufferedOutputStream(new FileOutputStream(outFile));
            copyFile(in, out);
        } finally
        {
            // The input is closed even if opening the output fails; loading happens only after
            // both streams are closed, so the file is complete.
            in.close();
            if (out != null)
            {
                out.close();
            }
        }
        System.load(outFileAbsolutePath);
        Log.i(TAG, "loaded " + outFileAbsolutePath);
    }

    /**
     * Copies in 1 KB chunks until end of stream; it neither flushes nor closes, leaving both to
     * the caller.
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException
    {
        final byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Flushes before closing so buffered bytes reach dest; errors while closing are logged and not
     * rethrown.
     */
    public static void copy(File src, File dest) throws IOException
    {
        BufferedInputStream is = null;
        BufferedOutputStream os = null;
        try
        {
            is = new BufferedInputStream(new FileInputStream(src));
            os = new BufferedOutputStream(new FileOutputStream(dest));
            copyFile(is, os);
            os.flush();
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    Log.e(TAG,e.getMessage());
                }
            }
            if (os != null)
            {
                try
                {
                    os.close();
                }
                catch (IOException e)
                {
                    Log.e(TAG,e.getMessage());
                }
            }
        }
    }

    /**
     * When renameTo fails, for example across mount points, the file is copied and then the source
     * is deleted. If the copy throws, the source is kept.
     */
    public static void rename(File src, File dest) throws IOException
    {
        if (!src.renameTo(dest))
        {
            copy(src, dest);
            GPFileUtil.deleteFile(src);
        }
    }

    /**
     * Makes a single channel read into buffer from its current position, so fewer bytes than
     * remaining may be read. Only the URI's path is used, so it must point to a local file.
     */
    public static void readFile(Uri uri, ByteBuffer buffer) throws IOException
    {
        FileChannel channel = null;
        try
        {
            channel = new FileInputStream(uri.getPath()).getChannel();

            channel.read(buffer);
        }
        finally
        {
            if (channel != null)
            {
                try
                {
                    channel.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Digests the stream in 1 KB chunks with SHA-1 and closes the caller's stream in every case.
     * The hex is lowercased with a fixed locale so the result does not depend on device settings.
     */
    public static String getSha(InputStream is) throws NoSuchAlgorithmException, IOException
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("sha1");
            byte[] dataBytes = new byte[1024];

            int nread = 0;

            while ((nread = is.read(dataBytes)) != -1)
            {
                md.update(dataBytes, 0, nread);
            }

            return GPTextUtil.bytesToHex(md.digest()).toLowerCase(Locale.ENGLISH);
        }
        finally
        {
            if (is != null)
            {
                is.close();
            }
        }
    }

}
