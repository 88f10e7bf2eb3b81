/*
 * Uses a plain text field as the extra-input control: whatever is typed becomes the extra value,
 * and fillView writes a stored value back into the field.
 */
package br.com.callanix.trackpack.tracking;

import android.view.View;
import android.widget.EditText;

/**
 * EditText UI element
 *
 */
public class EditTextUIControl implements UIControl {
	public String getExtra(View v) {
		return ((EditText) v).getText().toString();
	}

	@Override
	public void fillView(View view, String extraInfo) {
		((EditText) view).setText(extraInfo);
	}

	@Override
	public void initView(View v) {
	}
}
