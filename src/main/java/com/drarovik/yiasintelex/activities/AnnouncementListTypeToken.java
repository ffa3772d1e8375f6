/*
 * Captures the generic type ArrayList<Announcement> as a Gson type token, and keeps the
 * DownloadAnnouncements task it was built with.
 */
package com.drarovik.yiasintelex.activities;

import com.google.gson.reflect.TypeToken;
import com.drarovik.yiasintelex.models.Announcement;

import java.util.ArrayList;

class AnnouncementListTypeToken extends TypeToken<ArrayList<Announcement>> {
    final YourActivityFeedListActivity.DownloadAnnouncements downloadTask;

    AnnouncementListTypeToken(YourActivityFeedListActivity.DownloadAnnouncements downloadTask) {
        super();
        this.downloadTask = downloadTask;
    }
}
