/*
 * Builds a themed dialog from the custom_alert_dialog layout, sized to 90% of the screen width,
 * with setters that fill its title and message views and attach listeners to its cancel and
 * confirm buttons. Every setter looks its view up in that layout, so it relies on the content view
 * that create() installs. The resource-id overloads resolve text through the stored context and
 * forward to the String versions.
 */
package com.zenlanor.cma.clauncher.component;

import android.app.Dialog;
import android.content.Context;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zenlanor.cma.clauncher.common.Util;
import com.zenlanor.cma.clauncher.theme.R;

public class CustomAlertDialog extends Dialog{
	private Context mContext;
	/**
	 * Fraction of the screen width given to the window in create(); on a 1080-pixel-wide screen
	 * the dialog is 972 pixels wide.
	 */
	private final static float SCALE = 0.9f;


	public CustomAlertDialog(Context context) {
		super(context);
		this.mContext = context;
	}

	private CustomAlertDialog(Context context, int theme) {
		super(context, theme);
		this.mContext = context;
	}

	public static CustomAlertDialog create(Context context){
		CustomAlertDialog alertDialog = new CustomAlertDialog(context,R.style.Common_Dialog_Style);
		// The content view must be set here, before any setter runs, because the setters find
		// their views in this layout.
		alertDialog.setContentView(R.layout.custom_alert_dialog);
		int deviceWidth = Util.getScreenWidth(context);
		Window dialogWindow = alertDialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = (int) (deviceWidth * SCALE);
		dialogWindow.setAttributes(lp);
		return alertDialog;
	}

	public void setMessage(String msg){
		TextView tv = (TextView) findViewById(R.id.alert_dialog_message);
		tv.setText(msg);

	}

	public void setMessageAutoLink(String msg) {
		TextView tv = (TextView) findViewById(R.id.alert_dialog_message);
		// Linkify.ALL links web addresses, email addresses, phone numbers and map addresses; the
		// mask is set before setText so it applies to this text.
		tv.setAutoLinkMask(Linkify.ALL);       
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setText(msg);
	}

	/**
	 * Same linking and centring as the String overload, for text that already carries styling
	 * spans.
	 */
	public void setMessageAutoLink(Spanned spanned) {
		TextView tv = (TextView) findViewById(R.id.alert_dialog_message);
		tv.setAutoLinkMask(Linkify.ALL);       
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setText(spanned);
	}
	public void setMessage(int resId) {
		String msg = mContext.getString(resId);
		setMessage(msg);
	}

	public void setTitle(String title){
		TextView tv = (TextView) findViewById(R.id.alert_dialog_title);
		tv.setText(title);
	}

	@Override
	public void setTitle(int resId) {
		String title = mContext.getString(resId);
		setTitle(title);
	}

	public void setOnCancelClick(View.OnClickListener clickListener) {
		Button cancelBtn = (Button) findViewById(R.id.dialog_cancel);
		cancelBtn.setOnClickListener(clickListener);
	}

	public void setOnConfirmClick(View.OnClickListener clickListener) {
		Button confirmBtn = (Button) findViewById(R.id.dialog_confirm);
		confirmBtn.setOnClickListener(clickListener);
	}
}
