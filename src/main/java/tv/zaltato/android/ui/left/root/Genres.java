/*
 * Fills the genres section of the root menu with one entry per genre in Data and acts as a
 * multi-select filter. Each item's value is the genre id, and its active mark mirrors the genre's
 * state flag. Selecting or deselecting an item updates Data.setGenre and tells mCallback through
 * onFilterItemAdd or onFilterItemRemove with filter type 1. The section stays active while at
 * least one item is active. setInActive deselects a genre by id, and onUpdatedGenres refreshes
 * existing items from Data by position.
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
import tv.zaltato.android.data.Genre;
import tv.zaltato.android.utils.ActionAnalytics;

class Genres extends RootSection {

    Genres(ViewGroup context, Callback callback, int visibilityStart, int interfaceType) {
        super(context, R.drawable.genres_new, R.drawable.genres_cyan_new,
                R.string.root_item_title_genres, callback, visibilityStart, interfaceType);
    }

    @Override
    protected void makeContent() {
        if (Data.getInstance() != null) {
            int countGenres = Data.getInstance().getGenresCount();
            Genre genre;
            RootItem item;
            View view;
            if (countGenres > 0) {
                LayoutInflater inflater = LayoutInflater.from(mHolder.getContext());
                for (int i = 0; i < countGenres; i++) {
                    genre = Data.getInstance().getGenre(i);
                    OttApplication.getInstance().setDensity(false, mHolder.getResources());
                    view = inflater.inflate(mInterfaceType == 1 ? R.layout.left_root_item : R.layout.left_root_item_big, mHolder, false);
                    item = new RootItem();
                    item.setView(view);
                    item.setIcon((ImageView) view.findViewById(R.id.icon));
                    item.getIcon().setImageResource(R.drawable.ic_done_white);
                    item.setText((TextView) view.findViewById(R.id.title));
                    // Unlike in ChannelLists, a genre with an empty name still gets an entry, with
                    // empty text.
                    String nameGenre = genre.name;
                    if (nameGenre.length() > 0) {
                        if (Character.toString(nameGenre.charAt(0)).equals("!")) {
                            item.setDisabled(true, false);
                            nameGenre = nameGenre.substring(1);
                        }
                    }
                    item.getText().setText(nameGenre);
                    // The value is the genre id, not the index. setInActive and Data.setGenre both
                    // work by this id.
                    item.setValue(genre.id);
                    addItem(item);
                    if (genre.state) {
                        // Genres that are already on when the list is built are reported to
                        // mCallback too, so its filter set starts out matching Data.
                        mCallback.onFilterItemAdd(item, 1);
                        item.setActive(true);
                    } else {
                        item.setActive(false);
                    }
                }
                setActive(isActiveItems());
            }
        }
    }

    private boolean isActiveItems() {
        for (RootItem item : mItems) {
            if (item.isActive()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean isCanOpen() {
        return true;
    }

    @Override
    protected String getName() {
        return "genres";
    }

    @Override
    protected void ClickItem(Context context, int i) {
        if (Data.getInstance() != null) {
            RootItem rootItem;
            rootItem = mItems.get(i);
            // A click toggles the item: an active item is deselected, and any other item is
            // selected.
            if (rootItem.isActive()) {
                rootItem.setActive(false);
                OttApplication.getInstance().sendEvent("rootMenu",
                        "genres",
                        "item " + rootItem.getText().getText() + " deselect");
                ActionAnalytics.getInstance().onAction(ActionAnalytics.Actions.ROOT_GENRES_DESELECT, rootItem.getValue());
                // The item is switched off before isActiveItems runs, so the scan already sees it
                // as inactive. If it was the last active item, the section goes inactive.
                if (!isActiveItems()) {
                    setActive(false);
                }
                mCallback.onFilterItemRemove(rootItem, 1);
                Data.getInstance().setGenre(rootItem.getValue(), false);
            } else {
                rootItem.setActive(true);
                OttApplication.getInstance().sendEvent("rootMenu",
                        "genres",
                        "item " + rootItem.getText().getText() + " select");
                ActionAnalytics.getInstance().onAction(ActionAnalytics.Actions.ROOT_GENRES_SELECT, rootItem.getValue());
                if (!isActive()) {
                    setActive(true);
                }
                mCallback.onFilterItemAdd(rootItem, 1);
                Data.getInstance().setGenre(rootItem.getValue(), true);
            }
        }
    }

    @Override
    public void clear() {
        setActive(false);
        for (RootItem item : mItems) {
            item.setActive(false);
        }
    }

    /**
     * Deselects the item with the same genre id as item, which may be a different RootItem
     * instance, and clears that genre in Data. It stops at the first match. Unlike ClickItem, it
     * does not notify mCallback or send events.
     */
    void setInActive(RootItem item) {
        for (RootItem item1 : mItems) {
            if (item1.getValue() == item.getValue()) {
                Data.getInstance().setGenre(item.getValue(), false);
                item1.setActive(false);
                if (!isActiveItems()) {
                    setActive(false);
                }
                break;
            }
        }
    }

    /**
     * Refreshes existing items in place, pairing each one with Data's genre at the same position,
     * so Data is expected to hold at least as many genres as there are items. The id is always
     * updated; the disabled state, text and active mark change only for a non-empty name.
     */
    void onUpdatedGenres() {
        int i = 0;
        for (RootItem item : mItems) {
            Genre genre = Data.getInstance().getGenre(i++);
            item.setValue(genre.id);
            String nameGenre = genre.name;
            if (nameGenre.length() > 0) {
                if (Character.toString(nameGenre.charAt(0)).equals("!")) {
                    item.setDisabled(true, false);
                    nameGenre = nameGenre.substring(1);
                } else {
                    item.setDisabled(false, false);
                }
                item.getText().setText(nameGenre);
                item.setActive(genre.state);
            }
        }
    }
}
