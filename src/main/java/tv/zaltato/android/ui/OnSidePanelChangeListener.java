/*
 * Callback for root width changes with an interpolation value, and for root horizontal
 * translation.
 */
package tv.zaltato.android.ui;

public interface OnSidePanelChangeListener {
    void onChangeRootWidth(int width, float xInterpolation);
    void onXChange(float rootXTranslation);
}
