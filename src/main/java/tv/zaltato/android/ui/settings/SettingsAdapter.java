/*
 * Feeds a RecyclerView with the children of one Settings.SettingsItem, starting from the root item
 * of the Settings singleton, and tracks one selected position that always skips header children of
 * type 120. Callers move the selection with selectNext or selectPrev, read it with
 * getSelectedPosition, and swap in another level with setItem, which rebinds everything. Each bind
 * fills title and description from string resource ids. For rows that are a SettingsItemView, it
 * also marks the selected row, shows a switch or radio for types 131 and 132, and summarises
 * chosen children for types 122 and 121. mShowHover is only stored, and rows pick it up on their
 * next bind.
 */
package tv.zaltato.android.ui.settings;

import android.content.res.Resources;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.utils.Settings;

class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private class ItemHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final TextView description;

        /**
         * description stays null when the inflated layout has no TextView with that id, so only
         * layouts that have one can take description text.
         */
        ItemHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            final View description = itemView.findViewById(R.id.description);
            if(description instanceof TextView) {
                this.description = (TextView) description;
            } else {
                this.description = null;
            }
        }

    }

    /**
     * NO_POSITION means no row is selected; the constructor replaces it with the first non-header
     * child.
     */
    private int selectPosition = RecyclerView.NO_POSITION;
    private boolean mShowHover = true;

    private Settings.SettingsItem mItem;

    SettingsAdapter() {
        mItem = Settings.getInstance().getItem();
        selectNext();
    }

    @Override
    public int getItemViewType(int position) {
        // The child's type number doubles as the view type: 120 inflates the header layout, every
        // other value the button layout.
        return mItem.getChild(position).type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        OttApplication.getInstance().setDensity(false, parent.getResources());
        final View item = LayoutInflater.from(parent.getContext()).inflate(viewType == 120 ? R.layout.setting_header_v2 : R.layout.setting_button, parent, false);
        return new ItemHolder(item);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Settings.SettingsItem item = mItem.getChild(position);
        if(holder instanceof ItemHolder) {
            final Resources res = holder.itemView.getResources();
            OttApplication.getInstance().setDensity(false, res);
            // Rows whose root is not a SettingsItemView get only their title set below.
            if (holder.itemView instanceof SettingsItemView) {
                ((SettingsItemView) holder.itemView).select(selectPosition == position);
                // Resource ids above zero count as present; a non-null formatted value is passed
                // as the string's format argument.
                if (item.description > 0) {
                    ((ItemHolder) holder).description.setVisibility(View.VISIBLE);
                    if (item.formatedValueDescription != null) {
                        ((ItemHolder) holder).description.setText(res.getString(item.description, item.formatedValueDescription));
                    } else {
                        ((ItemHolder) holder).description.setText(res.getString(item.description));
                    }
                } else {
                    ((ItemHolder) holder).description.setVisibility(View.GONE);
                }
                switch (item.type) {
                    // The description becomes the title of the first child whose value equals the
                    // item's value; with no match the description set above stays.
                    case 122:
                        // show the title of the child whose value is currently chosen
                        for (int i=0; i<item.getChildsCount(); i++) {
                            final Settings.SettingsItem it = item.getChild(i);
                            if(item.value.equals(it.value)) {
                                ((ItemHolder) holder).description.setVisibility(View.VISIBLE);
                                ((ItemHolder) holder).description.setText(res.getString(it.title));
                                break;
                            }
                        }
                        ((SettingsItemView) holder.itemView).setType(item.type, item.checked);
                        break;
                    case 131:
                        ((SettingsItemView) holder.itemView).setType(item.type, item.checked);
                        break;
                    case 132:
                        ((SettingsItemView) holder.itemView).setType(item.type, item.checked);
                        break;
                    // For example checked children titled "Sound" and "Video" give "Sound, video":
                    // the first title keeps its case, later ones are lower-cased. With none
                    // checked the description set above stays.
                    case 121:
                        // list the titles of all checked children
                        String text = "";
                        for(int i=0; i < item.getChildsCount(); i++) {
                            final Settings.SettingsItem it = item.getChild(i);
                            if(it.checked) {
                                if(text.length() > 0) {
                                    text += ", " + res.getString(it.title).toLowerCase();
                                } else {
                                    text += res.getString(it.title);
                                }
                            }
                        }
                        if(text.length() > 0) {
                            ((ItemHolder) holder).description.setVisibility(View.VISIBLE);
                            ((ItemHolder) holder).description.setText(text);
                        }
                        break;
                }
                ((SettingsItemView) holder.itemView).showHover(mShowHover);
            }
            if(item.title > 0) {
                if(item.formatedValueTitle != null) {
                    ((ItemHolder) holder).title.setText(res.getString(item.title, item.formatedValueTitle));
                } else {
                    ((ItemHolder) holder).title.setText(res.getString(item.title));
                }
            } else {
                ((ItemHolder) holder).title.setText("");
            }
        }
    }

    @Override
    public int getItemCount() {
        return mItem != null ? mItem.getChildsCount() : 0;
    }

    /**
     * A negative position restarts the scan at 0, and one at or past the end restarts it at the
     * last index. For types [120, 131, 120, 132], position 1 skips header 2 and returns 3; from 3
     * nothing follows, so 3 stays.
     */
    int selectNext() {
        if(selectPosition < 0) {
            selectPosition = RecyclerView.NO_POSITION;
        } else if(selectPosition >= getItemCount()) {
            selectPosition = getItemCount() - 2;
        }
        // headers (type 120) are skipped
        for(int i = selectPosition < 0 ? 0 : selectPosition + 1; i< mItem.getChildsCount(); i++) {
            if(mItem.getChild(i).type != 120) {
                return selectPosition = i;
            }
        }
        return selectPosition;
    }

    /**
     * A negative position becomes 1 so the scan begins at 0, and one past the end scans from the
     * last index. For types [120, 131, 120, 132], position 3 skips header 2 and returns 1; from 1
     * only header 0 remains, so 1 stays.
     */
    int selectPrev() {
        if(selectPosition < 0) {
            selectPosition = 1;
        } else if(selectPosition >= getItemCount()) {
            selectPosition = getItemCount();
        }
        for(int i = selectPosition < getItemCount() ? selectPosition - 1 : getItemCount() - 1; i >= 0; i--) {
            if(mItem.getChild(i).type != 120) {
                return selectPosition = i;
            }
        }
        return selectPosition;
    }

    int getSelectedPosition() {
        return selectPosition;
    }

    Settings.SettingsItem getItem(int position) {
        return mItem.getChild(position);
    }

    Settings.SettingsItem getItem() {
        return mItem;
    }

    public void setItem(Settings.SettingsItem item) {
        setItem(item, RecyclerView.NO_POSITION);
    }

    /**
     * An out-of-range position selects the first non-header child; an in-range one is kept as
     * given, even if it is a header.
     */
    void setItem(Settings.SettingsItem item, int position) {
        mItem = item;
        if(position < 0 || position >= getItemCount()) {
            selectPosition = RecyclerView.NO_POSITION;
            selectNext();
        } else {
            selectPosition = position;
        }
        // The whole child list may differ, so every row is rebound rather than single items.
        notifyDataSetChanged();
    }

    void showHover(boolean show) {
        mShowHover = show;
    }

}
