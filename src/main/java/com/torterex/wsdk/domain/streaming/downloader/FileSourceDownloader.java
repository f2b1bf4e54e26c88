/*
 * Feeds segments from local files instead of the network. After start, each fill call goes to a
 * FileTransfer that lists the regular files in the configured directory, sorts them by name and
 * copies them into segments in that order. Stop swaps in a no-op transfer, so fill then leaves
 * segments untouched. Because looping is off, fill leaves the segment empty once the file list is
 * used up. An asset-based transfer runs the same read loop over a list of asset names and wraps
 * around at the end.
 */
package com.torterex.wsdk.domain.streaming.downloader;

import android.content.Context;
import android.text.TextUtils;

import com.torterex.common.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

class FileSourceDownloader extends BaseDownloader
{
    private static final String TAG = FileSourceDownloader.class.getSimpleName();
    
    interface Transfer
    {
        /**
         * Fills the given segment with data from the source.
         * 
         * @param segment
         * @throws IOException
         */
        void fill(Segment segment) throws IOException;
    }
    
    /**
     * No-op strategy installed by stop; a segment passed to it stays as it was.
     */
    private static final Transfer EMPTY_TRANSFER = new Transfer() 
    {
        @Override public void fill(Segment segment) throws IOException {}
    };
    
    private Context mContext;
    private final String mPath;
    private final boolean mLoop;
    /**
     * Current strategy, replaced by start and stop and used by every fill call.
     */
    private Transfer mTransfer;
    
    public FileSourceDownloader(Context c, String path) 
    {
        mContext = c;
        mPath = path;
        
        // Fixed at false, so FileTransfer stops after the last file instead of wrapping back to
        // the first.
        mLoop = false;
    }
    
    @Override public void start()
    {
        mTransfer = EMPTY_TRANSFER;
        
        // A new FileTransfer on each start rereads the directory and begins again from the first
        // file by name.
        mTransfer = new FileTransfer();
        
        // The superclass call arms the one-shot playback-ready notification.
        super.start();
    }
    
    @Override public void stop()
    {
        mTransfer = EMPTY_TRANSFER;
        super.stop();
    }
    
    @Override
    public void fill(Segment segment) throws IOException, IllegalStateException, InterruptedException 
    {
        mTransfer.fill(segment);
    }
    
    /**
     * Reads app assets in list order, restarting from the first name whenever the iterator runs
     * out, and stops only when the list holds no names at all.
     */
    private class AssetTransfer implements Transfer
    {
        private ArrayList<String> mInputAssets = new ArrayList<>();        
        private Iterator<String> mInputAssetCurr = mInputAssets.iterator();
        
        public AssetTransfer() 
        {
            mInputAssetCurr = mInputAssets.iterator();
        }
        
        @Override
        public void fill(Segment segment) throws IOException 
        {
            while (segment != null && segment.size() == 0) 
            {
                if (!mInputAssetCurr.hasNext()) 
                {
                    mInputAssetCurr = mInputAssets.iterator();
                }
                
                if (!mInputAssetCurr.hasNext()) 
                {
                    break;
                }
                
                String assetName = mInputAssetCurr.next();
                InputStream is = mContext.getResources().getAssets().open(assetName);
                ReadableByteChannel rbc = Channels.newChannel(is);
                
                int bytesLastRead = 0;
                while (bytesLastRead != -1) 
                {
                    do 
                    {
                        bytesLastRead = rbc.read(segment.buffer());
                    } 
                    while (bytesLastRead != -1 && !segment.isFull());
                    
                    if (Thread.currentThread().isInterrupted()) 
                    {
                        break;
                    }
                    
                    // If a pass ends with the segment still empty, the asset gave no bytes; this
                    // is reported as an IOException carrying the segment id.
                    if (segment.size() <= 0) 
                    {
                        throw new IOException(String.format("segment[%d]: read 0 bytes", segment.id()));
                    }
                }
            }
        }
    }
    
    private class FileTransfer implements Transfer 
    {
        /**
         * Names are compared with String.compareTo, which is case-sensitive and character by
         * character, so "seg10.ts" sorts before "seg2.ts"; zero-padded names keep numeric order.
         */
        private class FilenameComparator implements Comparator<File> 
        {
            @Override public int compare(File lhs, File rhs) 
            {
                return lhs.getName().compareTo(rhs.getName());
            }
        }
        
        private File mInputDir;
        private ArrayList<File> mFiles;
        private Iterator<File> mFileCurr;
        
        public FileTransfer() 
        {
            String path = mPath;
            // null check
            if (TextUtils.isEmpty(path)) 
            {
                Log.w(TAG, "invalid inputDir");
            }
            else 
            {
                if (mInputDir == null || !TextUtils.equals(mInputDir.getAbsolutePath(), path)) 
                {
                    mInputDir = new File(path);
                }
                
                mFiles = new ArrayList<>();
                // listFiles returns null when the path is not a readable directory; the list then
                // stays empty and fill returns without adding data.
                final File[] files = mInputDir.listFiles();
                if (files != null) 
                {
                    mFiles = new ArrayList<>(files.length);
                    for (File f : files) 
                    {
                        // Subdirectories and other non-regular entries are left out.
                        if (f.isFile()) 
                        {
                            mFiles.add(f);
                        }
                    }                    
                }
                
                Log.i(TAG, mFiles.toString());
                Collections.sort(mFiles, new FilenameComparator());
                
                mFileCurr = mFiles.iterator();
            }
        }
        
        @Override
        public void fill(Segment segment) throws IOException 
        {
            // Only an empty segment is filled. Each call copies bytes from the start of one file,
            // up to the segment's capacity, and then closes that file; the next call opens the
            // following file. For example, a 150-byte file read into a 200-byte segment leaves it
            // holding 150 bytes.
            while (segment != null && segment.size() == 0) 
            {
                if (!mFileCurr.hasNext() && mLoop) 
                {
                    mFileCurr = mFiles.iterator();
                }
                
                if (!mFileCurr.hasNext()) 
                {
                    break;
                }
                
                InputStream is = new FileInputStream(mFileCurr.next());
                ReadableByteChannel rbc = Channels.newChannel(is);
                try
                {
                
                int bytesLastRead = 0;
                while (bytesLastRead != -1) 
                {
                    do 
                    {
                        bytesLastRead = rbc.read(segment.buffer());                        
                    } 
                    while (bytesLastRead != -1 && !segment.isFull());
                    
                    // A full segment ends reading at once, before the empty-segment check below.
                    if (segment.isFull())
                    {
                        break;
                    }
                    
                    if (Thread.currentThread().isInterrupted()) 
                    {
                        break;
                    }
                    
                    // Reached when a file hits end of stream without adding any data, such as a
                    // zero-length file; the error carries the segment id.
                    if (segment.size() <= 0) 
                    {
                        throw new IOException(String.format("segment[%d]: read 0 bytes", segment.id()));
                    }
                }
                }
                finally
                {
                    // Closing the channel in finally also closes the underlying file stream,
                    // whether reading ends normally or by exception.
                    rbc.close();
                }
            }
        }
    }
}
