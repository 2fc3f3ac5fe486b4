/*
 * Extends the channel row with program guide data: current and next titles, descriptions, tags,
 * times, a progress bar and a thumbnail strip. The show mode given to the constructor (1 to 4)
 * fixes where the text and thumbnail layouts sit. type picks which block is in view: the now block
 * for 0, the next block otherwise. In modes 1 and 3 the blocks sit side by side and the offset x
 * slides them together through setTypeX. In mode 2 they are parked off to the left and slide in
 * when the row gets focus. setInternal fills everything from channel.now and channel.next and runs
 * again on binding, activation changes and guide updates.
 */
package tv.zaltato.android.ui.left.list.holders;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tv.zaltato.android.R;
import tv.zaltato.android.data.Channel;
import tv.zaltato.android.ui.left.list.ListProgress;
import tv.zaltato.android.utils.StaticHelper;

public class ListItemHolderN extends ListItemHolder {
    /**
     * 1 = now, thumbnails, next in a row; 2 = slide in on focus; 3 = now and next with no
     * thumbnails in the offsets; 4 = thumbnails only.
     */
    private final int mShowMode;
    private final TextView nowTitle;
    private final TextView nextTitle;
    private final TextView nowStart;
    private final TextView nowStartTime;
    private final TextView nextStartTime;
    private final TextView nowDescription;
    private final TextView nextDescription;
    private final TextView nowTags;
    private final TextView nextTags;
    private final View nowTextLayout;
    private final View nextTextLayout;
    private final View thumbLayout;
    private Thumbs thumbs;
    /**
     * Zero when the layout has no thumbnail strip, so the offsets below simply leave it out.
     */
    private int thumbsWidth;
    private ListProgress progress;
    /**
     * Static formatters shared by all rows. SimpleDateFormat is not thread-safe, and here it is
     * only used from view callbacks. The first two characters of this pattern are a literal
     * prefix, which getNowTime tints.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("до HH:mm", Locale
            .getDefault());
    private static SimpleDateFormat dateFormatSimple = new SimpleDateFormat("HH:mm  ", Locale
            .getDefault());
    private boolean mFocused;
    /**
     * Horizontal offset in pixels applied by setTypeX. 0 shows the now block; nowTextWidth +
     * thumbsWidth shows the next block.
     */
    private float x = 0;
    private int nowTextWidth;

    public ListItemHolderN(View v, int mode, int type, int[] selectorColor, int[] activeColor) {
        super(v, type, selectorColor, activeColor);
        mShowMode = mode;

        nowTextLayout = itemView.findViewById(R.id.nowTextLayout);
        View nowTextLayoutHolder = itemView.findViewById(R.id.nowTextLayoutHolder);
        nextTextLayout = itemView.findViewById(R.id.nextTextLayout);
        thumbLayout = itemView.findViewById(R.id.thumbLayout);
        thumbs = (Thumbs) itemView.findViewById(R.id.thumb);

        nowTitle = (TextView) itemView.findViewById(R.id.title);
        nextTitle = (TextView) itemView.findViewById(R.id.nextTitle);
        nowDescription = (TextView) itemView.findViewById(R.id.description);
        nextDescription = (TextView) itemView.findViewById(R.id.nextDescription);
        nowStart = (TextView) itemView.findViewById(R.id.nowStart);
        nowStartTime = (TextView) itemView.findViewById(R.id.startTime);
        nextStartTime = (TextView) itemView.findViewById(R.id.nextStartTime);
        nowTags = (TextView) itemView.findViewById(R.id.tags);
        nextTags = (TextView) itemView.findViewById(R.id.nextTags);
        progress = (ListProgress) itemView.findViewById(R.id.timeProgress);

        View logoHolder = itemView.findViewById(R.id.logoHolder);
        // Layout-param widths are used as pixel sizes, so the layout must give fixed values here;
        // MATCH_PARENT or WRAP_CONTENT would read as -1 or -2.
        int logotWidth = logoHolder.getLayoutParams().width;
        nowTextWidth = nowTextLayout.getLayoutParams().width;
        thumbsWidth = (thumbLayout != null ? thumbLayout.getLayoutParams().width : 0);
        this.type = type;

        // 16dp in pixels, for example 32 px at density 2. It is used as text padding and, in mode
        // 4, as the gap after the logo.
        int dpWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, nowTextLayout.getResources().getDisplayMetrics());

