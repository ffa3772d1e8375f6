// Stand-in for the android-youtubeExtractor library: details of an extracted video.
package at.huber.youtubeExtractor;

/**
 * Details of a video. The video service can't be reached, so none are known.
 */
public class VideoMeta {
    /**
     * Holds nothing, unlike the library's VideoMeta, which carries the video's id, title, author
     * and length.
     */
    VideoMeta() {
    }
}
