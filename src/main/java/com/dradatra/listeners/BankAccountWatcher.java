/*
 * Text watcher that regroups an EditText after every edit. All spaces are stripped, a space goes
 * before every fourth character, and the text is replaced only when it differs.
 */
package com.dradatra.listeners;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Shows a card number in groups of four, e.g. 6222021234567 as "6222 0212 3456 7".
 */
public class BankAccountWatcher implements TextWatcher {
	private EditText mEditText;

	public BankAccountWatcher(EditText editText) {
		mEditText = editText;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		String digits = s.toString().replace(" ", "");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < digits.length(); i++) {
			// Positions 4, 8, 12 and so on get a space before them, e.g. 12345 becomes 1234 5.
			if (i > 0 && i % 4 == 0) {
				sb.append(' ');
			}
			sb.append(digits.charAt(i));
		}
		String text = sb.toString();
		// setText calls this again, and then the text is already grouped, so it stops there.
		if (!text.equals(s.toString())) {
			mEditText.setText(text);
			// Moves the cursor to the end so typing continues after the last character.
			mEditText.setSelection(mEditText.getText().length());
		}
	}
}