        mActive.setBackgroundColor(Color.argb(activeColor[0], activeColor[1], activeColor[2], activeColor[3]));

        // Mode 2 starts with both text blocks and the thumbnails pushed left by their own width,
        // and the now block transparent, so setFocused can slide them in. The active marker covers
        // only the logo.
        if (mode == 2) {
            if (nowStartTime != null)
                nowStartTime.setVisibility(View.GONE);
            nowStart.setVisibility(View.VISIBLE);
            if (thumbLayout != null) {
                thumbLayout.setVisibility(View.VISIBLE);
                thumbLayout.setX(-thumbsWidth);
            }
            nowTextLayout.setPadding(dpWidth, 0, dpWidth, 0);
            nextTextLayout.setPadding(dpWidth, 0, dpWidth, 0);
            nowTextLayoutHolder.setX(logotWidth);
            nowTextLayoutHolder.setVisibility(View.VISIBLE);
            nowTextLayoutHolder.getLayoutParams().width = nowTextWidth;
            nowTextLayout.setAlpha(0);
            nowTextLayout.setX(-nowTextWidth);
            nowTextLayout.setVisibility(View.VISIBLE);
            nextTextLayout.setX(-nowTextWidth);
            mActive.getLayoutParams().width = logotWidth;
        } else if (mode == 3) {
            // The next block waits one text width to the right of the now block, and the marker
            // spans the logo and the text.
            nextTextLayout.setX(nowTextWidth);
            nowTextLayout.setX(0);
            mActive.getLayoutParams().width = nowTextWidth + logotWidth;
            nowTextLayoutHolder.setX(logotWidth);
        } else if (mode == 4) {
            // Text is hidden and the thumbnails sit right of the logo after the 16dp gap; the
            // marker spans all three.
            nowTextLayout.setVisibility(View.GONE);
            nextTextLayout.setVisibility(View.GONE);
            if (nowStartTime != null)
                nowStartTime.setVisibility(View.GONE);

            mActive.getLayoutParams().width = thumbsWidth + logotWidth + dpWidth;
            if (thumbLayout != null)
                thumbLayout.setX(logotWidth + dpWidth);
        } else if (mode == 1) {
            // The order is now text, then thumbnails, then next text; the marker spans the whole
            // row.
            nextTextLayout.setX(nowTextWidth + thumbsWidth);
            nowTextLayoutHolder.setX(logotWidth);
            mActive.getLayoutParams().width = nowTextWidth + logotWidth + thumbsWidth;
            if (thumbLayout != null) {
                thumbLayout.setX(nowTextWidth);
            }
        }

        // This first offset is replaced by setInternal's 0 or nowTextWidth + thumbsWidth once a
        // channel is bound.
        if (type == 0)
            x = logotWidth;
        else
            x = getX();

