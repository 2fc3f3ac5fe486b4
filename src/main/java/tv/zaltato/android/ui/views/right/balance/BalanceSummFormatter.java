/*
 * Rewrites an edit field after every change as an amount with two decimals, so typed digits shift
 * in from the right. afterTextChanged strips non-digits, drops leading zeros and replaces the
 * whole text. The mFormatting flag stops the delete, clear and append calls on the Editable from
 * starting a second formatting pass inside the first.
 */
package tv.zaltato.android.ui.views.right.balance;

import android.text.Editable;
import android.text.TextWatcher;

import java.math.BigInteger;

public class BalanceSummFormatter implements TextWatcher {

    private boolean mFormatting;
    private boolean clearFlag;
    private int mLastStartLocation;
    private String mLastBeforeText;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
        if (after == 0 && s.toString().equals("+")) {
            clearFlag = true;
        }
        mLastStartLocation = start;
        mLastBeforeText = s.toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {

        String allDigitString;

        if (!mFormatting) {
            mFormatting = true;

            StringBuilder formattedString = new StringBuilder();

            int i = 0;

            while (i < editable.length()) {
                char c = editable.charAt(i);

                // Deleting a character shifts the next one into position i, so i advances only
                // past digits.
                if (!Character.isDigit(c)) {
                    editable.delete(i, i + 1);
                } else i++;
            }

            allDigitString = editable.toString();

            // strip leading zeros; an empty field stays empty
            allDigitString = allDigitString.isEmpty() ? "" : new BigInteger(allDigitString).toString();

            // Example: "0.05" followed by a typed 7 becomes digits 57 and shows 0.57. Deleting
            // back to "0.5" gives 5 and shows 0.05. An empty field shows 0.00.
            switch (allDigitString.length()) {
                case 0:
                    formattedString.append("0.00");
                    break;
                case 1:
                    formattedString.append(allDigitString);
                    formattedString.insert(0, "0.0");
                    break;
                case 2:
                    formattedString.append(allDigitString);
                    formattedString.insert(0, "0.");
                    break;
                default:
                    formattedString.append(allDigitString.substring(allDigitString.length() - 2));
                    formattedString.insert(0, ".");
                    formattedString.insert(0, allDigitString.substring(0, allDigitString.length() - 2));
                    break;
            }

            editable.clear();
            editable.append(formattedString.toString());

            mFormatting = false;
        }
    }

}
