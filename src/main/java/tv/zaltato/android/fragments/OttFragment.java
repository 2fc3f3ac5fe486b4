/*
 * Base fragment with key hooks for subclasses; both return false, meaning not handled.
 */
package tv.zaltato.android.fragments;

import android.app.Fragment;
import android.view.KeyEvent;

public class OttFragment extends Fragment {
    public boolean KeyUp(int keyCode, KeyEvent event) { return false; }
    public boolean KeyDown(int keyCode, KeyEvent event) { return false; }
}
