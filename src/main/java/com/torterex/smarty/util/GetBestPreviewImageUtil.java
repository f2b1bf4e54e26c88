/*
 * Chooses one preview image or proxy video from a list by size. Smallest and largest picks rank
 * items by width plus height through CompareStrategy. Area picks score each image by its area
 * shrunk by its aspect-ratio mismatch with the target, then take the smallest image whose score
 * covers the target, or else the highest score. getMemoryOptimizedImage runs that search with a
 * relaxed target and drops to the smallest image if the pick would not fit the spare heap.
 */
package com.torterex.smarty.util;

import com.torterex.cloud.adapter.mediaService.model.CloudMedia.PreviewImage;
import com.torterex.cloud.adapter.mediaService.model.CloudMedia.ProxyBase;
import com.torterex.cloud.adapter.mediaService.model.CloudMedia.ProxyVideo;

import java.util.List;

public class GetBestPreviewImageUtil
{
    private static final String TAG = GetBestPreviewImageUtil.class.getSimpleName();
    /**
     * Divides the target pixel count, so an image covering a quarter of the requested area
     * qualifies.
     */
    private static final int ALLOWABLE_SCALE_UP_MULTIPLIER = 4;

    private GetBestPreviewImageUtil()
    {

    }

    public static PreviewImage getSmallestImage(List<PreviewImage> images)
    {
        return getImage(images, CompareStrategy.Smallest);
    }

    public static PreviewImage getLargestImage(List<PreviewImage> images)
    {
        return getImage(images, CompareStrategy.Largest);
    }

    public static ProxyVideo getLargestVideo(List<ProxyVideo> videos)
    {
        return getImage(videos, CompareStrategy.Largest);
    }

    /**
     * Returns null for an empty list; since both strategies replace on equal sums, the last of
     * equally ranked items wins.
     */
    private static <T extends ProxyBase> T getImage(List<T> images, CompareStrategy compareStrategy)
    {
        T rImage = null;

        if (!images.isEmpty())
        {
            rImage = images.get(0);

            for (T image : images)
            {
                if (compareStrategy.replaceWithNext(rImage.getWidth() + rImage.getHeight(), image.getWidth() + image.getHeight()))
                {
                    rImage = image;
                }
            }
        }

        return rImage;
    }

    public static PreviewImage getClosestBiggerImage(List<PreviewImage> images, int width, int height)
    {
        // A scale of 1 picks the smallest image that covers the desired area after cropping.
        return getLargestImageWithinAllowableScale(images, width, height, 1);
    }

    /**
     * @param images
     * @param desiredWidth  width desired for the image
     * @param desiredHeight height desired for the image
     * @param scale         the number of times that the desired screen size should be multiplied by to get the pixel area of the desired image.
     */
    public static PreviewImage getLargestImageWithinAllowableScale(List<PreviewImage> images, int desiredWidth, int desiredHeight, int scale)
    {
        PreviewImage exactImage = null;
        PreviewImage closestImage = null;
        // Starting at 0, only an image with positive effective area can become the fallback.
        double closestArea = 0;

        // scaling up means anything less than this value will be ruled out
        final int desiredPixels = desiredWidth * desiredHeight / scale;
        final double desiredAspectRatio = (double) desiredWidth / desiredHeight;

        int closestBiggerArea = Integer.MAX_VALUE;

        for (PreviewImage image : images)
        {
            final int rawArea = image.getHeight() * image.getWidth();
            final double imageApectRatio = (double) image.getWidth() / image.getHeight();
            // Smaller ratio over larger, so at most 1; e.g. a 16:9 target against a 4:3 image
            // gives 0.75, so 1600x1200 counts as 1,440,000 of its 1,920,000 pixels.
            final double aspectRatioRatio = desiredAspectRatio > imageApectRatio ?
                    imageApectRatio / desiredAspectRatio : desiredAspectRatio / imageApectRatio;
            // The area when crop calculated on maintaining the correct aspect ratio
            final double effectiveArea = rawArea * aspectRatioRatio;

            // Among covering images the smallest raw area wins, the first on ties; e.g. 1280x720
            // at scale 1 needs 921,600, which that 1600x1200 image covers.
            if (effectiveArea >= desiredPixels && rawArea < closestBiggerArea)
            {
                exactImage = image;
                closestBiggerArea = rawArea;
            }

            if (effectiveArea > closestArea)
            {
                closestArea = effectiveArea;
                closestImage = image;
            }
        }

        // Null only when no image has positive effective area, such as for an empty list.
        return exactImage != null ? exactImage : closestImage;
    }

    public static final PreviewImage getMemoryOptimizedImage(List<PreviewImage> images, int width, int height)
    {
        PreviewImage optimizedImage = null;

        // A null or empty list returns null.
        if (images != null && !images.isEmpty())
        {

            Runtime info = Runtime.getRuntime();
            final long maxMemory = info.maxMemory();
            final long allocatedMemory = info.totalMemory();
            final long freMemory = info.freeMemory();
            // Free memory plus the part of the heap not yet allocated
            final long maxAvailableMemory = freMemory + (maxMemory - allocatedMemory);
            final long currentlyUsedMemory = maxMemory - maxAvailableMemory;
            // Keep 5% of the maximum heap as a buffer on top of what is already used
            final long usedMemoryWithBuffer = Double.valueOf(currentlyUsedMemory + 0.05 * maxMemory).longValue();
            // Heap left after the 5% buffer; e.g. max 256 MB, total 100 MB and free 20 MB give
            // used 80 MB and excess 163.2 MB.
            final long excessMemory = maxMemory - usedMemoryWithBuffer;

            optimizedImage = getLargestImageWithinAllowableScale(images, width, height, ALLOWABLE_SCALE_UP_MULTIPLIER);

            // Nothing scored above zero, so use the smallest by width plus height.
            if (optimizedImage == null)
            {
                optimizedImage = getSmallestImage(images);
            }
            else
            {
                // Four bytes per pixel; e.g. 1920x1080 needs 8,294,400 bytes.
                final int imageBufferSize = optimizedImage.getWidth() * optimizedImage.getHeight() * 4;

                if (imageBufferSize >= excessMemory)
                {
                    optimizedImage = getSmallestImage(images);
                }
            }
        }

        return optimizedImage;
    }

    private static String humanReadableByteCount(long bytes, boolean si)
    {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // e.g. 1536 bytes gives exp 1 and 1.5 KiB, or 1.5 kB when si is true.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * replaceWithNext says whether getImage should swap the current item for the next; both
     * constants say yes on equal sizes.
     */
    private enum CompareStrategy
    {
        Smallest
                {
                    @Override
                    boolean replaceWithNext(int current, int next)
                    {
                        return current >= next;
                    }
                },

        Largest
                {
                    @Override
                    boolean replaceWithNext(int current, int next)
                    {
                        return current <= next;
                    }
                };

        abstract boolean replaceWithNext(int oldValue, int newValue);
    }

}
