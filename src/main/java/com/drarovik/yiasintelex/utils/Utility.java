/*
 * Static helpers shared by screens: dialogs for errors, confirmations, network and server
 * failures, a loading spinner, permission prompts, date and currency formatting, device
 * identifiers, and file copying and reading. Many helpers catch their own exceptions and then
 * either log them or return a fallback value: an empty string, null, false, or a message text.
 * ShowLoadingSpinner and HideLoadingSpinner share one static ProgressDialog, so they are used in
 * pairs, with Hide after Show, and only the latest spinner is tracked.
 */
package com.drarovik.yiasintelex.utils;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.drarovik.yiasintelex.dialogFragments.ErrorDialogFragment;

import es.dmoral.toasty.Toasty;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class Utility {


    /**
     * Both request paths in askPermissions use this code, so the result callback cannot tell
     * whether the rationale dialog was shown.
     */
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 1;
    /**
     * Holds the spinner shown last. Showing a new one replaces this reference without dismissing
     * the earlier dialog.
     */
    private static ProgressDialog progress;

    public static void showError(FragmentManager fragmentManager, String errorMessage)
    {
        ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
        Bundle bundle = new Bundle();

        if(errorMessage != null){
            // A newline is appended to the message. With a null message the fragment receives an
            // empty bundle and decides itself what to show.
            bundle.putString("ERROR_MESSAGE", errorMessage + "\n");
        }

        errorDialogFragment.setArguments(bundle);
        // The tag ErrorDialog lets the fragment be found again through the FragmentManager.
        errorDialogFragment.show(fragmentManager, "ErrorDialog");

    }

    public static void buildConfirmationDialog
            (
                    Context context,
                    DialogInterface.OnClickListener onClickListener,
                    String title,
                    String message,
                    String positiveText,
                    String negativeText
            )
    {
        // One listener serves both buttons and tells them apart by its which argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(positiveText, onClickListener)
                .setNegativeButton(negativeText, onClickListener)
                .setTitle(title)
                .show();
    }

    public static boolean haveNetworkConnection(Context context) {
        // A network that is still connecting counts as connected, so this can return true before
        // traffic can flow.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;


        // A null manager leaves activeNetwork null, and the method returns false.
        if (manager != null)
            activeNetwork = manager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }
    public static void showNoNetworkConnectionDialog(final Context context){
        AlertDialog.Builder noNetworkDialog = new AlertDialog.Builder(context);

        noNetworkDialog.setTitle("There's no network connection")
                .setMessage("Make sure you're connected to a WI-FI or mobile network and try again.")
                .setPositiveButton("OK", null);
        noNetworkDialog.show();
    }
    public static void showFailedToConnectToServerDialog(final Context context){
        AlertDialog.Builder failedToConnectDialog = new AlertDialog.Builder(context);

        failedToConnectDialog.setTitle("Failed to connect to the server")
                .setMessage("Please check your internet connection or contact admin.")
                .setPositiveButton("Close", null);
        failedToConnectDialog.show();
    }
    public static void showServerErrorDialog(final Context context,final String body) {

        try{
            // body must be a JSON object with title and message keys. Malformed JSON or a missing
            // key throws a JSONException, which is only logged, and no dialog appears.
            JSONObject json = new JSONObject(body);
            String title = json.get("title").toString();
            String message = json.get("message").toString();

            AlertDialog.Builder serverErrorDialog = new AlertDialog.Builder(context);
            serverErrorDialog.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("Close", null);
            serverErrorDialog.show();

        }catch(Exception ex){
            Debugger.logD("Exception " + ex.getMessage());

        }
    }
    public static void ShowLoadingSpinner(Context context, String message) {
        // Each call creates a new dialog and overwrites the static reference. The spinner cannot
        // be cancelled by the back key or an outside touch, so HideLoadingSpinner is what closes
        // it.
        progress = new ProgressDialog(context);
        progress.setMessage(message);
        progress.setCancelable(false);
        progress.show();
    }

    public static void HideLoadingSpinner() {
        // Dismisses only the dialog from the most recent ShowLoadingSpinner call.
        progress.dismiss();
    }

    public static String getCameraPathFromURI(Context context,Uri contentUri) {

        String res = null;
        // Queries the media store's DATA column for the row behind the URI, which holds a file
        // system path.
        String[] proj = {MediaStore.Images.Media.DATA};
        // The cursor is closed when the try ends, on success and on failure.
        try (Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null)) {
            int column_index = cursor.getColumnIndex(proj[0]);
            cursor.moveToFirst();
            res = cursor.getString(column_index);
        }catch (Exception ex){

            // Any failure lands here: a null cursor, a missing column, or an empty result where
            // moveToFirst finds no row. The method then returns the URI's own path part instead of
            // a file path.
            res = contentUri.getPath();
        }
        return res;
    }


    /**
     * Requests both permissions when either one is not granted, and returns false. It returns true
     * only when both are granted. The outcome arrives in the activity's permission callback with
     * request code 1.
     */
    public static boolean askPermissions(final FragmentActivity context) {

        int resultStorage = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int resultCamera = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
        if (resultStorage != PackageManager.PERMISSION_GRANTED
                || resultCamera != PackageManager.PERMISSION_GRANTED ){
            // Whether the rationale dialog appears depends only on the storage permission. If only
            // the camera was refused earlier, the system prompt appears directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                alertBuilder.setMessage("You need to give permission to access storage in order to work this feature.");

                alertBuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertBuilder.setPositiveButton("GIVE PERMISSION",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The request is made only if the user taps GIVE PERMISSION. CANCEL leaves
                        // both permissions ungranted, and the caller has already received false.
                        ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, STORAGE_PERMISSION_REQUEST_CODE);
                    }
                });

                alertBuilder.show();
            }else {
                ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, STORAGE_PERMISSION_REQUEST_CODE);
            }
            return false;
        }
        return true;
    }

    /**
     * Parses a prefix of the input in the 24-hour "yyyy-MM-dd'T'HH:mm" layout, so trailing seconds
     * or an offset are ignored. Returns "" when the input does not parse.
     */
    public static String timeDisplay(String timestamp) {

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
            // No locale or time zone is set, so parsing and formatting use the device defaults.
            // The output shows a 12-hour clock with an AM/PM marker, so 14:30 becomes 02:30 PM in
            // an English locale.
            Date dt = sdf.parse(timestamp);
            SimpleDateFormat desiredForm = new SimpleDateFormat("MM/dd/yy hh:mm aa");
            return desiredForm.format(dt);
        } catch (Exception ex) {
            Debugger.logD("Exception " + ex.getMessage());

        }

        return "";
    }


    public static String convertDatetoStringDate(Date date) {
        try {
            SimpleDateFormat desiredForm = new SimpleDateFormat("yyyy-MM-dd");
            // Uses the device's default locale. Formatting a null date throws, and the catch
            // returns null.
            return desiredForm.format(date);
        }catch (Exception ex){
            return null;
        }

    }

    public static String convertDatetoStringDateNotif(Date date) {
        try {
            // MMM gives the short month name in the device's default locale.
            SimpleDateFormat desiredForm = new SimpleDateFormat("MMM dd, yyyy");
            return desiredForm.format(date);
        }catch (Exception ex){
            return null;
        }

    }


    public static String ConvertCurrencyDisplay(double amount) {

        // Zero skips the formatter, so String.valueOf gives 0.0 rather than the 0.00 that other
        // amounts would show.
        if(amount == 0){
            return String.valueOf(amount);
        }
        // Groups thousands and keeps two decimals, rounding halves up. For example, 1234.5 gives
        // 1,234.50 and 0.125 gives 0.13.
        DecimalFormat formatterWithComma = new DecimalFormat("#,##0.00");
        formatterWithComma.setRoundingMode(RoundingMode.HALF_UP);
        return formatterWithComma.format(amount);
    }

    private static SimpleDateFormat initializeFormat(String format) {
        // Pins the US locale so month names and AM/PM text do not vary with the device's language.
        return new SimpleDateFormat(format, Locale.US);
    }

    public static String getDeviceImei(Context context) {
        try {
            TelephonyManager telephonyManager;
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // getDeviceId needs phone state permission. If the call throws, a fixed message string
            // comes back in place of an id, and callers can only tell the two apart by its text.
            return telephonyManager.getDeviceId();
        } catch (Exception ex) {
            return "Phone state permission denied";
        }
    }

    public static String getDeviceHostName(){

        try{

            BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
            // A device without Bluetooth has no default adapter, so getName throws on null and the
            // fixed message is returned.
            return myDevice.getName();

        }catch(Exception ex) {
            return "Unable to get device name, check bluetooth permission of the device";
        }
    }


    public static String getDeviceSerial(Context context){

        try{
            // From Android O the serial comes from Build.getSerial, which needs phone state
            // permission and throws without it. Older versions read the Build.SERIAL field.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Build.getSerial() : Build.SERIAL;

        }catch (Exception ex){
            return "Phone state permission denied";
        }
    }

    public static String getAppVersion(Context context) {
        String result = "";

        try {
            // Reads versionName from the installed package info. If the lookup fails, the result
            // stays empty.
            result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

        } catch (Exception ex) {
            result = "";

        }
        return result;
    }
    public static boolean moveCacheFile(Context context, File file, String name) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        boolean done = false;

        try{
            fis = new FileInputStream(file.getAbsoluteFile());
            // Reads the whole file into memory in 1024-byte chunks before writing anything, so
            // memory use grows with the file size.
            ByteArrayOutputStream output = new ByteArrayOutputStream(1024);
            byte[] byteArray = new byte[1024];
            int read = 0;
            while ((read = fis.read(byteArray)) != -1)
                output.write(byteArray, 0, read);
            output.close();
            fis.close();

            // Create new file in application context
            fos = context.openFileOutput(name, Context.MODE_PRIVATE);
            // openFileOutput above replaces any existing private app file of the same name and
            // rejects a name that contains a path separator. The buffered bytes are then written
            // in a single call.
            output.writeTo(fos);
            fos.close();

            // Cleanup old file
            file.delete();

            // Set once the new file is written and closed, whatever delete returned.
            done = true;

        }catch (Exception ex){
            // Any failure shows a warning toast with the exception text and leaves done false.
            Toasty.warning(context, ex.toString(), Toast.LENGTH_SHORT).show();

        }finally {
            // On success the streams were already closed above, and closing a file stream again
            // does nothing.
            if (fis != null) {
                try { fis.close(); } catch (IOException ignored) {}
            }
            if (fos != null) {
                try { fos.close(); } catch (IOException ignored) {}
            }
        }

        return done;
    }


    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            // The extension is matched without its dot; for example, a URL ending in .pdf gives
            // application/pdf. An unknown or missing extension gives null.
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }


    public static byte[] FileToByte(String path) {

        File file = new File(path);
        byte[] data = null;
        try {
            FileInputStream fis = new FileInputStream(file);
            byte[] buffer = new byte[(int) file.length()];
            data = new byte[(int) file.length()];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            fis.read(buffer);
            bos.write(buffer);
            data = bos.toByteArray();
            fis.close();

        }catch (FileNotFoundException ex){
            // A missing file fails before data is assigned, so null is returned. An IOException
            // from the read comes after data was set to a zero-filled array of the file's length,
            // so that array is returned.
            Debugger.logD("File not found" + ex);
        } catch (IOException e) {
            Debugger.logD("IO exception" + e);

        }
        return data;
    }

}
