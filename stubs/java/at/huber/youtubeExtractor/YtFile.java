// Stand-in for the android-youtubeExtractor library: one downloadable stream of a video.
package at.huber.youtubeExtractor;

/**
 * A stream, known by its URL.
 */
public class YtFile {
    /**
     * Keeps no Format, unlike the library's YtFile, which also offers getFormat().
     */
    private final String url;

    YtFile(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
