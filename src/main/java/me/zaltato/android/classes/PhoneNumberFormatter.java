package me.zaltato.android.classes;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.lang.ref.WeakReference;

/**
 * Keeps only digits in the phone field and formats them as "+38 (xxx) xxx-xx-xx", restoring the
 * cursor position after each edit. After each edit the listener gets the digits of the number, e.g.
 * "380501234567" for "+38 (050) 123-45-67".
 */
public class PhoneNumberFormatter implements TextWatcher {

		/** Получает цифры номера после каждого изменения поля */
		public interface OnFormatterChange {
				void onDigitsString(String digits);
		}

		private final WeakReference<EditText> mEditTextRef;
		private final OnFormatterChange mListener;

		/**
		 * Set while this watcher rewrites the Editable. Each delete/append re-enters
		 * afterTextChanged, and the flag makes those nested calls return at once.
		 */
		private boolean mFormatting = false;
		private boolean mSkipNextReset = false;
		private int mPreviousSelection = 0;
		private String mPreviousText = "";

		public PhoneNumberFormatter(EditText editText, OnFormatterChange listener) {
				mEditTextRef = new WeakReference<>(editText);
				mListener = listener;
		}

		@Override
		public void afterTextChanged(Editable str) {
				if (mFormatting)
						return;

				mFormatting = true;
				int oldSelection = mPreviousSelection;
				String oldText = mPreviousText;
				String newText = str.toString();
				StringBuilder sb = new StringBuilder();
				int i = 0;
				int i2;
				int i3;

				while (i < str.length()) {
						if (!Character.isDigit(str.charAt(i)))
								str.delete(i, i + 1);
						else
								i++;
				}

				String tempText = str.toString();
				int tempLength = tempText.length();

				// Fewer than 3 digits resets the field to the bare "+38" prefix.
				if (tempLength < 3) {
						str.clear();
						str.append("+38");
				} else if (tempLength > 10 && !tempText.startsWith("38") || tempLength > 12) {
						str.clear();
						str.append(tempText);
				} else if (tempText.equals("1") && mSkipNextReset) {
						str.clear();
						mSkipNextReset = false;
				} else {
						// Digits "380501234567" build "+38 (050) 123-45-67". Digits without a leading
						// "38" get no prefix.
						if (tempText.startsWith("38")) {
								i = 2;
								sb.append("+38 ");
						} else
								i = 0;

						if (tempLength - i > 0) {
								i3 = i + 1;
								sb.append('(').append(tempText.substring(i, i3));
						} else
								i3 = i;

						if (tempLength - i3 > 0) {
								i2 = i3 + 1;
								sb.append(tempText.substring(i3, i2));
						} else
								i2 = i3;

						if (tempLength - i2 > 0) {
								i3 = i2 + 1;
								sb.append(tempText.substring(i2, i3)).append(tempLength - i2 > 1 ? ") " : "");
								i2 = i3;
						}

						if (tempLength - i2 > 3) {
								i3 = i2 + 3;
								sb.append(tempText.substring(i2, i3)).append('-');
								i2 = i3;

								if (tempLength - i2 > 2) {
										i3 = i2 + 2;
										sb.append(tempText.substring(i2, i3)).append('-');
										i2 = i3;
								}
						}

						if (tempLength > i2)
								sb.append(tempText.substring(i2));

						str.clear();
						str.append(sb.toString());
				}

				String newText2 = str.toString();
				// Held weakly. If the EditText is gone, the text is still formatted but the cursor is
				// not moved.
				EditText textView = mEditTextRef.get();

				if (newText.length() > oldText.length()) {
						// Characters added: keep the same count of characters after the cursor as
						// before the edit, clamped to 0.
						int abs = newText2.length() - (oldText.length() - oldSelection);
						if (textView != null)
								textView.setSelection(Math.min(abs < 0 ? 0 : abs, newText2.length()));
				} else {
						// Characters removed: if the cursor would land just after a separator, it
						// steps back one so it sits after a digit.
						int cursor = newText2.length() - (newText.length() - oldSelection);
						int cursor2 = (cursor <= 0 || cursor > newText2.length() || Character.isDigit(newText2.charAt(cursor - 1))) ? cursor : cursor - 1;
						if (textView != null)
								textView.setSelection(Math.min(cursor2 < 0 ? 0 : cursor2, newText2.length()));
				}

				mFormatting = false;

				if (mListener != null)
						mListener.onDigitsString(newText2.replaceAll("[^0-9]+", ""));
		}

		@Override
		public void beforeTextChanged(CharSequence str, int start, int count, int after) {
				// after == 0 means a deletion. The edit start and the old text are saved for the
				// cursor maths in afterTextChanged.
				if (after == 0 && str.toString().equals("+ "))
						mSkipNextReset = true;

				mPreviousSelection = start;
				mPreviousText = str.toString();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
}
