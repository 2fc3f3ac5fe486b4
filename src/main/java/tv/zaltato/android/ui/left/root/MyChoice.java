/*
 * Keeps the left-menu section that lists the user's chosen genre, tag and search filters above a
 * last item titled with root_all, which clears them all. makeContent builds that last item;
 * ItemAdd, ItemRemove and setSearch insert or drop filter items, and ClickItem drops one filter or
 * all of them when the user picks an item, reporting the choice to analytics and to the section
 * Callback. Insertions and removals are animated while the section is open and applied at once
 * otherwise. Every animation uses the one animator field, and each new animation cancels the
 * previous one. The animations move the following item views, the section's own Y and mHeightNow
 * together, then set the content holder's layout height from mHeightContent.
 */
package tv.zaltato.android.ui.left.root;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.utils.ActionAnalytics;

class MyChoice extends RootSection {
    /**
     * Item type codes stored with setType; ItemAdd uses them to pick the insertion slot and marker
     * icon, and ClickItem turns them into the event label.
     */
    static final int GENRE = 1;
    static final int TAGS = 2;
    static final int SEARCH = 3;

    /**
     * Hands the section's icon, active icon and title resources to RootSection; interface_type
     * later picks the item layout, where 1 selects left_root_item and any other value selects the
     * big layout.
     */
    MyChoice(ViewGroup holder, Callback callback,
             int callbackIndex, int interface_type) {
        super(holder,
                R.drawable.my_choice,
                R.drawable.my_choice_active,
                R.string.root_item_title_choice,
                callback, callbackIndex,
                interface_type);
    }

    @Override
    protected void makeContent() {

        // Builds the section's only initial item, titled root_all with a centred bullet icon and
        // marked active; ClickItem treats the last item in mItems as the clear-all entry, and
        // ItemAdd's insertion indexes place every filter before it.
        LayoutInflater inflater = LayoutInflater.from(mHolder.getContext());

        // Re-set density
        OttApplication.getInstance().setDensity(false, mHolder.getResources());

        View view = inflater.inflate(
                mInterfaceType == 1 ?
                        R.layout.left_root_item : R.layout.left_root_item_big, mHolder, false);

        RootItem item = new RootItem();
        item.setView(view);
        item.setText((TextView) view.findViewById(R.id.title));
        item.getText().setText(mHolder.getContext().getText(R.string.root_all));

        item.setIcon((ImageView) view.findViewById(R.id.icon));
        item.getIcon().setScaleType(ImageView.ScaleType.CENTER);
        item.getIcon().setImageResource(R.drawable.bullet_16);
        item.setActive(true);

        addItem(item);
    }

    @Override
    protected boolean isCanOpen() {
        return true;
    }

    @Override
    protected String getName() {
        return "choice";
    }

    @Override
    protected void ClickItem(Context context, int index) {
        // Out-of-range indexes are ignored.
        if (index < 0 || index >= mItems.size()) return;

        // The last item is the clear-all entry; with no filters in front of it (size 1) a click on
        // it does nothing.
        if (index == mItems.size() - 1) {
            if (mItems.size() != 1) {
                // Removes every item before it in one animated pass, e.g. with four items indexes
                // 0 to 2 go and the clear-all entry stays.
                remove(0, mItems.size() - 1);
                OttApplication.getInstance().sendEvent(
                        "rootMenu", "choice", "clear");

                ActionAnalytics.getInstance().onAction(
                        ActionAnalytics.Actions.ROOT_CHOICE_CLEAR, null);

                mCallback.onClearAllFilters();
            }
        } else if (index < mItems.size()) {

            // Any other index is a single filter: the event label is built from its title and a
            // type name, with unknown for a type outside the three codes.
            final RootItem item = mItems.get(index);
            String type;
            switch (item.getType()) {
                case GENRE:
                    type = "genre";
                    break;
                case TAGS:
                    type = "tag";
                    break;
                case SEARCH:
                    type = "search";
                    break;
                default:
                    type = "unknown";
            }
            OttApplication.getInstance().sendEvent(
                    "rootMenu", "choice", "item " + item.getText().getText() + " " + type);

            ActionAnalytics.getInstance().onAction(
                    ActionAnalytics.Actions.ROOT_CHOICE, item.getValue());

            // The callback gets the item while it is still in mItems; the animated removal
            // follows.
            mCallback.onClearFilter(context, item, item.getType());

            remove(index, 1);
        }
    }

