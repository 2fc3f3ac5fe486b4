/*
 * Holds the content provider's authority and the base content URI built from it.
 */
package tv.zaltato.android.provider;

import android.net.Uri;

public final class DataContract {

    // Unique Content Provider identifier
    public static final  String AUTHORITY = "tv.zaltato.android.data";
    public  static final Uri    CONTENT_URI = Uri.parse("content://" + DataContract.AUTHORITY);
}
