/*
 * Static helpers that build modal AlertDialogs and report the user's answer through small callback
 * interfaces: a one-button alert, a two-button confirm, a text entry that validates before it
 * closes, and a single-choice list. alert hands its work to MainThread.run and skips dialogs for
 * dead activities, while the others build and show the dialog on the calling thread. Each family
 * of input_or_cancel and choice overloads narrows down to one final builder.
 */
package com.pelvorio.comm.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.pelvorio.comm.service.MainThread;
import com.pelvorio.comm.ui.activity.BaseActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.Param;
import com.pelvorio.common.R;

public class MyDialog {
	
	/**
	 * Callback for confirm: yes runs for the first button label, no for the second.
	 */
	public interface IYESNO {
		public void yes();
		public void no();
	}
	
	public interface IOK {
		public void ok();
	}

	/**
	 * Shows a non-cancelable one-button message; callback must be non-null, because the click
	 * handler calls it without a check.
	 */
	public static void alert(final Context context, final String message, final String ok, final IOK callback) {
		// The dialog is built and shown inside the Runnable given to MainThread.run, so the
		// activity checks below are made there and not before the call.
		MainThread.run(context, new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(message);
				builder.setCancelable(false);
				builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog is closed before ok() runs.
						dialog.cancel();
						callback.ok();
					}
				});
				AlertDialog dlg = builder.create();
				// For a BaseActivity, the dialog is silently dropped if the activity is not alive
				// or is already destroyed, and otherwise stored in its altDlg field; any other
				// context shows it without checks.
				if (context instanceof BaseActivity) {
					BaseActivity baseActivity = (BaseActivity) context;
					if (!Api.isActivityAlive(baseActivity))
						return;
					// isDestroyed exists only from API 17 (JELLY_BEAN_MR1), hence the version
					// guard.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && baseActivity.isDestroyed())
						return;
					baseActivity.altDlg = dlg;
				}
				dlg.show();
			}
		});
	}

	/**
	 * buttons needs at least two labels: index 0 is the positive (yes) button and index 1 the
	 * negative (no). A null or empty title or message is left unset rather than shown blank.
	 */
	public static AlertDialog confirm(Context context, String title, String message, String buttons[], final IYESNO callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null && title.length() > 0)
			builder.setTitle(title);
		if (message != null && message.length() > 0) {
			builder.setMessage(message);
		}
		builder.setCancelable(false);
		builder.setPositiveButton(buttons[0], new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				callback.yes();
			}
		});
		builder.setNegativeButton(buttons[1], new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				callback.no();
			}
		});
		AlertDialog dlg = builder.create();
		dlg.show();
		return dlg;
	}

	/**
	 * check decides whether OK may close the dialog, input gets the text only after check accepts
	 * it, and cancel fires from the Cancel button.
	 */
	public interface IINPUTCANCEL {
		public boolean check(String new_content);
		public void input(String new_content);
		public void cancel();
	}

	public static AlertDialog input_or_cancel_decimal(final Context context, String title, String content, final IINPUTCANCEL callback) {
		return input_or_cancel(context, title, content, true, callback);
	}
	public static AlertDialog input_or_cancel_text(final Context context, String title, String content, final IINPUTCANCEL callback) {
		return input_or_cancel(context, title, content, false, callback);
	}
	/**
	 * decimal true selects a numeric type with a decimal point; false passes 0, which the int
	 * overload treats as no override.
	 */
	public static AlertDialog input_or_cancel(final Context context, String title, String content, boolean decimal, final IINPUTCANCEL callback) {
		return input_or_cancel(context, title, content, decimal ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : 0, callback);
	}
	public static AlertDialog input_or_cancel_ip(final Context context, String title, String content, final IINPUTCANCEL callback) {
		return input_or_cancel(context, title, content, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_PHONE, callback);
	}
	/**
	 * Inflates R.layout.input, pre-fills and selects content, and keeps the dialog open until
	 * check accepts the trimmed text.
	 */
	@SuppressLint("InflateParams")
    public static AlertDialog input_or_cancel(final Context context,String title,String content,int inputType,final IINPUTCANCEL callback) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.input, null);
		final EditText input = view.findViewById(R.id.text);
		input.setText(content);
		// Zero leaves the EditText with the input type from its layout.
		if (inputType != 0) 
			input.setInputType(inputType);
		// With everything selected, the first keystroke replaces the pre-filled text.
		input.selectAll();
		// OK gets a null listener here and its real handler in onShow, because a builder button
		// listener dismisses the dialog on every click, before any validation.
		final AlertDialog.Builder builder = new AlertDialog.Builder(context)
			.setTitle(title)
			.setView(view)
			.setPositiveButton(context.getString(R.string.btn_ok), null)
			.setNegativeButton(context.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
						
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.cancel();
				}
			});
		// Builder.setOnDismissListener exists from API 17, so below that the keyboard is not
		// hidden on dismiss.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					try {
						InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
					} catch (Exception e) {
					}
				}
			});
		}
		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dlg) {
				// getButton only returns the button once the dialog is shown, which is why the
				// handler is attached in onShow.
				Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The text is trimmed before check and input both see it, so "  12 "
						// arrives as "12".
						String new_content = input.getText().toString().trim();
						if (callback.check(new_content)) {
							callback.input(new_content);
							dialog.dismiss();
						} else {
							// On rejection the dialog stays open and the text is selected again
							// for retyping.
							input.selectAll();
						}
					}
				});
				input.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						input.requestFocus();
						InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(input, 0);
					}
				}, 50);
			}
		});
		dialog.show();
		return null;
	}

	/**
	 * onSelect gets the index that was current when OK was pressed; onCancel fires from the Cancel
	 * button.
	 */
	public interface ISELECT {
		public void onSelect(int selection);
		public void onCancel();
	}

	@SuppressWarnings("deprecation")
    public static void choice(Context context, String title, String ok, String cancel, String items[], String recentCfg, ISELECT callback) {
		int recent = 0;
		for (int i = 0; i < items.length; i++) {
			if (items[i].equals(recentCfg)) {
				recent = i;
				break;
			}
		}
		choice(context, title, ok, cancel, items, recent, callback);
	}

	@SuppressWarnings("deprecation")
    public static void choice(Context context, String title, String ok, String cancel, int items[], String recentCfg, ISELECT callback) {
		int recent = 0;
		for (int i = 0; i < items.length; i++) {
			if (context.getString(items[i]).equals(recentCfg)) {
				recent = i;
				break;
			}
		}
		choice(context, title, ok, cancel, items, recent, callback);
	}

	public static void choice(Context context, String title, String ok, String cancel, int items[], int recent, ISELECT callback) {
		String string_items[] = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			string_items[i] = context.getString(items[i]);
		}
		choice(context, title, ok, cancel, string_items, recent, callback);
	}

    /**
     * selection starts at recent and follows each item tap, but only OK reports it: with recent 2,
     * tapping item 0 then OK gives onSelect(0), and OK alone gives onSelect(2).
     */
    public static Dialog choice(Context context, String title, String ok, String cancel, final String items[], int recent, final ISELECT callback) {
		// The index is kept in a final Param because the anonymous listeners cannot assign a local
		// variable.
		final Param<Integer> selection = new Param<>(recent);
		AlertDialog dlg = new AlertDialog.Builder(context)
		.setTitle(title)
		.setPositiveButton(ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				callback.onSelect((int) selection.get());
			}
		})
		.setSingleChoiceItems(items, recent, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selection.set(which);
			}
		})
		.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callback.onCancel();
			}
		})
		.create();
		dlg.show();
		return dlg;
	}
}
