package com.vw.plugins.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import com.vw.plugins.Plugin;
import com.vw.plugins.intent.IntentCreator;

/**
 * Static helpers for file picking and for showing dialogs without disturbing the system UI.
 */
public class DialogHelper {

	/**
	 * Show a file picker 
	 * @param activity	Activity
	 * @param mimeType	Mime types (comma separated)
	 * @param allowMultiple	Allow multiple file selection on API 18 (Jelly Bean MR2) and above
	 * @param requestCode	Request code
	 */
	public static void pickFile(Activity activity, String mimeType, boolean allowMultiple, int requestCode){
		String action = Intent.ACTION_GET_CONTENT;
		String[] extraKeys = new String[0];
		String[] extraValues = new String[0];

		// On API 18 and above, pass the multiple selection flag
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
			// Keys and values are parallel arrays: the key at index i is paired with the value at
			// index i.
			extraKeys = new String[] {Intent.EXTRA_ALLOW_MULTIPLE};
			extraValues = new String[] {allowMultiple ? "true" : "false"};
		}
		
		// If multiple mimetypes, check API support for each
		String[] mimeTypes = mimeType.split(",");
		if (mimeTypes.length > 1){
			// Set the new action if support for multiple types
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
				action = Intent.ACTION_GET_CONTENT;
				
				// Add new key to the keys
				String[] auxExtraKeys = new String[extraKeys.length+1];
				for(int i=0; i < extraKeys.length; i++) auxExtraKeys[i] = extraKeys[i];
				auxExtraKeys[auxExtraKeys.length-1] = Intent.EXTRA_MIME_TYPES;
				extraKeys = auxExtraKeys;
				
				// Add new value to the values
				String[] auxExtraValues = new String[extraValues.length+1];
				for(int i=0; i < extraValues.length; i++) auxExtraValues[i] = extraValues[i];
				auxExtraValues[auxExtraValues.length-1] = mimeType;
				extraValues = auxExtraValues;
				
				// Set general
				mimeType = "*/*";
			}else{
				mimeType = mimeTypes[0];
				Plugin.logWarning("Can't use multiple extensions on API below 19");
			}
		}
		
		// Create intent
		Intent intent = IntentCreator.create(activity, "", action, mimeType, extraKeys, extraValues, -1);
		
		// Start result
		activity.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Get pick file paths for different API versions
	 * @param data Intent
	 * @return File paths
	 */
	public static String[] getFilePaths(Intent data){
		String[] files;
		
		// For newer API's if multiple files are supported
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			
			// First try getting multiple items
			if (data.getData() == null){
				ClipData clipdata = data.getClipData();
				files = new String[clipdata.getItemCount()];
				
				for(int i = 0; i < clipdata.getItemCount(); i++){
					try {
						Uri uri = clipdata.getItemAt(i).getUri();
						files[i] = uri.toString();
					} catch (Exception e) {
						Plugin.logException(e);
					}
				}
			// Otherwise, only one item
			}else{
				files = new String[] {data.getData().toString()};
			}
		}else{
			files = new String[] {data.getData().toString()};
		}
		
		return files;
	}
	
	/**
	 * Show dialog depending on API level
	 * @param dialog Dialog to show
	 */
	public static void show(android.app.Dialog dialog){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			// The window is unfocusable while it is shown, so showing it does not bring back
			// hidden system bars. The flag is cleared afterwards so the dialog can take input
			// again. This order has to stay.
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			dialog.show();
			dialog.getWindow().getDecorView().setSystemUiVisibility(dialog.getWindow().getDecorView().getSystemUiVisibility());
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		} else {
			dialog.show();
		}
	}
	
	/**
	 * Update system UI visibility
	 * @param dialog Dialog
	 * @param immersiveModeEnabled Hide system UI when enabled
	 */
	public static void updateSystemUiVisibility(android.app.Dialog dialog, boolean immersiveModeEnabled){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			if (immersiveModeEnabled)
				hideSystemUI(dialog);
			else
				showSystemUI(dialog);
		}
	}
	
	private static void showSystemUI(android.app.Dialog dialog){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			// The layout flags match the ones used when hiding, so content does not shift when the
			// bars return.
			dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
		            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
		            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
	}

	@SuppressLint("NewApi")
	private static void hideSystemUI(android.app.Dialog dialog) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			final View decorView = dialog.getWindow().getDecorView();
			// API 19 and above get sticky immersive mode, while API 16 to 18 only hide the status
			// bar.
			final int uiOptions = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
												? View.SYSTEM_UI_FLAG_LAYOUT_STABLE
													| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
													| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
													| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
													| View.SYSTEM_UI_FLAG_FULLSCREEN
													| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
												: (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
												? View.SYSTEM_UI_FLAG_FULLSCREEN
												: 0;

			decorView.setSystemUiVisibility(uiOptions);

			// Re-apply the flags once when the system UI visibility changes
			decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					// The listener removes itself first, so the flags are reapplied only once.
					decorView.setOnSystemUiVisibilityChangeListener(null);
					decorView.setSystemUiVisibility(uiOptions);
				}
			});	
		}
	}
}
