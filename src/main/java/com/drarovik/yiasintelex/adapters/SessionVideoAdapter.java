/*
 * Binds each SessionVideo to a RecyclerView row that has an embedded web player and a download
 * button. onBindViewHolder looks up the video's Session in Realm by id. Only when that session
 * exists is the player loaded and the button wired; otherwise the row is cleared. The button
 * passes the video URL and session name to DownloadVideo, which resolves a stream through
 * YouTubeExtractor and queues it with DownloadManager.
 */
package com.drarovik.yiasintelex.adapters;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import at.huber.youtubeExtractor.VideoMeta;
import at.huber.youtubeExtractor.YouTubeExtractor;
import at.huber.youtubeExtractor.YtFile;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.models.Session;
import com.drarovik.yiasintelex.models.SessionVideo;
import com.drarovik.yiasintelex.utils.Debugger;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

public class SessionVideoAdapter extends RecyclerView.Adapter<SessionVideoAdapter.ViewHolder>{

    /**
     * Holds the RealmResults given to the constructor and is read by position on each bind.
     */
    private List<SessionVideo> mList;
    private Context mContext;
    /**
     * The stream URL chosen by the most recent extraction; each completed extraction overwrites
     * it.
     */
    private String newLink;

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        WebView wvVideo;
        Button btnSessionVideo;
        public ViewHolder(View view) {
            super(view);
            wvVideo = view.findViewById(R.id.wvVideo);
            btnSessionVideo = view.findViewById(R.id.btnSessionVideo);
        }

        @Override
        public void onClick(View view) {

        }
    }

    public SessionVideoAdapter(Context context, RealmResults<SessionVideo> list){
        mContext = context;
        mList = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.listrow_session_video, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        try{
            Realm realm = Realm.getDefaultInstance();

            final SessionVideo sessionVideo = mList.get(position);
            // The session is found by a uuid equal to the video's sessionId; a video with no
            // matching session gets a blank row.
            final Session session = realm.where(Session.class)
                    .equalTo("uuid", sessionVideo.getSessionId()).findFirst();

            if(session!=null){
                // Turns a watch URL into its embed form, so ".../watch?v=ID" becomes
                // ".../embed/ID"; any other URL passes through unchanged.
                String videoLink = sessionVideo.getVideoUrl().replace("watch?v=","embed/");
                String videoScheme = Uri.parse(videoLink).getScheme();
                // Only http or https links go into the iframe; any other scheme, or no scheme,
                // leaves src empty.
                boolean isWebLink = "http".equalsIgnoreCase(videoScheme) || "https".equalsIgnoreCase(videoScheme);
                // htmlEncode escapes quotes and angle brackets, so the link stays inside the src
                // attribute.
                String videoSource ="<iframe width=\"100%\" height=\"100%\"" +
                                    "src=\"" + (isWebLink ? TextUtils.htmlEncode(videoLink) : "") + "\"frameborder=\"0\" allowfullscreen></iframe>";

                viewHolder.wvVideo.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Returning false makes the WebView load navigations itself instead of
                        // passing them to another app.
                        return false;
                    }
                });
                // JavaScript is turned on before loadData so the embedded page can run its
                // scripts.
                viewHolder.wvVideo.getSettings().setJavaScriptEnabled(true);
                viewHolder.wvVideo.loadData(videoSource, "text/html", "utf-8");

                viewHolder.btnSessionVideo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes the unconverted URL, not the embed form, along with the session
                        // name, which becomes the file name.
                        DownloadVideo(sessionVideo.getVideoUrl(), session.getName());
                    }
                });
            } else {
                // Without this, a recycled holder would keep the previous video and button action.
                viewHolder.wvVideo.loadData("", "text/html", "utf-8");
                viewHolder.btnSessionVideo.setOnClickListener(null);
            }

        } catch (Exception e){
            Debugger.logD("SessionVideoAdapter onBindViewHolder err "+ e.getMessage());
        }
    }

    /**
     * Extraction runs asynchronously. When it returns streams, the one under key 22 is queued with
     * DownloadManager over mobile or Wi-Fi and saved in the public Downloads folder as the given
     * name plus ".mp4". When it returns null or no stream under key 22, nothing is downloaded.
     */
    public void DownloadVideo(final String url, final String name){
        new YouTubeExtractor(mContext) {
            @Override
            protected void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta){
                if (ytFiles != null && ytFiles.get(22) != null) {
                    newLink = ytFiles.get(22).getUrl();
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(newLink));
                    request.setTitle(name);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name + ".mp4");
                    DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
                    // Lets the media scanner index the file once the download finishes.
                    request.allowScanningByMediaScanner();
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                    downloadManager.enqueue(request);
                }
            }
        }.execute(url);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
}
