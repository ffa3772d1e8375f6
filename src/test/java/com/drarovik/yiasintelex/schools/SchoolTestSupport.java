/*
 * Shared base for the school tests. Before each test it starts the backend with the schools seed,
 * logs in, stores a signed-in user in preferences and clears earlier toasts. It stops the backend
 * after each test. Its helpers read list rows after forcing a layout, press the positive button of
 * the latest alert dialog, and answer a pending file picker with a cached file. PickedFiles serves
 * that file's path through a content provider. The backend lookups return raw JSON records so
 * tests can check what the server stored.
 */
package com.drarovik.yiasintelex.schools;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.TestBackend;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;

import static org.robolectric.Shadows.shadowOf;

/** Starts the backend with the schools seed for student 1 (Ana Reyes), and reads the screens. */
public abstract class SchoolTestSupport {

    protected Backend backend;
    protected Context context;

    @Before
    public void startBackend() throws Exception {
        // Every test starts from a fresh start of the "schools.json" seed, so records changed by
        // one test are not assumed to carry over into the next.
        backend = TestBackend.start("schools.json");
        TestBackend.loginAs("tok-b1");
        context = RuntimeEnvironment.getApplication();
        // Stores user id 1 in the USER preference, the student the seed's enrollments and
        // greetings are expected to belong to.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("USER", "{\"id\":1,\"first_name\":\"Ana\",\"last_name\":\"Reyes\"}").commit();
        // Toasts from an earlier test would otherwise be returned by toast() and could satisfy a
        // wait too early.
        ShadowToast.reset();
    }

    @After
    public void stopBackend() {
        // If startBackend threw before the backend was assigned, the field is still null and there
        // is nothing to stop.
        if (backend != null) {
            backend.stop();
        }
    }

    protected static String toast() {
        // Returns only the most recent toast, or null when none has been shown since the last
        // reset.
        return ShadowToast.getTextOfLatestToast();
    }

    /** The texts of view id in each row of the list, after laying it out. */
    protected static List<String> rowTexts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        // Only children actually laid out are counted. With a 5000-pixel tall list, rows that
        // would sit below that height are left out of the result.
        for (int i = 0; i < layOut(list); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /**
     * Position is an index among the laid-out child views. Any position at or past the child count
     * gives null.
     */
    protected static View row(RecyclerView list, int position) {
        layOut(list);
        return list.getChildAt(position);
    }

    /**
     * RecyclerView creates no child views until it is measured and laid out. The test never
     * attaches it to a real window, so this forces a pass at a fixed 1080 by 5000 size and returns
     * how many rows now exist.
     */
    private static int layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list.getChildCount();
    }

    /** Clicks the positive button of the alert dialog shown last. */
    protected static void confirm() throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Handles both the AppCompat and the platform AlertDialog. Any other dialog type throws a
        // ClassCastException, and no dialog at all throws a NullPointerException.
        View button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE);
        button.performClick();
    }

    /** Answers the file picker the activity started last with a file holding text. */
    protected static File pickFile(Activity activity, String name, String text) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // The file holds the given text in the platform default charset.
        Files.write(file.toPath(), text.getBytes());
        // Stored in a static field that PickedFiles reads. Each pick replaces the previous path.
        PickedFiles.path = file.getAbsolutePath();
        Robolectric.setupContentProvider(PickedFiles.class, "b.picked");
        // Takes and removes the last started-for-result intent. If the activity started none,
        // reading .intent throws a NullPointerException.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Replies with a content URI under the "b.picked" authority registered just above, so the
        // app's lookup reaches PickedFiles.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://b.picked/1")));
        return file;
    }

    protected JsonObject record(String table, String key, Object value) {
        return backend.find(table, key, value);
    }

    protected int count(String table, String key, Object value) {
        return backend.filter(table, key, value).size();
    }

    protected static String text(JsonElement o, String key) {
        return o.getAsJsonObject().get(key).getAsString();
    }

    /** A document provider answering the MediaStore DATA column with the picked file's path. */
    public static class PickedFiles extends ContentProvider {
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Ignores the projection and selection and always returns one row, in the MediaStore
            // "_data" column, holding the path set by pickFile.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Reports a PDF type for every URI, including the image picks.
            return "application/pdf";
        }

        /**
         * Insert, delete and update do nothing, because the tests only query this provider.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
