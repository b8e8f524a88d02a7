/*
 * Builds and shows alert dialogs chosen by an integer id, each with a fixed icon, title, message
 * and buttons. The showDialog overloads all funnel into the Bundle version, wrapping a resource id
 * or text under DIALOG_MESSAGE; that version calls createDialog and shows the result if one was
 * built. The location prompt is gated by an AccessLocation flag in the system settings held by G,
 * and its positive button writes that flag back from a checkbox. Buttons that finish the caller
 * cast the Context to Activity, so those ids need an Activity context.
 */
package com.dradatra.SelfMobileCheck;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.dradatra.global.G;

public class TipsDialog {
	/**
	 * These values are the switch labels in createDialog, so each must stay distinct. An id with
	 * no case there yields no dialog.
	 */
	public static final int TIPSDIALOG_ATTENTION_SURVEY = 1; // 创建勘察案件提示窗口
	public static final int TIPSDIALOG_LOCATION = 2;// 开启GPS提示窗口
	public static final int TIPSDIALOG_CREATETASK_SUCCESS = 3;// 创建任务成功提示窗口
	public static final int TIPSDIALOG_CREATETASK_IMPORT_SUCCESS = 4;// 任务导入成功
	public static final int TIPSDIALOG_CREATETASK_IMPORT_FAILURE = 5;// 任务导入失败
	public static final int TIPSDIALOG_SERVICECONSTRUCTION = 6;// 业务待开通窗口
	public static final int TIPSDIALOG_ALERT = 7;// 警告窗口
	public static final int TIPSDIALOG_ATTENTION_COMPENSATE = 8; // 补偿案件提示窗口

	/**
	 * These are Bundle keys for extras; within this class, createDialog reads only DIALOG_MESSAGE,
	 * and only for TIPSDIALOG_ALERT.
	 */
	public static final String DIALOG_POSITIVEBUTTON_LISTENER = "dialog_positive_listener";
	public static final String DIALOG_NEGATIVEBUTTON_LISTENER = "dialog_negative_listener";
	public static final String DIALOG_NEUTRALBUTTON_LISTENER = "dialog_neutral_listener";
	public static final String DIALOG_POSITIVEBUTTON_TEXT = "dialog_positive_text";
	public static final String DIALOG_NEGATIVEBUTTON_TEXT = "dialog_negative_text";
	public static final String DIALOG_NEUTRALBUTTON_TEXT = "dialog_neutral_text";
	public static final String DIALOG_TITLE = "dialog_title";
	public static final String DIALOG_ICON = "dialog_icon";
	public static final String DIALOG_MESSAGE = "dialog_message";
	public static final String DIALOG_VIEW = "dialog_view";//需要一个View的地址
	public static final String DIALOG_VIEWID = "dialog_viewid";//需要系统资源ID


