/*
 * Wraps a video file, reads its duration once in the constructor, and uses that duration to
 * convert between percentages and milliseconds and to grab frames at a percentage of the video.
 * Each frame grab and each duration read opens its own MediaMetadataRetriever and releases it in a
 * finally block. Failures never throw to the caller: a failed duration read yields 0 and a failed
 * frame grab yields null.
 */
package com.alvolor.boilerplate.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.alvolor.boilerplate.utils.FbbUtils;

import java.io.File;

public class VideoThumbnailOptions {
    /**
     * This default is always replaced by initialize(), which the constructor runs after the field
     * initializers.
     */
    int syncOption = MediaMetadataRetriever.OPTION_CLOSEST_SYNC;

    public VideoThumbnailOptions(File file) {
        this.file = file;

        initialize();
    }

    private void initialize() {
        // A duration read that fails gives 0, which is below the 30000 ms threshold and so selects
        // exact-frame mode.
        this.durationInMilliSeconds = getDuration(file);
        // Short videos use exact frames, longer ones the nearest sync frame
        if (this.durationInMilliSeconds < 30000L)
            this.syncOption = MediaMetadataRetriever.OPTION_CLOSEST;
        else
            this.syncOption = MediaMetadataRetriever.OPTION_CLOSEST_SYNC;
    }

    public Bitmap getThumbnailAtPercent(double percent) {
        return VideoThumbnailOptions.this.getThumbnailOfVideoAtPercent(percent);
    }


    /**
     * Example: 15000 ms of a 60000 ms video gives (15000 / 60000) * 100 = 25. If the duration is
     * 0, the division gives NaN or infinity, which intValue turns into 0 or Integer.MAX_VALUE.
     */
    public int getPercentOfDurationInMilliSeconds(double durationInMilliSeconds) {
        return new Double((durationInMilliSeconds / VideoThumbnailOptions.this.durationInMilliSeconds) * 100).intValue();

    }

    /**
     * Rounds up. Example: a 10001 ms video at 33 percent gives 3300.33, and ceil makes it 3301.
     */
    public int getDurationOfPercentInMilliSeconds(double percent) {
        return new Double(Math.ceil(new Double(VideoThumbnailOptions.this.durationInMilliSeconds * percent * 1.00 / 100))).intValue();
    }

    /**
     * Truncates toward zero. Example: 60000 ms at 25 percent gives 60000 * 25 / 100000 = 15
     * seconds.
     */
    public int getDurationOfPercentInSeconds(double percent) {
        return new Double(VideoThumbnailOptions.this.durationInMilliSeconds * percent / (100 * 1000)).intValue();
    }

    public Bitmap getThumbnailOfVideoAtPercent(double percent) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            // Example: 60000 ms at 25 percent gives 15000 ms, which the next line turns into
            // 15000000 microseconds, the unit getFrameAtTime expects.
            long durationAtSpecificPosition = new Double(VideoThumbnailOptions.this.durationInMilliSeconds * percent / 100.0).longValue();

            durationAtSpecificPosition = durationAtSpecificPosition * 1000;//convert milliseconds to microseconds

            log("Video Thumbnail ", "Getting for frame at : " + durationAtSpecificPosition + " / " + VideoThumbnailOptions.this.durationInMilliSeconds * 1000 + " [" + percent + "] ");
            mediaMetadataRetriever.setDataSource(VideoThumbnailOptions.this.file.getAbsolutePath());
            return mediaMetadataRetriever.getFrameAtTime(durationAtSpecificPosition, this.syncOption);
        } catch (Error error) {
            FbbUtils.log("======== outOfMemoryError getThumbnailOfVideoAtPercent ===========");
            error.printStackTrace();
            FbbUtils.log("======== End Of outOfMemoryError ===========");

        } catch (Exception ex) {
            log("getThumbnailOfVideoAtSpecificTime", "MediaMetadataRetriever got exception:" + ex);
            ex.printStackTrace();
        } finally {
            try {
                // Runs on success and on failure, so the native retriever is released even after
                // an early return.
                mediaMetadataRetriever.release();
            } catch (Exception ignored) {
            }
        }

        return null;
    }

    public File file;
    public long durationInMilliSeconds;

    public static long getDuration(File f) {
        return VideoThumbnailOptions.getDurationOfVideoInMilliSeconds(f.getAbsolutePath());
    }

    public static long getDurationOfVideoInMilliSeconds(String path) {
        long duration = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // If the duration key is missing, parseLong throws, the catch below logs it, and the
            // method returns the initial 0.
            duration = Long.parseLong(time);
        } catch (Exception ex) {
            log("getDurationOfVideoInMilliSeconds", "MediaMetadataRetriever got exception:" + ex);
            ex.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return duration;
    }

    /**
     * Private and static so both the static duration helpers and the instance methods log under
     * one fixed tag.
     */
    private static void log(String... params) {
        FbbUtils.log("VideoThumbnailOptions", params);
    }
}