        setTypeX();
    }

    int getX() {
        return nowTextWidth;
    }

    @Override
    void onDetach() {
        // Afterwards updateScreen and updateGraph return early, because they check thumbs for
        // null.
        progress = null;
        thumbs = null;
        super.onDetach();
    }

    @Override
    public void setFocused(boolean focused, long delay) {
        super.setFocused(focused, delay);
        // The base class refreshes the icons on every call, but the slide runs only when focus
        // actually changes.
        if (mFocused != focused) {
            mFocused = focused;

            if (mShowMode == 2) {
                if (focused) {
                    // On focus the visible block moves to x 0 and fades in over 300 ms after
                    // delay; for type 0 the thumbnails slide in too. Losing focus sends both back
                    // off-screen in 50 ms with no delay.
                    if (type == 0) {
                        nowTextLayout.animate()
                                .setStartDelay(delay).x(0).alpha(1)
                                .setInterpolator(new DecelerateInterpolator(1.5f)).setDuration(300).start();
                        thumbLayout.animate()
                                .x(0).setStartDelay(delay)
                                .setInterpolator(new DecelerateInterpolator(1.5f)).setDuration(300).start();
                    } else {
                        nextTextLayout.animate()
                                .setStartDelay(delay).x(0).alpha(1)
                                .setInterpolator(new DecelerateInterpolator(1.5f)).setDuration(300).start();
                    }
                } else {

                    if (type == 0) {
                        nowTextLayout.animate()
                                .setStartDelay(0).x(-nowTextWidth).alpha(0)
                                .setInterpolator(null).setDuration(50).start();
                    } else {
                        nextTextLayout.animate()
                                .setStartDelay(0).x(-nowTextWidth).alpha(0)
                                .setInterpolator(null).setDuration(50).start();
                    }
                    thumbLayout.animate()
                            .x(-thumbsWidth).setStartDelay(0)
                            .setInterpolator(null).setDuration(50).start();
                }
            }
        }
    }

    @Override
    protected void setInternal() {
        if (channel == null)
            return;

        // Same targets as the non-mode-2 branch of getAnimationChangeType, so a rebind snaps to
        // where that animation would have ended.
        if (type == 0)
            x = 0;
        else
            x = nowTextWidth + thumbsWidth;

        setTypeX();

        // Outside mode 2, an inactive row's text is dimmed to 0.7.
        nowTextLayout.setAlpha(mShowMode == 2 ? 1 : (act ? 1 : 0.7f));
        nextTextLayout.setAlpha(mShowMode == 2 ? 1 : (act ? 1 : 0.7f));

        if(nowStartTime != null)
            nowStartTime.setAlpha((mShowMode == 2 || act) ? 1 : 0.7f);

        // thumbs is null after onDetach, so the thumbnails are skipped then.
        if (thumbs != null)
            this.thumbs.set(channel.id, act);

        // A start of zero or less means there is no guide data; the else branch shows the channel
        // title in both title views and clears the rest. Times are in seconds, and 1000L makes the
        // product a long so it cannot overflow an int.
        if (channel.now.start > 0) {
            this.nowTitle.setText(channel.now.title);
            this.nextTitle.setText(getNextTitle(nextTitle.getContext()));
            this.nowDescription.setText(channel.now.text);
            this.nextDescription.setText(channel.next.text);
            this.nowTags.setText(channel.now.tagsString);
            this.nextTags.setText(channel.next.tagsString);
            if (nowStart != null)
                this.nowStart.setText(dateFormatSimple.format(new Date(channel.now.start * 1000L)));

            if (nowStartTime != null) {
                this.nowStartTime.setText(getNowTime(dateFormat));
            }
            // Shows the end time of the next program, using the same prefixed pattern as the now
            // block.
            this.nextStartTime.setText(dateFormat.format(new Date(channel.next.stop * 1000L)));
            this.progress.set(channel.now.start, channel.now.stop, act);

        } else {
            this.nowTitle.setText(channel.title);
            this.nextTitle.setText(channel.title);
            this.nowDescription.setText("");
            this.nextDescription.setText("");
            this.nowTags.setText("");
            this.nextTags.setText("");
            if (nowStart != null)
                this.nowStart.setText("");
            if (nowStartTime != null)
                this.nowStartTime.setText("");
            this.nextStartTime.setText("");
            this.progress.set(false);
        }
    }

    private void setTypeX() {
        // Example for mode 1 with nowTextWidth 300 and thumbsWidth 100. At x = 400 the now block
        // is at -400, the thumbnails at -100 and the next block at 0. At x = 0 they sit at 0, 300
        // and 400.
        if (mShowMode == 1 || mShowMode == 3) {
            nowTextLayout.setX(-x);
            if (thumbLayout != null) {
                thumbLayout.setX(-x + nowTextWidth);
                nextTextLayout.setX(-x + nowTextWidth + thumbsWidth);
            } else
                nextTextLayout.setX(-x + nowTextWidth);
        }
    }

    private SpannableString getNextTitle(Context context) {
        // An empty string when there is no next program, so the title view is cleared rather than
        // left stale.
        if (channel == null || channel.next.start <= 0) {
            return new SpannableString("");
        }

        // The reference time is moved one minute later before StaticHelper builds the text. Only
        // that leading text is tinted at alpha 0xB2, about 70%.
        String after = StaticHelper.getAfterString(channel.next.start + 60, context, true);
        SpannableString title = new SpannableString(after + "   " + channel.next.title);
        title.setSpan(new ForegroundColorSpan(Color.argb(0xB2, 0xff, 0xff, 0xff)), 0, after.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return title;
    }

    private SpannableString getNowTime(SimpleDateFormat dateFormat) {
        SpannableString res = new SpannableString(dateFormat.format(new Date(channel.now.stop * 1000L)));
        // Tints the first two characters, the literal prefix of the pattern, at alpha 0xB2, about
        // 70%.
        res.setSpan(new ForegroundColorSpan(Color.argb(0xB2, 0xff, 0xff, 0xff)), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return res;
    }

    @Override
    public void getAnimationChangeType(final int type) {
        this.type = type;

        // In mode 2 the switch only animates while the row is focused; otherwise only type
        // changes, and the next focus slides in the matching block.
        if (mShowMode == 2) {
            if (mFocused) {

                // Places the incoming block before the animator runs, so the first frame does not
                // jump.
                if (this.type != 0)
                    nextTextLayout.setX(nowTextWidth);
                else
                    nowTextLayout.setX(-nowTextWidth);

                // With a width of 300 and a non-zero type, the value goes from 0 to 300: the now
                // block moves from 0 to -300 and the next block from 300 to 0. Type 0 runs the
                // same motion in reverse.
                ValueAnimator animator = ValueAnimator.ofInt(0, nowTextWidth);
                animator.setDuration(300);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (ListItemHolderN.this.type != 0) {
                            int x = -(int) animation.getAnimatedValue();
                            nowTextLayout.setX(x);
                            nextTextLayout.setX(nowTextWidth + x);
                        } else {
                            int x = (int) animation.getAnimatedValue() - nowTextWidth;
                            nowTextLayout.setX(x);
                            nextTextLayout.setX(nowTextWidth + x);
                        }
                    }
                });
                animator.start();
            }
        } else {

            // Starts from the current offset, so a switch that interrupts a running one continues
            // from where the row is.
            final float start = x;
            final float end;
            if (this.type == 0) {
                end = 0;
            } else {
                end = nowTextWidth + thumbsWidth;
            }

            final ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // If type has changed again since this call, this animator stops and leaves
                    // the offset to the newer one.
                    if (ListItemHolderN.this.type == type) {
                        x = start + (end - start) * animation.getAnimatedFraction();
                        setTypeX();
                    } else
                        animator.cancel();
                }
            });
            animator.setDuration(300);
            animator.start();
        }
    }

    @Override
    public void onEpgChange() {
        // channel.id is read right away, so this callback expects a bound channel; set registers
        // the holder only for a non-null channel.
        setInternal();

        final int chId = channel.id;
        itemView.post(new Runnable() {
            @Override
            public void run() {
                // Runs after pending view work, and only if the holder still shows the same
                // channel id, since it may have been rebound meanwhile.
                if (channel != null && channel.id == chId) {
                    final Channel channel = ListItemHolderN.this.channel;
                    if (channel.now == null) {
                        return;
                    }
                    ListItemHolderN.this.nowTitle.setText(channel.now.title);
                    ListItemHolderN.this.nowDescription.setText(channel.now.text);
                    long start = channel.now.start;
                    if (nowStart != null)
                        nowStart.setText(start > 0 ? dateFormatSimple.format(new Date(channel.now.start * 1000L)) : "");
                    if (nowStartTime != null)
                        nowStartTime.setText(start > 0 ? dateFormat.format(new Date(channel.now.stop * 1000L)) : "");
                    if (start > 0)
                        progress.set(start, channel.now.stop, act);
                    else
                        progress.set(false);
                    setInternal();
                }
            }
        });

    }

    public void updateScreen(int delay) {
        if (channel == null || thumbs == null)
            return;

        // The id is captured so that the delayed call skips a holder that was rebound to another
        // channel before the delay ran out.
        final int id = channel.id;
        thumbs.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (channel != null && id == channel.id) {
                    thumbs.updateScreen();
                }
            }
        }, delay);
    }

    public void updateGraph(int delay) {
        if (channel == null || thumbs == null)
            return;

        final int id = channel.id;
        thumbs.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (channel != null && id == channel.id) {
                    thumbs.updateGraph();
                }
            }
        }, delay);
    }
}
