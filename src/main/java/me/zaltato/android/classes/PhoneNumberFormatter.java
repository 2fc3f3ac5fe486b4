/*
 * Formats a phone field as the user types. After each edit, afterTextChanged strips the text to
 * digits, rebuilds it into the mask, writes it back into the same Editable and moves the cursor so
 * it keeps its distance from the end of the text. beforeTextChanged records the text and edit
 * start that afterTextChanged reads, so the cursor math depends on the framework calling them in
 * that order.
 */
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
		 * Set while afterTextChanged rewrites the Editable. Each delete, clear and append there
		 * fires this watcher again, and the flag makes those nested calls return at once.
		 */
		private boolean mFormatting = false;
		private boolean mSkipNextReset = false;
		/**
		 * Selection start and full text from just before the edit, written by beforeTextChanged
		 * and read back in afterTextChanged.
		 */
		private int mPreviousSelection = 0;
		private String mPreviousText = "";

		public PhoneNumberFormatter(EditText editText, OnFormatterChange listener) {
				mEditTextRef = new WeakReference<>(editText);
				mListener = listener;
		}

		@Override
		public void afterTextChanged(Editable s) {
				if (mFormatting)
						return;

				mFormatting = true;
				int oldSelection = mPreviousSelection;
				String oldText = mPreviousText;
				String newText = s.toString();
				StringBuilder sb = new StringBuilder();
				int i = 0;
				int pos;
				int end;

				// Deletes in place instead of stepping past each removal, so i stays on the
				// character that slid into the removed slot.
				while (i < s.length()) {
						if (!Character.isDigit(s.charAt(i)))
								s.delete(i, i + 1);
						else
								i++;
				}

				String tempText = s.toString();
				int tempLength = tempText.length();

				// Fewer than three digits, including none, resets the field to the bare prefix
				// "+38".
				if (tempLength < 3) {
						s.clear();
						s.append("+38");
				} else if (tempLength > 10 && !tempText.startsWith("38") || tempLength > 12) {
						s.clear();
						s.append(tempText);
				} else if (tempText.equals("1") && mSkipNextReset) {
						s.clear();
						mSkipNextReset = false;
				} else {
						// Digits "380501234567" build "+38 (050) 123-45-67". Digits without a leading
						// "38" get no prefix.
						if (tempText.startsWith("38")) {
								i = 2;
								sb.append("+38 ");
						} else
								i = 0;

						// Each step takes digits only if some remain, so partial input gets a
						// partial mask. Digits "3805" give "+38 (05", and ") " is added only once
						// a digit follows the bracket's three.
						if (tempLength - i > 0) {
								end = i + 1;
								sb.append('(').append(tempText.substring(i, end));
						} else
								end = i;

						if (tempLength - end > 0) {
								pos = end + 1;
								sb.append(tempText.substring(end, pos));
						} else
								pos = end;

						if (tempLength - pos > 0) {
								end = pos + 1;
								sb.append(tempText.substring(pos, end)).append(tempLength - pos > 1 ? ") " : "");
								pos = end;
						}

						if (tempLength - pos > 3) {
								end = pos + 3;
								sb.append(tempText.substring(pos, end)).append('-');
								pos = end;

								if (tempLength - pos > 2) {
										end = pos + 2;
										sb.append(tempText.substring(pos, end)).append('-');
										pos = end;
								}
						}

						if (tempLength > pos)
								sb.append(tempText.substring(pos));

						s.clear();
						s.append(sb.toString());
				}

				String formatted = s.toString();
				EditText textView = mEditTextRef.get();

				if (newText.length() > oldText.length()) {
						// Keeps the cursor as far from the end as it was before the edit. Typing
						// "0" at the end of "+38 (05" (length 7, cursor 7) gives "+38 (050", and 8
						// - (7 - 7) puts the cursor at 8.
						int cursor = formatted.length() - (oldText.length() - oldSelection);
						if (textView != null)
								textView.setSelection(Math.min(cursor < 0 ? 0 : cursor, formatted.length()));
				} else {
						// Characters removed: if the cursor would land just after a separator, it
						// steps back one so it sits after a digit.
						int cursor = formatted.length() - (newText.length() - oldSelection);
						int target = (cursor <= 0 || cursor > formatted.length() || Character.isDigit(formatted.charAt(cursor - 1))) ? cursor : cursor - 1;
						if (textView != null)
								textView.setSelection(Math.min(target < 0 ? 0 : target, formatted.length()));
				}

				mFormatting = false;

				// Called after mFormatting is cleared, so any edit the listener makes is formatted
				// like any other.
				if (mListener != null)
						mListener.onDigitsString(formatted.replaceAll("[^0-9]+", ""));
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if (after == 0 && s.toString().equals("+ "))
						mSkipNextReset = true;

				mPreviousSelection = start;
				mPreviousText = s.toString();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
}
