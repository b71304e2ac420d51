package com.lanrilin.ebook.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cocoreader.ebook.R;

/**
 * Dialog with a title, a message or custom view, and up to two buttons.
 */
public class UpdateDialog extends BaseDialog {

	private View buttonLayout;

	public UpdateDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Called by Builder.create with the button row view.
	 */
	protected void setButtonLayout(View view) {
		buttonLayout = view;
	}

	/**
	 * 外部请把所有需要对话框的里面的控件调用方法都放在 builder.create 后面
	 */
	public static class Builder {

		/**
		 * The settings are held here until create(). Each create() call builds a new dialog and
		 * replaces dialog and view.
		 */
		private Context context;
		private String title;
		private String message;
		private String positiveText;// 确 定 按钮文字
		private String negativeText;// 取 消 按钮文字
		private int positiveTextColor,negativeTextColor;
		private Button negativeButton, positiveButton;
		private android.content.DialogInterface.OnClickListener positiveListener, negativeListener;
		private View customView;
		UpdateDialog dialog;
		private boolean cancelable = true;
		View view;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Set the Dialog message from String
		 */
		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * Set the Dialog title from resource
		 */
		public Builder setTitle(int title) {
			this.title = (String) context.getText(title);
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		/**
		 * Set the positive button resource and it's listener
		 */
		public Builder setPositiveButton(int positiveButtonText, android.content.DialogInterface.OnClickListener listener) {
			this.positiveText = (String) context.getText(positiveButtonText);
			this.positiveListener = listener;
			return this;
		}

		/**
		 * Set the negative button resource and it's listener
		 */
		public Builder setNegativeButton(int negativeButtonText, android.content.DialogInterface.OnClickListener listener) {
			this.negativeText = (String) context.getText(negativeButtonText);
			this.negativeListener = listener;
			return this;
		}
		
		/**
		 * 外部请把所有需要对话框的里面的控件调用方法都放在 builder.create 后面
		 */
		@SuppressWarnings("deprecation")
		public UpdateDialog create() {
			// All setters must be called before create(). A button with null text is hidden, and
			// hiding either button also hides the divider line. message takes priority; customView
			// is used only when message is null.
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			dialog = new UpdateDialog(context, R.style.Dialog);
			dialog.setCancelable(cancelable);
			// Inflated with a null root, so the layout's root layout_* attributes are not applied
			// until setContentView.
			view = inflater.inflate(R.layout.update_self_dialog_layout, null);
			View lineView = view.findViewById(R.id.line);
			positiveButton = (Button) view.findViewById(R.id.positiveButton);
			negativeButton = (Button) view.findViewById(R.id.negativeButton);
			dialog.setContentView(view);
			dialog.setButtonLayout(view.findViewById(R.id.button_layout));
			// set the dialog title
			((TextView) view.findViewById(android.support.v4.R.id.title)).setText(title);
			
			// set the confirm button
			if (positiveText != null) {
				positiveButton.setText(positiveText);
				// With text but no listener, the button shows but no click handler is attached.
				if (positiveListener != null) {
					positiveButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// The listener receives the dialog, not the view. The dialog is not
							// dismissed here, so the listener must dismiss it if needed.
							positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						}
					});
				}
			} else {
				// if no confirm button just set the visibility to GONE
				positiveButton.setVisibility(View.GONE);
				lineView.setVisibility(View.GONE);
			}
			// set the cancel button
			if (negativeText != null) {
				negativeButton.setText(negativeText);
				if (negativeListener != null) {
					negativeButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
						}
					});
				}
			} else {
				// if no cancel button just set the visibility to GONE
				negativeButton.setVisibility(View.GONE);
				lineView.setVisibility(View.GONE);
			}
			// Uses isEmpty rather than null checks, so empty texts also count. The whole row is
			// hidden only when both are empty.
			if (TextUtils.isEmpty(positiveText) && TextUtils.isEmpty(negativeText))
				view.findViewById(R.id.button_layout).setVisibility(View.GONE);
			
			// A color of 0 counts as unset and keeps the layout's color.
			if (positiveTextColor != 0) {
				positiveButton.setTextColor(positiveTextColor);
			}
			if (negativeTextColor != 0) {
				negativeButton.setTextColor(negativeTextColor);
			}
			// set the content message
			if (message != null) {
				((TextView) view.findViewById(R.id.message)).setText(message);
			} else if (customView != null) {
				// if no message set
				// add the contentView to the dialog body
				((LinearLayout) view.findViewById(R.id.content)).removeAllViews();
				((LinearLayout) view.findViewById(R.id.content)).addView(customView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			return dialog;
		}

	}

}
