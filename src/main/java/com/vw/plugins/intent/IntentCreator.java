/*
 * Builds Android Intents from plain strings plus parallel arrays of extra names and values. The
 * create overloads differ only in how action, data and type are set. Each of them, and
 * createChooser, then passes through processExtras and adds flags only when they are non-negative.
 * processExtras turns a few well-known extra names into typed values (a boolean, a file Uri, a
 * string array) and stores every other extra as a String. createChooser wraps the built intent in
 * a system chooser with a title.
 */
package com.vw.plugins.intent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import androidx.core.content.FileProvider;

import java.io.File;

public class IntentCreator {

    /**
     * A negative flags value means "no flags"; 0 passes the check but adds nothing.
     */
    public static Intent create(Context context, String action, String[] extras, String[] values, int flags) {
        Intent intent = new Intent(action);
        processExtras(context, intent, extras, values);
        // Add flags if requested
        if (flags >= 0)
            intent.addFlags(flags);
        return intent;
    }

    public static Intent create(Context context, Uri url, String action, String type, String[] extras, String[] values, int flags) {
        Intent intent = new Intent(action, url);
        // setDataAndType is needed because, in Intent, setData clears the type and setType clears
        // the data, so setting them one after the other would lose one.
        intent.setDataAndType(url, type);
        processExtras(context, intent, extras, values);
        // Add flags if requested
        if (flags >= 0)
            intent.addFlags(flags);
        return intent;
    }

    public static Intent create(Context context, String url, String action, String[] extras, String[] values, int flags) {
        Intent intent = new Intent(action);
        // Uri.parse does not validate the string, so a malformed url is kept as given and only
        // fails when an activity is resolved.
        intent.setData(Uri.parse(url));
        processExtras(context, intent, extras, values);
        // Add flags if requested
        if (flags >= 0)
            intent.addFlags(flags);
        return intent;
    }

    public static Intent create(Context context, String url, String action, String type, String[] extras, String[] values, int flags) {
        Intent intent = new Intent(action);
        // A null or empty url gives a type-only intent; Launcher.queryIntentActivities passes ""
        // to match apps by action and type alone.
        if (url != null && !url.isEmpty())
            intent.setDataAndType(Uri.parse(url), type);
        else
            intent.setType(type);
        processExtras(context, intent, extras, values);
        // Add flags if requested
        if (flags >= 0)
            intent.addFlags(flags);
        return intent;
    }

    public static Intent createChooser(Context context, String title, String action, String type,
                                       String[] extras, String[] values, int flags) {
        Intent intent = new Intent(action);
        intent.setType(type);
        processExtras(context, intent, extras, values);
        // Add flags if requested
        if (flags >= 0)
            intent.addFlags(flags);
        // The chooser intent is what gets started; the built intent becomes its target and title
        // is its heading.
        return Intent.createChooser(intent, title);
    }

    private static void processExtras(Context context, Intent intent, String[] extras, String[] values) {
        // Only pairs present in both arrays are used, e.g. 3 extras with 2 values drops the third
        // extra.
        int length = Math.min(extras.length, values.length);
        for (int i = 0; i < length; i++) {
            switch (extras[i]) {
                case Intent.EXTRA_ALLOW_MULTIPLE:
                    // parseBoolean yields true only for "true" in any case; "yes" or "1" store
                    // false.
                    intent.putExtra(extras[i], Boolean.parseBoolean(values[i]));
                    break;
                case Intent.EXTRA_STREAM:
                // Values for these extras are file system paths. From API 24, getUriForFile throws
                // IllegalArgumentException for a file outside the paths configured for the
                // "com.vw.plugins.provider" authority, which aborts building the intent.
                case MediaStore.EXTRA_OUTPUT:
                    // For SDK versions >= 24 uri sharing via FileProvider must be used
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        intent.putExtra(extras[i], FileProvider.getUriForFile(context, "com.vw.plugins.provider", new File(values[i])));
                    else
                        intent.putExtra(extras[i], Uri.fromFile(new File(values[i])));
                    break;
                case Intent.EXTRA_MIME_TYPES:
                    // "image/png,image/jpeg" becomes a two-element array; spaces after commas are
                    // kept inside the entries.
                    String[] mimeTypes = values[i].split(",");
                    intent.putExtra(extras[i], mimeTypes);
                    break;
                default:
                    // Every other extra, including unknown names, is stored as a String, so a
                    // receiver reading it as another type gets its default value.
                    intent.putExtra(extras[i], values[i]);
                    break;
            }
        }
    }
}
