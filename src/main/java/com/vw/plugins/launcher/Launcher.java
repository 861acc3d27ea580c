/*
 * Lets the host check for, list and start other apps, and read the data Uri the app was opened
 * with. Packages are resolved through PackageManager, intents are built by IntentCreator and
 * started on the plugin's Activity. Most methods catch exceptions, log them and return false, null
 * or an empty string instead. The only state is newIntent: onNewIntent sets it and onPause clears
 * it, so getNewIntentData sees a new intent's data only until the next pause.
 */
package com.vw.plugins.launcher;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.vw.plugins.Plugin;
import com.vw.plugins.intent.IntentCreator;

import java.util.List;

public class Launcher extends Plugin {

    /**
     * Last intent delivered through onNewIntent; null before any arrives and after each onPause.
     */
    private Intent newIntent;

    public Launcher(Activity context) {
        super(context);
    }

    /**
     * The launch intent is resolved twice, once in hasAppInstalled and again here; true means
     * startActivity returned without throwing.
     */
    public boolean launch(String app) {
        boolean success = false;
        if (hasAppInstalled(app)) {
            try {
                // Start the actual app
                context.startActivity(getInstalledApp(app));
                success = true;
            } catch (Exception e) {
                logException(e);
            }
        }
        return success;
    }

    public boolean hasAppInstalled(String app) {
        boolean success = false;
        try {
            // getLaunchIntentForPackage returns null both for a missing package and for one with
            // no launcher activity, so such an app counts as not installed.
            if (getInstalledApp(app) != null)
                success = true;
        } catch (Exception e) {
            logException(e);
        }
        return success;
    }

    private Intent getInstalledApp(String app) {
        Intent intent = null;
        try {
            // Get the launch intent of the app, null if it is not installed
            intent = context.getPackageManager().getLaunchIntentForPackage(app);
        } catch (Exception e) {
            logException(e);
        }
        return intent;
    }

    /**
     * Returns the package names of activities that accept the intent with the default category. A
     * package appears once per matching activity. null means the query threw; an empty array means
     * nothing matched.
     */
    public String[] queryIntentActivities(String action, String type, String[] extras, String[] values, int flags) {
        String[] apps = null;
        try {
            // Create intent ("" is no url, as in DialogHelper.pickFile)
            Intent intent = IntentCreator.create(context, "", action, type, extras, values, flags);
            // Get apps for intent
            List<ResolveInfo> resolveInfos =
                    context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // Fill apps array
            apps = new String[resolveInfos.size()];
            // Separate index because the result list is walked with a for-each loop.
            int i = 0;
            for (ResolveInfo resolveInfo : resolveInfos) {
                apps[i++] = resolveInfo.activityInfo.packageName;
            }
        } catch (Exception e) {
            logException(e);
        }
        return apps;
    }

    /**
     * Returns the user-visible label, or null for an unknown package; only NameNotFoundException
     * is caught here, so other exceptions reach the caller.
     */
    public String getAppName(String app) {
        String name = null;
        try {
            // Get application info for the given package
            ApplicationInfo applicationInfo =
                    context.getPackageManager().getApplicationInfo(app, 0);
            // Get name from application info
            name = context.getPackageManager().getApplicationLabel(applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            logException(e);
        }
        return name;
    }

    public String getIntentData() {
        // The empty string, not null, signals that the launching intent had no data Uri.
        String intentData = "";
        try {
            // Get intent that started the app
            Intent intent = context.getIntent();
            Uri data = intent.getData();
            if (data != null) {
                intentData = data.toString();
            }
        } catch (Exception e) {
            logException(e);
        }
        return intentData;
    }

    public String getNewIntentData() {
        String intentData = "";
        try {
            // Get intent that started the app now
            if (newIntent != null) {
                Uri data = newIntent.getData();
                // For a new intent without data, getData returns null and the exception from
                // toString is caught below, so the result is still the empty string.
                intentData = data.toString();
            }
        } catch (Exception e) {
            logException(e);
        }
        return intentData;
    }

    /**
     * Each launchIntent overload differs only in the IntentCreator.create it calls. If no app
     * handles the intent, startActivity throws ActivityNotFoundException, which is logged and
     * gives false.
     */
    public boolean launchIntent(String action, String[] extras, String[] values, int flags) {
        boolean success = false;
        try {
            // Create intent
            Intent intent = IntentCreator.create(context, action, extras, values, flags);
            // Start intent
            context.startActivity(intent);
            success = true;
        } catch (Exception e) {
            logException(e);
        }
        return success;
    }

    /**
     * The url becomes the intent's data and no MIME type is set.
     */
    public boolean launchIntent(String url, String action, String[] extras, String[] values, int flags) {
        boolean success = false;
        try {
            // Create intent
            Intent intent = IntentCreator.create(context, url, action, extras, values, flags);
            // Start intent
            context.startActivity(intent);
            success = true;
        } catch (Exception e) {
            logException(e);
        }
        return success;
    }

    /**
     * An empty url gives a type-only intent, matched like queryIntentActivities.
     */
    public boolean launchIntent(String url, String action, String type, String[] extras, String[] values, int flags) {
        boolean success = false;
        try {
            // Create intent
            Intent intent = IntentCreator.create(context, url, action, type, extras, values, flags);
            // Start intent
            context.startActivity(intent);
            success = true;
        } catch (Exception e) {
            logException(e);
        }
        return success;
    }

    /**
     * The system chooser is shown even when only one app fits, since the chooser itself is the
     * started activity.
     */
    public boolean launchChooser(String title, String action, String type, String[] extras, String[] values, int flags) {
        boolean success = false;
        try {
            // Create intent
            Intent intent = IntentCreator.createChooser(context, title, action, type, extras, values, flags);
            // Start intent
            context.startActivity(intent);
            success = true;
        } catch (Exception e) {
            logException(e);
        }
        return success;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pausing forgets the new intent, so its data is readable only from its arrival until the
        // activity next pauses.
        newIntent = null;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keep the intent for getNewIntentData
        newIntent = intent;
    }
}
