/*
 * Shows a picker dialog of the stored accounts, minus the one named by the "account_name" intent
 * extra, and returns the choice to its caller. Each row splits a "Name (id)" label into two lines
 * and loads the avatar with Picasso, rounding it once it arrives. Tapping a row returns RESULT_OK
 * with the chosen "account_name"; cancelling the dialog, or having no other account, returns
 * RESULT_CANCELED. onActivityResult forwards a result for AUTH_REQUEST_CODE in the same form and
 * finishes in every case.
 */
package me.zaltato.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import me.zaltato.android.ZaltatoMeSdk;
import me.zaltato.android.account.ZaltatoMeAccount;

import tv.zaltato.android.AppSingleton;
import tv.zaltato.android.R;

public class SelectAccount extends Activity {

    /**
     * Request code that onActivityResult matches before forwarding a child's result.
     */
    private static final int AUTH_REQUEST_CODE = 5000;

    /**
     * Kept so onStart can tell whether the dialog is still on screen and avoid showing a second
     * one.
     */
    private Dialog accountsDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs every time the activity becomes visible, so the dialog is built again
        // unless the activity is finishing or the dialog is still showing.
        if (!isFinishing() && (accountsDialog == null || !accountsDialog.isShowing())) {
            showAccountsDialog(ZaltatoMeSdk.getInstance(this).getAccounts());
        }
    }

    /**
     * Builds the dialog from the given accounts; items and itemsUrl below are parallel arrays, so
     * a row's position indexes both.
     */
    private void showAccountsDialog(final ZaltatoMeAccount[] accounts) {
        Intent intent = getIntent();
        String myOwnAccountName = "";

        if (intent != null && intent.getStringExtra("account_name") != null) {
            myOwnAccountName = intent.getStringExtra("account_name");
        }

        ArrayList<ZaltatoMeAccount> accountsFiltered = new ArrayList<>();
        for (ZaltatoMeAccount account : accounts) {
            // Compares by exact name, so the account the caller already uses is left out of the
            // list.
            if (!myOwnAccountName.equals(account.name))
                accountsFiltered.add(account);
        }

        // With no other account, this returns RESULT_CANCELED and closes without showing a dialog.
        if (accountsFiltered.size() == 0) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.Dialog);
        builder.setTitle(getString(R.string.login_dialod_title));

        final String[] items = new String[accountsFiltered.size()];
        final String[] itemsUrl = new String[accountsFiltered.size()];

        for (int i = 0; i < accountsFiltered.size(); i++) {

            final ZaltatoMeAccount account = accountsFiltered.get(i);
            items[i] = account.name;
            itemsUrl[i] = account.avatar_url;
        }

        // getView inflates a fresh row for every position and does not reuse convertView.
        builder.setAdapter(new ArrayAdapter<String>(this, R.layout.dialod_account_item, items) {
                               @NonNull
                               @Override
                               public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                                   LayoutInflater inflater = LayoutInflater.from(getContext());
                                   View view = inflater.inflate(R.layout.dialod_account_item, parent, false);
                                   TextView text = view.findViewById(androidx.media.R.id.title);
                                   final ImageView imageView = view.findViewById(androidx.media.R.id.icon);

                                   // account names look like "Name (id)": show the id on a second, dimmed line
                                   String[] nameNId = items[position].split(" ");
                                   // Example: "Name Two (42)" splits into three words; the loop
                                   // rebuilds "Name Two ", then adds a newline and "(42)", and the
                                   // two deletions strip the last "(" and ")", giving "Name Two
                                   // \n42". The last word is expected to hold both brackets, as
                                   // the loader's "name (id)" labels do.
                                   if (nameNId.length > 1) {
                                       StringBuilder formatedName = new StringBuilder();
                                       for (int i = 0; i < nameNId.length - 1; i++) {
                                           formatedName.append(nameNId[i]).append(" ");
                                       }

                                       formatedName.append("\n");
                                       formatedName.append(nameNId[nameNId.length - 1]);
                                       formatedName.deleteCharAt(formatedName.lastIndexOf("("));
                                       formatedName.deleteCharAt(formatedName.lastIndexOf(")"));

                                       String stringForm = formatedName.toString();
                                       int color = text.getCurrentTextColor();
                                       SpannableString span = new SpannableString(stringForm);
                                       // Both spans run from the newline to the end, so the id
                                       // line draws at 70% size in the text colour at alpha 128,
                                       // about half opacity.
                                       span.setSpan(new RelativeSizeSpan(0.7f), stringForm.lastIndexOf("\n"), stringForm.length(), 0);
                                       span.setSpan(new ForegroundColorSpan(Color.argb(128, Color.red(color), Color.green(color), Color.blue(color))), stringForm.lastIndexOf("\n"), stringForm.length(), 0);

                                       text.setText(span);
                                   } else {
                                       text.setText(items[position]);
                                   }


                                   // Rows without an avatar URL, null or empty, show the
                                   // account_me drawable straight away.
                                   if (itemsUrl[position] != null && itemsUrl[position].length() != 0) {
                                       Picasso.get()
                                               .load(itemsUrl[position])
                                               .into(imageView, new Callback() {
                                                   @Override
                                                   public void onSuccess() {
                                                       // This assumes Picasso set a BitmapDrawable. The
                                                       // radius is half the smaller side, for example 32 for
                                                       // a 96x64 bitmap.
                                                       Bitmap _bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                                                       RoundedBitmapDrawable imageDrawable = RoundedBitmapDrawableFactory.create(getResources(), _bitmap);
                                                       // The radius here is half the larger side, 48 for a
                                                       // 96x64 bitmap, and setCircular(true) then makes the
                                                       // drawable circular.
                                                       imageDrawable.setCornerRadius(Math.max(_bitmap.getWidth(), _bitmap.getHeight()) / 2.0f);
                                                       imageDrawable.setCircular(true);
                                                       imageView.setImageDrawable(imageDrawable);
                                                   }

                                                   @Override
                                                   public void onError(Exception e) {
                                                       // A failed download falls back to the same default
                                                       // drawable as a row with no URL.
                                                       imageView.setImageResource(R.drawable.account_me);
                                                   }
                                               });
                                   } else {
                                       imageView.setImageResource(R.drawable.account_me);
                                   }

                                   return view;
                               }
                           },
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // items holds full account names, so the caller gets back exactly the name
                        // it can look up.
                        SelectAccount.this.setOk(new Intent().putExtra("account_name", items[which]));
                        finish();
                    }
                }

        );

        builder.setPositiveButton(getString(R.string.login_dialod_add), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });


        // A back press or an outside touch cancels the dialog, which returns RESULT_CANCELED and
        // closes the activity.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.e(getClass().getName(), "RES 2 ");
                setResult(Activity.RESULT_CANCELED);
                finish();
            }

        });


        // show() both creates and displays the dialog; the reference feeds the isShowing check in
        // onStart.
        accountsDialog = builder.show();

        // Records "acc_choice" as the current screen through AppSingleton once the dialog is up.
        AppSingleton.setScreen("acc_choice");
    }

    /**
     * Sets RESULT_OK with the given data; callers follow it with finish.
     */
    private void setOk(Intent intent) {
        setResult(Activity.RESULT_OK, intent);
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Any request code ends the activity; only AUTH_REQUEST_CODE changes the result, which
     * otherwise stays as last set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AUTH_REQUEST_CODE) {
            if (resultCode != RESULT_OK) {
                setResult(Activity.RESULT_CANCELED);
            } else {
                // Copies only "account_name" from the child's data into a new result intent.
                setOk(new Intent().putExtra("account_name", data.getStringExtra("account_name")));
            }
        }
        finish();
    }
}