	/**
	 * 生成提示窗口
	 * 
	 * @param ctx
	 *            上下文
	 * @param id
	 *            相对应的常量
	 * @param extras
	 *            附加参数
	 * @return 提示窗口，未知类型时为 null
	 */
	public static Dialog createDialog(final Context ctx, int id, Bundle extras) {
		// Stays null when id matches no case, so the method returns null instead of throwing.
		AlertDialog.Builder dialog = null;
		switch (id) {
		case TIPSDIALOG_ATTENTION_SURVEY:
			dialog = new AlertDialog.Builder(ctx);
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
			dialog.setTitle(R.string.tipsdialog_attention_title_survey);
			dialog.setMessage(R.string.tipsdialog_attention_message_survey);
			dialog.setPositiveButton(R.string.tipsdialog_positive, null);
			break;

		case TIPSDIALOG_ATTENTION_COMPENSATE:
			dialog = new AlertDialog.Builder(ctx);
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
			dialog.setTitle(R.string.tipsdialog_attention_title_compensate);
			dialog.setMessage(R.string.tipsdialog_attention_message_compensate);
			dialog.setPositiveButton(R.string.tipsdialog_positive, null);
			break;

		case TIPSDIALOG_LOCATION: {
			// The checkbox state is read only when the positive button is pressed, inside the
			// listener that captures check.
			final CheckBox check = new CheckBox(ctx);
			check.setText(R.string.tipsdialog_location_checktext);
			final LinearLayout ll = new LinearLayout(ctx);
			// A FILL_PARENT width with a WRAP_CONTENT height, together with CENTER gravity,
			// centers the single checkbox across the dialog.
			ll.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			ll.setGravity(Gravity.CENTER);
			ll.addView(check);
			dialog = new AlertDialog.Builder(ctx);
			dialog.setView(ll);
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
			dialog.setTitle(R.string.tipsdialog_location_title);
			dialog.setMessage(R.string.tipsdialog_location_message);
			dialog.setPositiveButton(R.string.tipsdialog_positive,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							// Loads the settings bundle, sets AccessLocation from the checkbox and
							// saves the bundle back. Confirming with the box unchecked stores
							// false, so the prompt appears again next time.
							Bundle bundle = G
									.LoadSystemSettingPreferences(ctx);
							bundle.putBoolean("AccessLocation",
									check.isChecked());
							G.CreateSystemSettingPreferences(ctx, bundle);
						}
					});
			// Declining closes the calling screen; ctx must be an Activity here, or the cast
			// throws ClassCastException.
			dialog.setNegativeButton(R.string.tipsdialog_Negative,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							((Activity) ctx).finish();
						}
					});
			break;
		}
		case TIPSDIALOG_CREATETASK_SUCCESS:
			dialog = new AlertDialog.Builder(ctx);
			dialog.setIcon(android.R.drawable.ic_dialog_info);
			dialog.setTitle(R.string.tipsdialog_createtask_success_title);
			dialog.setMessage(R.string.tipsdialog_createtask_success_message);
			// Not cancelable, so back cannot dismiss it; the positive button is the only way out,
			// and it finishes the Activity.
			dialog.setCancelable(false);
			dialog.setPositiveButton(R.string.tipsdialog_positive,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							((Activity) ctx).finish();
						}

					});
			break;
		case TIPSDIALOG_CREATETASK_IMPORT_SUCCESS:
			dialog = new AlertDialog.Builder(ctx);
			dialog.setIcon(android.R.drawable.ic_dialog_info);
			dialog.setTitle(R.string.tipsdialog_createtask_import_success_title);
			dialog.setMessage(R.string.tipsdialog_createtask_import_success_message);
			dialog.setPositiveButton(R.string.tipsdialog_positive, null);
			break;
		case TIPSDIALOG_CREATETASK_IMPORT_FAILURE:
			dialog = new AlertDialog.Builder(ctx);
			dialog.setIcon(android.R.drawable.ic_dialog_info);
			dialog.setTitle(R.string.tipsdialog_createtask_import_failure_title);
			dialog.setMessage(R.string.tipsdialog_createtask_import_failure_message);
			// Also not cancelable, but its positive button has no listener and just dismisses the
			// dialog.
			dialog.setCancelable(false);
			dialog.setPositiveButton(R.string.tipsdialog_positive, null);
			break;

		case TIPSDIALOG_SERVICECONSTRUCTION:
			dialog = new AlertDialog.Builder(ctx);
			dialog.setIcon(android.R.drawable.ic_dialog_info);
			dialog.setTitle(R.string.tipsdialog_servicecontruction_title);
			dialog.setMessage(R.string.tipsdialog_servicecontruction_message);
			dialog.setCancelable(true);
			dialog.setPositiveButton(R.string.tipsdialog_positive, null);
			break;

		case TIPSDIALOG_ALERT:
			// extras must be non-null here; when this is reached through showDialog(ctx, id), the
			// bundle is empty and msg is null.
			String msg = extras.getString(DIALOG_MESSAGE);
			dialog = new AlertDialog.Builder(ctx);
			dialog.setIcon(android.R.drawable.ic_dialog_info);
			dialog.setTitle(R.string.tipsdialog_title);
			dialog.setMessage(msg);
			dialog.setPositiveButton(R.string.tipsdialog_positive, null);
			break;

		default:
			break;
		}
		// create() builds the dialog without showing it; showing is left to showDialog.
		return dialog == null ? null : dialog.create();
	}

	/**
	 * 
	 * @param ctx
	 *            上下文
	 * @param id
	 *            弹出窗口实现类型
	 */
	public static void showDialog(Context ctx, int id) {
		// Passes an empty Bundle rather than null, so createDialog can call getString on it.
		Bundle extras = new Bundle();
		showDialog(ctx, id, extras);
	}

	public static void showDialog(Context ctx, int id, int resId) {
		// The resource is resolved to text first, so both overloads put a String under
		// DIALOG_MESSAGE.
		showDialog(ctx, id, ctx.getString(resId));
	}

	public static void showDialog(Context ctx, int id, String messge) {
		Bundle extras = new Bundle();
		extras.putString(DIALOG_MESSAGE, messge);
		showDialog(ctx, id, extras);
	}

	/**
	 * Every overload ends here; only TIPSDIALOG_LOCATION has a check before createDialog is
	 * called.
	 */
	public static void showDialog(Context ctx, int id, Bundle extras) {
		Dialog dialog = null;
		switch (id) {
		case TIPSDIALOG_LOCATION:
			// only ask while location access has not been granted yet
			boolean AccessLocation = G
					.LoadSystemSettingPreferences(ctx).getBoolean(
							"AccessLocation");
			// Bundle.getBoolean returns false for a missing key, so the prompt appears on first
			// use; once the box has been ticked and confirmed, the prompt is skipped.
			if (!AccessLocation)
				dialog = createDialog(ctx, id, extras);
			break;

		default:
			dialog = createDialog(ctx, id, extras);
			break;
		}

		// A null dialog, from an unknown id or a skipped location prompt, is simply not shown.
		if (dialog != null) {
			dialog.show();
		}
	}
}
