/*
 * Fills the lists section of the root menu with one entry per non-empty list name from Data. It
 * keeps a single entry marked active: the one whose index equals Data's current list type. A name
 * is replaced by a matching R.string resource when one exists, and a leading "!" disables the
 * entry and is stripped from its text. A click switches Data's list type, moves the active mark
 * and reports analytics events. The section itself counts as active whenever the selected list
 * index isn't 1.
 */
package tv.zaltato.android.ui.left.root;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.data.Data;
import tv.zaltato.android.utils.ActionAnalytics;

class ChannelLists extends RootSection {

    ChannelLists(ViewGroup context, RootSection.Callback callback, int visibilityStart,
                 int interfaceType) {
        super(context, R.drawable.lists, R.drawable.lists_active, R.string.root_item_title_lists, callback,
                visibilityStart, interfaceType);
    }

    @Override
    protected void makeContent() {
        int countLists = Data.getInstance().getListCount();
        final int listType = Data.getInstance().getListType();
        setActive(listType != 1);
        if (countLists > 0) {
            OttApplication.getInstance().setDensity(false, mHolder.getResources());
            final LayoutInflater inflater = LayoutInflater.from(mHolder.getContext());
            View view;
            for (int i = 0; i < countLists; i++) {
                String nameList = Data.getInstance().getListName(i);
                // Empty names get no entry, so an item's position and its list index can differ.
                // For example, names "a", "", "b" give items at positions 0 and 1 with values 0
                // and 2.
                if (nameList.length() > 0) {
                    // The raw name is used as an R.string field name. getResId returns -1 when no
                    // such field exists, and the name is then shown as is. A name starting with
                    // "!" can't be a Java field name, so it is never resolved.
                    int titleResId = getResId(nameList, R.string.class);
                    if (titleResId > 0) {
                        nameList = mHolder.getResources().getString(titleResId);
                    }
                    OttApplication.getInstance().setDensity(false, mHolder.getResources());
                    view = inflater.inflate(mInterfaceType == 1 ? R.layout.left_root_item : R.layout.left_root_item_big, mHolder, false);
                    RootItem item = new RootItem();
                    item.setView(view);
                    item.setIcon((ImageView) view.findViewById(R.id.icon));
                    item.getIcon().setScaleType(ImageView.ScaleType.CENTER);
                    item.getIcon().setImageResource(R.drawable.bullet_16);
                    item.setText((TextView) view.findViewById(R.id.title));
                    if (Character.toString(nameList.charAt(0)).equals("!")) {
                        item.setDisabled(true, false);
                        nameList = nameList.substring(1);
                    }
                    item.getText().setText(nameList);
                    // The value stores the list index, which ClickItem uses instead of the click
                    // position.
                    item.setValue(i);
                    addItem(item);
                    item.setActive(listType == i);
                }
            }
        }
    }

    @Override
    protected boolean isCanOpen() {
        return true;
    }

    @Override
    protected String getName() {
        return "lists";
    }

    @Override
    protected void ClickItem(final Context context, int position) {
        // Out-of-range positions and clicks on the list that is already selected do nothing, so no
        // events are sent for them.
        if (position >= 0 && position < mItems.size()) {
            final int filter = Data.getInstance().getListType();
            final int listIndex = mItems.get(position).getValue();
            if (filter != listIndex) {
                // The current list type is matched against the items' list indexes.
                for (RootItem item : mItems) {
                    if (item.getValue() == filter) item.setActive(false);
                }
                Data.getInstance().setListType(listIndex);
                mItems.get(position).setActive(true);
                OttApplication.getInstance().sendEvent("rootMenu",
                        "lists",
                        "item " + mItems.get(position).getText().getText());
                ActionAnalytics.getInstance().onAction(ActionAnalytics.Actions.ROOT_LISTS, position);
                setActive(listIndex != 1);
            }
        }
    }

    @Override
    public void clear() {
    }

    /**
     * Reads the static int field named resName from c by reflection; the object passed to getInt
     * is ignored for a static field. Any failure, such as a missing field, yields -1, which
     * makeContent treats as no resource.
     */
    private static int getResId(String resName, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(resName);
            return idField.getInt(idField);
        } catch (Exception e) {
            return -1;
        }
    }
}
