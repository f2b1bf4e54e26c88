/*
 * A preference that shows the credentials layout as a dialog and saves nothing itself. The view is
 * kept when the dialog is bound so its two text fields can be read on close. Only a positive close
 * passes the typed username and password to the listener.
 */
package com.torterex.android.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.torterex.android.R;

public class CredentialsDialogPreference extends DialogPreference {
	public interface Listener {
		void onCredentials(String username, String password);
	}
	private static final Listener EMPTY_LISTENER = new Listener() {
		@Override
		public void onCredentials(String username, String password) {
		}
	};
	
	private View mView;
	private Listener mListener = EMPTY_LISTENER;
	
	public CredentialsDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setPersistent(false);
		setDialogLayoutResource(R.layout.dialog_credentials);
	}
	
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		mView = view;
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		
		if (positiveResult)
			mListener.onCredentials(
					((EditText)mView.findViewById(R.id.txt_credentials_username)).getText().toString(),
					((EditText)mView.findViewById(R.id.txt_credentials_password)).getText().toString()
				);
	}
	
	public void setListener(Listener listener) {
		// Passing null restores the no-op listener, so onDialogClosed can call mListener without a
		// null check.
		mListener = listener == null ? EMPTY_LISTENER : listener;
	}
}
