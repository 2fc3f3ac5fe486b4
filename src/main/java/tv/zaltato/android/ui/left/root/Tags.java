/*
 * Builds the tags section of the left root menu from the shared Data tag list. makeContent fills
 * at most ten tag rows plus a trailing "next" row whose value is -1. ClickItem either expands that
 * row by the next batch of up to ten tags or toggles a tag. Toggling writes the state back to
 * Data, reports it through the callback's filter add/remove with kind 2 and to analytics, and
 * keeps the section's active flag in step with Data.isActiveTags. onClose rebuilds the list, and
 * onUpdatedTags rebinds existing rows in place.
 */
package tv.zaltato.android.ui.left.root;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.data.Data;
import tv.zaltato.android.data.Tag;
import tv.zaltato.android.utils.ActionAnalytics;

class Tags extends RootSection {

    Tags(ViewGroup holder, Callback callback, int callbackindex, int type) {
        super(holder, R.drawable.tags, R.drawable.tags_cyan, R.string.root_item_title_tags, callback, callbackindex, type);
    }

    @Override
    protected void makeContent() {
        // Rebuilds from scratch: height, item list and child views are reset first, so repeated
        // calls don't duplicate rows. Tags already selected in Data are reported to the callback
        // as filters again and shown active, and tags with entry 0 are shown disabled.
        Data data = Data.getInstance();
        if(data != null){
            int needcount = Data.getInstance().getTagsCount();
            mHeightContent = 0;
            mItems.clear();
            mContentHolder.removeAllViews();
            if(needcount>0) {
                LayoutInflater inflater = LayoutInflater.from(mHolder.getContext());
                // Only the first ten tags get rows here; with 25 tags, tags 0–9 are shown and the
                // rest wait behind the next row.
                int cnt = Math.min(needcount, 10);
                for (int i = 0; i < cnt; i++) {
                    Tag title = Data.getInstance().getTag(i);
                    if (title == null) {
                        continue;
                    }
                    OttApplication.getInstance().setDensity(false, mHolder.getResources());
                    // Interface type 1 uses the compact row layout, any other type the big one.
                    View v = inflater.inflate(mInterfaceType == 1? R.layout.left_root_item: R.layout.left_root_item_big, mHolder, false);
                    RootItem item = new RootItem();
                    item.setView(v);
                    item.setIcon((ImageView) v.findViewById(R.id.icon));
                    item.getIcon().setImageResource(R.drawable.ic_done_white);
                    item.setText((TextView) v.findViewById(R.id.title));
                    setText(item, title, false);
                    item.setValue(title.id);
                    addItem(item);
                    if (title.state) {
                        mCallback.onFilterItemAdd(item, 2);
                        item.setActive(true, false);
                    } else item.setActive(false, false);
                    if (title.entry == 0) {
                        item.setDisabled(true, false);
                    }
                }
                // A next row is added only when tags were left out. ClickItem tells it from tag
                // rows by its value -1, and it is disabled when the first hidden tag (index 10)
                // has entry 0.
                if (cnt < needcount) {
                    View v = inflater.inflate(mInterfaceType == 1? R.layout.left_root_item_next: R.layout.left_root_item_next_big, mHolder, false);
                    RootItem item = new RootItem();
                    item.setView(v);
                    item.setValue(-1);
                    item.setText(((TextView) item.getView().findViewById(R.id.title)));
                    addItem(item);
                    if (needcount > 10) {
                        Tag title = Data.getInstance().getTag(10);
                        if (title != null) {
                            item.setDisabled(title.entry == 0, false);
                        }

                    }

                }
                setActive(isActiveItems());
            }
        }
    }

    private void setText(RootItem item, Tag title, boolean click) {
        item.getText().setText(title.name);
    }

    @Override
    protected boolean isCanOpen() {
        return true;
    }

    @Override
    protected String getName() {
        return "tags";
    }