    private ValueAnimator animator;
    /**
     * Removes count items from start at once and animates over 500 ms: the first half of the
     * 0-to-2 run fades the removed views out, the second half slides the following items up by
     * diffY while the section's Y moves down by the same amount. The callers in ClickItem never
     * include the last item, so mItems.get(start) after the removal is the first surviving item.
     */
    private void remove(final int start, final int count) {

        // Cancelling a running animation also makes Android call its onAnimationEnd, so the
        // earlier change is finished before the values below are read.
        if (animator != null) animator.cancel();

        // Snapshots taken before any change, so each frame computes from fixed starting values
        // rather than from what earlier frames wrote.
        final float mHeightNow = this.mHeightNow;
        final float yNow = this.getY();
        final ViewParent parent = this.getView().getParent();
        final View[] removeView = new View[count];
        float tmpY = 0.0f;

        for (int i = 0; i < count; i++) {
            // Reads index start each time because each removal shifts the next item into that
            // slot; tmpY keeps the Y of the first removed view, where the survivors will end up.
            RootItem it = mItems.get(start);

            if (i == 0) tmpY = it.getView().getY();

            mHeightContent -= it.getHeight();
            removeView[i] = it.getView();
            mItems.remove(start);

        }

        // With only the clear-all entry left, the section is no longer marked active and that
        // entry is, the reverse of the switch in ItemAdd.
        if (mItems.size() == 1) {
            setActive(false);
            mItems.get(0).setActive(true);
        }

        final float firstYfinal = tmpY;
        // Distance the survivors must travel up; e.g. removing two 40-pixel items starting at Y 0
        // leaves the first survivor at Y 80, so diffY is 80.
        final float diffY = mItems.get(start).getView().getY() - tmpY;
        animator = ValueAnimator.ofFloat(0.0f, 2.0f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                float value = (float) animation.getAnimatedValue();
                // Сначала убираем элементы
                if (value <= 1.0f) {
                    // Maps animated values 0 to 1 onto alpha 1 to 0 for the removed views.
                    value = 1.0f - value;
                    for (int i = 0; i < count; i++) {
                        removeView[i].setAlpha(value);
                    }
                }
                // Перемещаем оставшиеся элементы
                else {
                    // Maps 1 to 2 onto 1 to 0, so survivors start diffY below firstYfinal and
                    // arrive at it; with diffY 80, an animated value of 1.5 puts the first
                    // survivor at Y 40.
                    value = 2.0f - value;
                    float y = firstYfinal;

                    float anim_value = diffY * value;
                    // Survivors are restacked from firstYfinal by their heights, and the final y
                    // gives the content height used for mHeightNow.
                    for (int i = start; i < mItems.size(); i++) {
                        RootItem it = mItems.get(i);

                        it.getView().setY(y + anim_value);
                        y += it.getHeight();
                    }
                    MyChoice.this.mHeightNow = mHeightTitle + y;
                    if (parent instanceof View) {

                        // The section moves down by the part of diffY already covered.
                        float c_anim_y = yNow + diffY * (1.0f - value);
                        float parent_y = ((View) parent).getY();

                        // If the section's Y plus the parent's Y would rise above 0, the parent is
                        // moved up by that excess so the sum becomes 0, and the callback receives
                        // the shift.
                        if (c_anim_y + parent_y > 0) {
                            float shift = c_anim_y + parent_y;
                            parent_y -= shift;
                            ((View) parent).setY(parent_y); // Обновляем parent
                            mCallback.onChangeSectionFocus(shift);
                        }

                        MyChoice.this.setY(c_anim_y); // Обновляем presenter
                    } else MyChoice.this.setY(yNow + diffY * (1.0f - value));
                }
            }
        });

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Удаляем View
                for (int i = 0; i < count; i++) {
                    // Views leave the content holder only here, so they stay in place while
                    // fading.
                    mContentHolder.removeView(removeView[i]);
                }

                // Final positions are applied again, so a cancelled run or a last frame short of
                // the end still leaves the survivors stacked from firstYfinal.
                float y = firstYfinal;
                for (int i = start; i < mItems.size(); i++) {
                    RootItem it = mItems.get(i);
                    it.getView().setY(y);
                    y += it.getHeight();
                }

                MyChoice.this.mHeightNow = mHeightTitle + y;
                mContentHolder.getLayoutParams().height = mHeightContent;
                mContentHolder.requestLayout();

                // A non-negative focused index is reduced by the number of removed items; a
                // negative one is left unchanged.
                if (mFocusedPosition >= 0) mFocusedPosition -= count;

                mCallback.onChangeSectionHeight(mCallbackIndex);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        animator.setDuration(500);
        animator.start();
    }

    /**
     * Drops the first item matching both value and type; while the section is open its view fades
     * out and the items below slide up, otherwise the view and its height are taken out at once.
     */
    void ItemRemove(RootSection.RootItem item, int type) {

        // Ищем удаляемый итем
        for (RootSection.RootItem it : mItems) {
            if (item.getValue() == it.getValue() && it.getType() == type) {

                // The loop stops right after this removal, so the for-each iterator is not
                // advanced over the changed list.
                mItems.remove(it);

                // The view is still a child of mContentHolder here, which animateRemove needs to
                // find the children below it.
                if (mOpen) animateRemove(it.getView(), it.getHeight());
                else {
                    mHeightContent -= it.getHeight();
                    mContentHolder.removeView(it.getView());
                    mContentHolder.getLayoutParams().height = mHeightContent;
                    mContentHolder.requestLayout();
                }

                break;
            }
        }

        if (mItems.size() == 1) {
            setActive(false);
            mItems.get(0).setActive(true);
        }
    }

    /**
     * Fades one view out and slides every child below it up by viewHeight over 250 ms, moving the
     * section down by the same amount; mHeightContent drops at once, while mHeightNow shrinks
     * frame by frame.
     */
    private void animateRemove(final View view, final int viewHeight) {
        if (animator != null) animator.cancel();

        mHeightContent -= viewHeight;

        final int index = mContentHolder.indexOfChild(view); // Вычисляем количество объектов под убираемым
        final int count = mContentHolder.getChildCount();

        final float[] startY = new float[count - (index + 1)]; // Массив стартовых Y
        final View[] views = new View[count - (index + 1)]; // Массив передвигаемых View
        final float heightNow = mHeightNow; // В onAnimationUpdate() не реагирует на изменеие mHeightNow
        final float yNow = this.getY();
        final ViewParent parent = this.getView().getParent();

        for (int i = index + 1, c = 0; i < count; i++) {
            views[c] = mContentHolder.getChildAt(i);
            startY[c] = views[c].getY();
            c++;
        }

        animator = ValueAnimator.ofFloat(0.0f, viewHeight);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Сначала убираем элемент
                float currentFraction = 1 - animation.getAnimatedFraction();
                // Alpha is 1 minus twice the fraction during the first half and 0 after, e.g.
                // fraction 0.25 gives alpha 0.5.
                if (currentFraction >= 0.5f) view.setAlpha((currentFraction - 0.5f) * 2.0f);
                else view.setAlpha(0.0f);

                // Перемещаем оставшиеся элементы
                float value = (float) animation.getAnimatedValue();
                MyChoice.this.mHeightNow = heightNow - value;
                for (int i = 0; i < startY.length; i++) {
                    views[i].setY(startY[i] - value);
                }

                // Перемещаем holder
                if (parent instanceof View) {

                    float c_anim_y = yNow + value;
                    float parent_y = ((View) parent).getY();

                    // Same clamp as in remove: the parent is moved up so the section's Y plus the
                    // parent's Y stays at most 0, but no focus callback is sent here.
                    if (c_anim_y + parent_y > 0) {
                        float shift = c_anim_y + parent_y;
                        parent_y -= shift;
                        ((View) parent).setY(parent_y); // Обновляем parent
                    }

                    MyChoice.this.setY(c_anim_y); // Обновляем presenter
                } else MyChoice.this.setY(yNow + value);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Окончательно перемещаем элементы
                MyChoice.this.mHeightNow = heightNow - viewHeight;
                for (int i = 0; i < startY.length; i++) {
                    views[i].setY(startY[i] - viewHeight);
                }
                // Окончательно перемещаем holder
                MyChoice.this.setY(yNow + viewHeight);

                // Удаляем View
                mContentHolder.removeView(view);
                // The layout height takes mHeightContent, which was already reduced when the
                // animation began.
                mContentHolder.getLayoutParams().height = mHeightContent;
                mContentHolder.requestLayout();
                mCallback.onChangeSectionHeight(mCallbackIndex);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        animator.setDuration(250);

        animator.start();
    }

    /**
     * Expects the new item already inserted into mItems at index and its view not yet in the
     * holder; grows the layout heights first, then fades the view in during the second half of a
     * 250 ms run while the items after it slide down by viewHeight and the section moves up by the
     * same amount.
     */
    private void animateAdd(final View view, final int viewHeight, final int index) {
        if (animator != null) animator.cancel();

        mHeightContent += viewHeight;

        mContentHolder.getLayoutParams().height = mHeightContent;
        mHolder.getLayoutParams().height = getHeight();
        mHolder.requestLayout();

        view.setAlpha(0.0f);
        mContentHolder.addView(view, index);

        // Counts the items after the new one; ItemAdd never inserts past the last item's old slot,
        // so count is at least 1 and startY[0] exists.
        final int count = mItems.size() - 1 - index;
        final float[] startY = new float[count]; // Массив стартовых Y
        final View[] views = new View[count]; // Массив передвигаемых View
        final float heightNow = mHeightNow; // В onAnimationUpdate() не реагирует на изменеие mHeightNow
        final float yNow = this.getY();

        for (int i = 0; i < count; i++) {
            views[i] = mItems.get(index + i + 1).getView();
            startY[i] = views[i].getY();
        }

        // The new view takes the old Y of the item that now follows it, which is its spot once the
        // following items shift down.
        view.setY(startY[0]);

        animator = ValueAnimator.ofFloat(0.0f, viewHeight);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Сначала показываем элемент
                float currentFraction = animation.getAnimatedFraction();
                // The view stays transparent for the first half, then alpha rises from 0 to 1.
                if (currentFraction > 0.5f)
                    view.setAlpha((currentFraction - 0.5f) * 2.0f);

                // Перемещаем оставшиеся элементы
                float value = (float) animation.getAnimatedValue();
                MyChoice.this.mHeightNow = heightNow + value;

                for (int i = 0; i < startY.length; i++) {
                    views[i].setY(startY[i] + value);
                }

                // Перемещаем holder
                MyChoice.this.setY(yNow - value);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Окончательно показываем элемент
                view.setAlpha(1.0f);

                // Окончательно перемещаем элементы
                MyChoice.this.mHeightNow = heightNow + viewHeight;

                for (int i = 0; i < startY.length; i++) {
                    views[i].setY(startY[i] + viewHeight);
                }
                // Окончательно перемещаем holder
                MyChoice.this.setY(yNow - viewHeight);

                mCallback.onChangeSectionHeight(mCallbackIndex);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        animator.setDuration(250);
        animator.start();
    }

    /**
     * Adds a copy of item as a filter of the given type unless one with the same type and value is
     * already listed; the copy gets its own inflated view, a close icon and a type marker.
     */
    void ItemAdd(RootSection.RootItem item, int type) {

        // вначале проверяем, а есть ли такой итем в списках избранного
        for (RootSection.RootItem it : mItems) {
            if (it.getType() == type && it.getValue() == item.getValue()) return;
        }

        // вставляем в раздел выбранные жанры/теги/поиск
        if (mItems.size() == 1) {
            // The first filter marks the section active and clears the active state of the
            // clear-all entry.
            setActive(true);
            mItems.get(0).setActive(false);
        }

        // Re-set density
        OttApplication.getInstance().setDensity(false, mHolder.getResources());
        View view = LayoutInflater.from(mHolder.getContext()).inflate(
                mInterfaceType == 1 ? R.layout.left_root_item : R.layout.left_root_item_big, mHolder, false);

        // вносим в список для фильтра новый итем
        RootItem newItem = new RootItem();
        newItem.setView(view);
        newItem.setText((TextView) view.findViewById(R.id.title));
        newItem.getText().setText(item.getText().getText());
        newItem.setValue(item.getValue());
        newItem.setType(type);

        int marker = 0;
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.ic_close_white);

        int index = 0; // Позиция, на которую будет добавлен итем
        // Slots keep search first, then genres, then tags, with the clear-all entry last; an
        // unknown type goes to index 0 without a marker.
        switch (type) {
            case GENRE:
                marker = R.drawable.genres_new;
                // Устанавливаем индекс вставки
                for (int i = 0; i < mItems.size() - 1; i++) { // -1 это наш итем "All"
                    // Counts leading items up to the first tag, leaving out the clear-all entry,
                    // e.g. [search, g1, g2, t1, All] gives 3, so the genre lands before t1.
                    if (mItems.get(i).getType() == TAGS) break;
                    index++;
                }
                break;
            case TAGS:
                marker = R.drawable.tags;
                // Устанавливаем индекс вставки
                index = mItems.size() - 1; // -1 это наш итем "All";
                break;
            case SEARCH:
                marker = R.drawable.ic_filter_variant;
                index = 0;
                break;
        }

        if (marker != 0) {
            ImageView imageView = (ImageView) view.findViewById(R.id.typeIcon);
            imageView.setImageResource(marker);
            imageView.setVisibility(View.VISIBLE);
        }

        mItems.add(index, newItem);

        // An open section animates the insertion; a closed one just grows mHeightContent and the
        // holder's layout height.
        if (mOpen) animateAdd(newItem.getView(), newItem.getHeight(), index);
        else {
            mHeightContent += newItem.getHeight();
            mContentHolder.addView(newItem.getView(), index);

            mContentHolder.getLayoutParams().height = mHeightContent;
            mContentHolder.requestLayout();
        }
    }

    /**
     * Shows a non-empty string as the single search filter, changing the title of an existing
     * search item in place, and removes that item for null or empty input.
     */
    public void setSearch(String string) {

        RootItem searchItem = null;

        for (RootItem it : mItems) {
            if (it.getType() == SEARCH) {
                searchItem = it;
                break;
            }
        }

        // For null or empty input an existing search entry is removed through ItemRemove, matched
        // by the SEARCH type and the value of a new RootItem.
        if (string != null && !string.equals("")) {

            if (searchItem == null) {
                OttApplication.getInstance().setDensity(false, mHolder.getResources());
                View view = LayoutInflater.from(mHolder.getContext()).inflate(
                        mInterfaceType == 1 ? R.layout.left_root_item : R.layout.left_root_item_big, mHolder, false);

                // This item only carries the text into ItemAdd, which builds its own item and view
                // from it; no value is set on it, so the added search item has a new RootItem's
                // value.
                searchItem = new RootItem();
                searchItem.setView(view);
                searchItem.setText((TextView) view.findViewById(R.id.title));
                searchItem.getText().setText(string);

                ItemAdd(searchItem, SEARCH);
            } else {
                searchItem.getText().setText(string);
            }

        } else if (searchItem != null) ItemRemove(new RootItem(), SEARCH);
    }
}
