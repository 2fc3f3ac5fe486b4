/*
 * Row holder whose bind and programme-change hooks are both empty, so it fills no channel text,
 * progress or thumbnail.
 */
package tv.zaltato.android.ui.left.list.holders;

import android.view.View;

/**
 * класс для строки без текста
 */
public class ListItemHolderLogo extends ListItemHolder {

    public ListItemHolderLogo(View v, int type, int[] selectorColor, int[] activeColor) {
        super(v, type, selectorColor, activeColor);
    }

    @Override
    protected void setInternal() {

    }

    @Override
    public void onEpgChange() {

    }
}
