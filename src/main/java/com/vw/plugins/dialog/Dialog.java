package com.vw.plugins.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import androidx.appcompat.app.AlertDialog;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.vw.plugins.DialogPlugin;

/**
 * Keeps at most one dialog in current and reports its events to JavaScript callbacks, which are
 * stored by name and called through sendMessage.
 */
public class Dialog extends DialogPlugin {
	/**
	 * onActivityResult matches this request code to recognise a file picker result.
	 */
	private static final int PICK_FILE = 10;

	// Active dialog
	private android.app.Dialog current;

	// Javascript callback functions names
	private String clickCallback;
	private String multiChoiceCallback;
	private String pickFileCallback;
	private String cancelFileCallback;
	/**
	 * Stays null until the first successful pick, then holds the last selection that was returned.
	 */
	private String[] files = null; // No files (no selection)

	/**
	 * Method called when button is clicked
	 */
	private DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int id) {
			// The reference is dropped before the callback runs. After that, updateProgress,
			// hideProgress and setDialogPosition only log an error for this dialog.
			clearDialog();
			sendMessage(clickCallback, id);
		}
	};

	/**
	 * Method called when dialog is cancelled
	 */
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			clearDialog();
			// Cancelling reports id 9999 to the click callback. Button ids are the negative
			// DialogInterface.BUTTON_* values (-1, -2, -3), so 9999 cannot be mistaken for a
			// button.
			sendMessage(clickCallback, 9999);
		}
	};

	/**
	 * Method called when single choice item is clicked
	 */
	private DialogInterface.OnClickListener singleChoiceListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int id) {
			// A plain list closes on the click; a single choice list stays open (and current)
			// until a button closes it.
			if (((AlertDialog) dialog).getListView().getChoiceMode() != ListView.CHOICE_MODE_SINGLE)
				clearDialog();
			// Plain and single choice lists use the multi choice message format, always with
			// "true", e.g. "2,true" for the third item.
			sendMessage(multiChoiceCallback, id + ",true");
		}
	};

	/**
	 * Method called when multi choice item is clicked
	 */
	private DialogInterface.OnMultiChoiceClickListener multiChoiceListener = new DialogInterface.OnMultiChoiceClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int id, boolean isChecked) {
			// The message is "index,checked", e.g. "1,false" when the second item is unchecked.
			// The list stays open, so the dialog stays current.
			sendMessage(multiChoiceCallback, id + "," + isChecked);
		}
	};

	/**
	 * Creator
	 * 
	 * @param context
	 *            Application context
	 */
	public Dialog(Activity context) {
		super(context);
	}
	
	/**
	 * Get (selected) files for picker
	 * @return Files array
	 */
	public String[] getFiles(){
		return files;
	}

	/**
	 * Set JSCallback function name for click events
	 * 
	 * @param callbackName
	 *            Name
	 */
	public void setClickCallback(String callbackName) {
		clickCallback = callbackName;
	}

	/**
	 * Set JSCallback function name for multi choice click events
	 * 
	 * @param callbackName
	 *            Name
	 */
	public void setMultiChoiceCallback(String callbackName) {
		multiChoiceCallback = callbackName;
	}

	/**
	 * Set JSCallback function name for file pick events
	 * 
	 * @param callbackName
	 *            Name
	 */
	public void setPickFileCallback(String callbackName) {
		pickFileCallback = callbackName;
	}

	/**
	 * Set JSCallback function name for file picking cancel events
	 * 
	 * @param callbackName
	 *            Name
	 */
	public void setCancelFileCallback(String callbackName) {
		cancelFileCallback = callbackName;
	}

	/**
	 * Create a new dialog builder
	 * 
	 * @param title
	 *            Tile
	 * @param cancelable
	 *            Cancelable
	 * @return New dialog builder
	 */
	private AlertDialog.Builder createDialogBuilder(String title, boolean cancelable) {
		// List dialogs use this overload without a message, because an AlertDialog that has a
		// message shows it in place of the item list.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(cancelable);
		// The cancel listener only fires when the dialog is cancelable, e.g. on back or a touch
		// outside.
		builder.setOnCancelListener(cancelListener);
		builder.setTitle(title);
		return builder;
	}

	/**
	 * Create a new dialog builder
	 * 
	 * @param title
	 *            Title
	 * @param message
	 *            Message
	 * @param cancelable
	 *            Cancelable
	 * @return New dialog builder
	 */
	private AlertDialog.Builder createDialogBuilder(String title, String message, boolean cancelable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(cancelable);
		builder.setOnCancelListener(cancelListener);
		builder.setTitle(title);
		builder.setMessage(message);
		return builder;
	}
	
	/**
	 * The result comes back in onActivityResult under PICK_FILE.
	 */
	public void showFilePicker(String mimeType, boolean allowMultiple){
		DialogHelper.pickFile(context, mimeType, allowMultiple, PICK_FILE);
	}

	/**
	 * Show a progress dialog
	 * 
	 * @param title
	 *            Title
	 * @param message
	 *            Message
	 * @param indeterminate
	 *            Check if indeterminately
	 * @param transparentBackground
	 *            Remove dim background
	 */
	public void showProgress(String title, String message, boolean indeterminate, boolean transparentBackground) {
		android.app.ProgressDialog dialog = new android.app.ProgressDialog(context);
		// A progress dialog is never cancelable, so only hideProgress closes it and no cancel
		// callback is sent.
		dialog.setCancelable(false);
		dialog.setIndeterminate(indeterminate);
		// The spinner style ignores setProgress. updateProgress only shows on the horizontal
		// style.
		dialog.setProgressStyle(indeterminate ? android.app.ProgressDialog.STYLE_SPINNER
				: android.app.ProgressDialog.STYLE_HORIZONTAL);
		dialog.setTitle(title);
		dialog.setMessage(message);

		if (transparentBackground)
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		showDialog(dialog, transparentBackground);
	}

	/**
	 * Update value on a visible progress dialog
	 * 
	 * @param value
	 *            New value
	 */
	public void updateProgress(int value) {
		// Only a ProgressDialog that is still current can be updated.
		if (current != null && current instanceof android.app.ProgressDialog)
			((android.app.ProgressDialog) current).setProgress(value);
		else
			logError("Can't update progress, it's null or is not a ProgressDialog.");
	}

	/**
	 * Hide active dialog
	 */
	public void hideProgress() {
		if (current != null) {
			// dismiss() releases the window, and clearing the reference makes isDialogVisible
			// report false afterwards.
			current.dismiss();
			clearDialog();
		} else
			logError("Can't hide dialog because there is no visible dialog.");
	}

	/**
	 * Show an alert dialog
	 */
	public void showAlert(String title, String message, String okButton, boolean cancelable, boolean transparentBackground) {
		AlertDialog.Builder builder = createDialogBuilder(title, message, cancelable);
		builder.setPositiveButton(okButton, clickListener);
		AlertDialog dialog = builder.create();
		showDialog(dialog, transparentBackground);
	}

	/**
	 * Every button shares clickListener, so the callback tells the buttons apart only by id:
	 * positive -1, negative -2, neutral -3.
	 */
	public void showAlert(String title, String message, String okButton, String cancelButton, boolean cancelable, boolean transparentBackground) {
		AlertDialog.Builder builder = createDialogBuilder(title, message, cancelable);
		builder.setPositiveButton(okButton, clickListener);
		builder.setNegativeButton(cancelButton, clickListener);
		AlertDialog dialog = builder.create();
		showDialog(dialog, transparentBackground);
	}

	public void showAlert(String title, String message, String okButton, String neutralButton, String cancelButton, boolean cancelable, boolean transparentBackground) {
		AlertDialog.Builder builder = createDialogBuilder(title, message, cancelable);
		builder.setPositiveButton(okButton, clickListener);
		builder.setNeutralButton(neutralButton, clickListener);
		builder.setNegativeButton(cancelButton, clickListener);
		AlertDialog dialog = builder.create();
		showDialog(dialog, transparentBackground);
	}

	/**
	 * Show a simple list
	 * 
	 * @param title
	 *            Title
	 * @param items
	 *            Items
	 * @param cancelable
	 *            Cancelable
	 * @param transparentBackground
	 *            Remove dim background
	 */
	public void showList(String title, String[] items, boolean cancelable, boolean transparentBackground) {
		AlertDialog.Builder builder = createDialogBuilder(title, cancelable);
		builder.setItems(items, singleChoiceListener);

		AlertDialog dialog = builder.create();
		showDialog(dialog, transparentBackground);
	}

	/**
	 * Show a single choice list
	 * 
	 * @param title
	 *            Title
	 * @param items
	 *            Items
	 * @param checkedItem
	 *            Default checked item (zero-based)
	 * @param okButton
	 *            OK button action (exit)
	 * @param cancelButton
	 *            Cancel button action (exit)
	 * @param cancelable
	 *            Cancelable
	 * @param transparentBackground
	 *            Remove dim background
	 */
	public void showSingleChoiceList(String title, String[] items, int checkedItem, String okButton, String cancelButton, boolean cancelable,
			boolean transparentBackground) {
		AlertDialog.Builder builder = createDialogBuilder(title, cancelable);
		builder.setSingleChoiceItems(items, checkedItem, singleChoiceListener);

		builder.setPositiveButton(okButton, clickListener);
		// The cancel button is only added when the list is cancelable. Otherwise the OK button is
		// the only way to close it.
		if (cancelable)
			builder.setNegativeButton(cancelButton, clickListener);

		AlertDialog dialog = builder.create();
		showDialog(dialog, transparentBackground);
	}

	/**
	 * Show a multi choice list
	 * 
	 * @param title
	 *            Title
	 * @param items
	 *            Items
	 * @param checkedItems
	 *            Default checked items
	 * @param okButton
	 *            OK button action (exit)
	 * @param cancelButton
	 *            Cancel button action (exit)
	 * @param cancelable
	 *            Cancelable
	 * @param transparentBackground
	 *            Remove dim background
	 */
	public void showMultiChoiceList(String title, String[] items, boolean[] checkedItems, String okButton, String cancelButton, boolean cancelable,
			boolean transparentBackground) {
		AlertDialog.Builder builder = createDialogBuilder(title, cancelable);
		builder.setMultiChoiceItems(items, checkedItems, multiChoiceListener);

		builder.setPositiveButton(okButton, clickListener);
		if (cancelable)
			builder.setNegativeButton(cancelButton, clickListener);

		AlertDialog dialog = builder.create();
		showDialog(dialog, transparentBackground);
	}

	/**
	 * Shows the dialog depending on transparency
	 * 
	 * @param dialog
	 *            Dialog to show
	 * @param transparentBackground
	 *            Remove dim background
	 */
	private void showDialog(android.app.Dialog dialog, boolean transparentBackground) {
		if (transparentBackground)
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		// The new dialog replaces the earlier one, which is dismissed.
		if (current != null)
			current.dismiss();
		setDialog(dialog);
		DialogHelper.show(dialog);
	}

	/**
	 * Set active dialog
	 * 
	 * @param dialog
	 *            Dialog
	 */
	private void setDialog(android.app.Dialog dialog) {
		current = dialog;
	}

	/**
	 * Set dialog position
	 * 
	 * @param x
	 *            X
	 * @param y
	 *            Y
	 */
	public void setDialogPosition(int x, int y) {
		if (current != null) {
			// Find the current window (dialog) to apply the position
			Window window = current.getWindow();

			// Set gravity for window
			WindowManager.LayoutParams params = window.getAttributes();
			// With CENTER gravity, x and y are offsets from the centre. (0, 0) keeps the dialog
			// centred, and (0, 100) moves it 100 pixels off centre vertically.
			params.gravity = Gravity.CENTER;
				
			// Set position
			params.x = x;
			params.y = y;
			
			// Set parameters again to window
			window.setAttributes(params);
		} else
			logError("Can't update position because it's null.");
	}

	// Clear internal dialog reference
	private void clearDialog() {
		current = null;
	}

	@Override
	protected boolean isDialogVisible() {
		// A hidden dialog that is still referenced counts as not visible.
		return current != null && current.isShowing();
	}

	@Override
	protected android.app.Dialog getDialog() {
		return current;
	}

	@Override
	protected void goBackground() {
		// Requires a current dialog. The reference is kept, so goForeground can show the same
		// dialog again.
		current.hide();
	}

	@Override
	protected void goForeground() {
		DialogHelper.show(current);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// On success
		if (resultCode == Activity.RESULT_OK){
			switch(requestCode){
				case PICK_FILE:
					files = DialogHelper.getFilePaths(data);
					sendMessage(pickFileCallback);
					break;
			}
		}
		// On failure, cancel on picking file
		else if (requestCode == PICK_FILE)
			sendMessage(cancelFileCallback);
			
	}
}
