/*
 * Hides a subclass's dialog while the activity is paused and shows it again a short time after
 * resume. onPause records whether the dialog was showing and, if so, sends it to the background.
 * onResume then brings it back with goForeground after delay milliseconds. The dialog's system UI
 * visibility is reapplied on each transition and on focus changes while it shows. Subclasses
 * supply the dialog, its visibility and the two transitions.
 */
package com.vw.plugins;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;

import com.vw.plugins.dialog.DialogHelper;

public abstract class DialogPlugin extends Plugin {
    private boolean wasVisible;
    /**
     * Milliseconds before a dialog hidden on pause is shown again; 200 unless setResumeDelay
     * changes it, which only affects later resumes.
     */
    private long delay = 200;

    public DialogPlugin(Activity context) {
        super(context);
    }

    public void setResumeDelay(long delayInMs) {
        delay = delayInMs;
    }


    @Override
    public void onPause() {
        super.onPause();

        wasVisible = isDialogVisible();

        if (wasVisible) {
            toggleDialog(false);
        }
    }

    private void toggleDialog(boolean show) {
        if (show) {
            goForeground();
            DialogHelper.updateSystemUiVisibility(getDialog(), true);

        } else {
            goBackground();
            DialogHelper.updateSystemUiVisibility(getDialog(), true);

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (wasVisible) {
            // Keep the dialog in the background, then bring it back after the delay
            toggleDialog(false);

            // The no-argument Handler binds to the looper of the thread running onResume, so the
            // foreground call runs on that thread delay ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    toggleDialog(true);
                }
            }, delay);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (isDialogVisible()) {
            DialogHelper.updateSystemUiVisibility(getDialog(), true);
        }
    }

    protected abstract Dialog getDialog();
    protected abstract boolean isDialogVisible();

    protected abstract void goForeground();
    protected abstract void goBackground();
}
