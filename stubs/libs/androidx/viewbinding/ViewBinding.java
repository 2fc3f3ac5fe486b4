// Stand-in for androidx.viewbinding.ViewBinding (the Android Gradle plugin's viewbinding artifact,
// which no registry here serves): the interface the app's binding classes and the
// viewbindingpropertydelegate library share.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
