// Stand-in for the android-youtubeExtractor library: the video service can't be reached, so the
// extraction answers with the given video URL as its one stream, under itag 22.
package at.huber.youtubeExtractor;

import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;

/**
 * Run with execute(videoUrl); onExtractionComplete then gets the streams on the UI thread.
 */
public abstract class YouTubeExtractor extends AsyncTask<String, Void, SparseArray<YtFile>> {
    /** itag of the one stream handed back (itag 22: MP4, 720p). */
    private static final int ITAG = 22;

    public YouTubeExtractor(Context context) {
        // Nothing here needs the context.
    }

    /** Answers null when no URL is given, as for a failed extraction. */
    @Override
    protected SparseArray<YtFile> doInBackground(String... params) {
        if (params == null || params.length == 0 || params[0] == null) {
            return null;
        }
        // Hands the given URL back as the only stream, where the library fetches the video page
        // and lists its real streams.
        SparseArray<YtFile> files = new SparseArray<>();
        files.put(ITAG, new YtFile(params[0]));
        return files;
    }

    @Override
    protected void onPostExecute(SparseArray<YtFile> ytFiles) {
        onExtractionComplete(ytFiles, new VideoMeta());
    }

    protected abstract void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta);
}