    @Override
    protected void ClickItem(Context context, int index) {
        // index is the row's position in mItems; for the next row it is also taken as the index of
        // the first tag not yet shown.
        RootItem item = mItems.get(index);
        if (item.getValue() < 0) {
            // "next" item: insert the following batch of tags in its place
            int needcount = Data.getInstance().getTagsCount() - index;
            LayoutInflater inflater = LayoutInflater.from(mHolder.getContext());
            int cnt = Math.min(needcount, 10);
            // New rows are placed by hand, starting at the next row's current Y and stacking one
            // row height apart; the content height grows with each row.
            int hourX = (int) item.getView().getY();
            int hsize = 0;
            for (int i = index; i < cnt + index; i++) {
                Tag title = Data.getInstance().getTag(i);
                if (title == null) {
                    continue;
                }
                OttApplication.getInstance().setDensity(false, mHolder.getResources());
                View v = inflater.inflate(mInterfaceType == 1? R.layout.left_root_item: R.layout.left_root_item_big, mHolder, false);
                RootItem newitem = new RootItem();
                newitem.setView(v);
                newitem.setIcon((ImageView) v.findViewById(R.id.icon));
                newitem.getIcon().setImageResource(R.drawable.ic_done_white);
                newitem.setText((TextView) v.findViewById(R.id.title));
                if (title.entry == 0) {
                    newitem.setDisabled(true, false);
                }
                newitem.setActive(title.state, false);
                setText(newitem, title, false);
                newitem.setValue(title.id);
                hsize += newitem.getHeight();
                mItems.add(i, newitem);
                mHeightContent += newitem.getHeight();
                mContentHolder.addView(v, i);
                v.setY(hourX);
                hourX += newitem.getHeight();
            }
            // The next row's disabled state follows the first tag still hidden after this batch.
            if (needcount > cnt) {
                Tag title = Data.getInstance().getTag(cnt + index);
                if (title != null) {
                    item.setDisabled(title.entry == 0, false);
                }
            }
            // The "next" row moves below the new rows only while needcount exceeds this batch.
            // Otherwise it is removed, and its height is taken off the content.
            if(needcount > cnt) {
                item.getView().setY(hourX);
            }else {
                mHeightContent -= item.getHeight();
                mItems.remove(item);
                mContentHolder.removeView(item.getView());
            }
            // Both the content and holder heights are set explicitly, then the callback is given
            // the new section height.
            mContentHolder.getLayoutParams().height = mHeightContent;
            mHolder.getLayoutParams().height = getHeight();
            mHolder.requestLayout();
            mCallback.onChangeSectionHeight(mCallbackIndex);
            mCallback.onChangeSectionNowHeight(getHeight(), mCallbackIndex);
            setActive(isActiveItems());
        } else if (item.isActive()) {
            item.setActive(false);
            OttApplication.getInstance().sendEvent("rootMenu", "tags", "item " + item.getText().getText() + " deselect");
            ActionAnalytics.getInstance().onAction(ActionAnalytics.Actions.ROOT_TAGS_DESELECT, item.getValue());
            mCallback.onFilterItemRemove(item, 2);
            Data.getInstance().setTag(item.getValue(), false);
            if(!isActiveItems())setActive(false);
        } else {
            item.setActive(true);
            OttApplication.getInstance().sendEvent("rootMenu", "tags", "item " + item.getText().getText() + " select");
            ActionAnalytics.getInstance().onAction(ActionAnalytics.Actions.ROOT_TAGS_SELECT, item.getValue());
            mCallback.onFilterItemAdd(item, 2);
            Data.getInstance().setTag(item.getValue(), true);
            if(!isActive()) setActive(true);
        }
    }

    @Override
    public void clear() {
        setActive(false);
        for (RootItem item : mItems) {
            if (item.getValue() >= 0)
                item.setActive(false);
        }
    }

    /**
     * Clears the tag in Data and deactivates the first row with the same tag id.
     */
    void setInActive(RootItem item) {
        Data.getInstance().setTag(item.getValue(), false);
        for (RootItem r : mItems) {
            if (r.getValue() == item.getValue()) {
                r.setActive(false);
                break;
            }
        }
        if (!isActiveItems())
            setActive(false);
    }

    private boolean isActiveItems() {
        return Data.getInstance().isActiveTags();
    }

    @Override
    protected void onClose() {
        makeContent();
    }

    /**
     * Pairs rows with tags by position, so row i is compared with tag i. A tag row whose id no
     * longer matches is rebound to that tag's id, name, disabled and active state. The next row
     * only refreshes its disabled flag from the tag at its own position. Rows are never added or
     * removed here, so a changed tag count shows only after makeContent runs.
     */
    synchronized void onUpdatedTags() {
        int index = 0;
        for (RootItem item : mItems) {
            Tag title = Data.getInstance().getTag(index++);
            if (title != null && item.getValue() >= 0 && item.getValue() != title.id) {
                item.setValue(title.id);
                setText(item, title, true);
                item.setDisabled(title.entry == 0, false);
                item.setActive(title.state);
            } else if (item.getValue() == -1 && title != null) {
                item.setDisabled(title.entry == 0, false);
            }
        }
    }

    void onUpdatedList() {
        onUpdatedTags();
    }

}
