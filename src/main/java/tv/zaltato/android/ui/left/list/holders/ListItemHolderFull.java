/*
 * Binds one channel row with three panels side by side: current-programme text, a thumbnail, and
 * next-programme text. They all slide left by a shared offset x. setInternal fills the texts,
 * thumbnail and progress bar from the bound channel, and setTypeX places the panels using x and
 * two widths read once at construction. getAnimationChangeType animates x toward the target for a
 * new type. updateScreen and updateGraph schedule thumbnail refreshes that are skipped if the row
 * now shows another channel.
 */
package tv.zaltato.android.ui.left.list.holders;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tv.zaltato.android.R;
import tv.zaltato.android.ui.left.list.ListProgress;
import tv.zaltato.android.utils.StaticHelper;

public class ListItemHolderFull extends ListItemHolder {
    /**
     * Formats epoch milliseconds as a literal two-character prefix followed by hour:minute in the
     * default locale; one instance is shared by every holder of this class.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("до HH:mm", Locale.getDefault());

    final View nowTextLayout;
    final View nextTextLayout;
    final View thumbLayout;
    final Thumbs thumbs;
    private final TextView nowTitle;
    private final TextView nextTitle;
    private final TextView nowDescription;
    private final TextView nextDescription;
    private final TextView nowStartTime;
    private final TextView nextStartTime;
    private final TextView nowTags;
    private final TextView nextTags;

    private final ListProgress progress;

    /**
     * Declared widths from the layout params at construction; all panel positions and offset
     * targets are built from them.
     */
    int nowTextWidth;
    int thumbsWidth;


    /**
     * Horizontal offset shared by all three panels: 0 puts the current-programme text at the left
     * edge, and larger values shift everything left.
     */
    float x = 0;


    public ListItemHolderFull(View v, int type, int[] selectorColor, int[] activeColor) {
        super(v, type, selectorColor, activeColor);

        nowTextLayout = itemView.findViewById(R.id.nowTextLayout);
        nextTextLayout = itemView.findViewById(R.id.nextTextLayout);
        thumbLayout = itemView.findViewById(R.id.thumbLayout);
        thumbs = (Thumbs) itemView.findViewById(R.id.thumb);

        nowTitle = (TextView) itemView.findViewById(R.id.title);
        nextTitle = (TextView) itemView.findViewById(R.id.nextTitle);
        nowDescription = (TextView) itemView.findViewById(R.id.description);
        nextDescription = (TextView) itemView.findViewById(R.id.nextDescription);
        nowStartTime = (TextView) itemView.findViewById(R.id.startTime);
        nextStartTime = (TextView) itemView.findViewById(R.id.nextStartTime);
        nowTags = (TextView) itemView.findViewById(R.id.tags);
        nextTags = (TextView) itemView.findViewById(R.id.nextTags);

        progress = (ListProgress) itemView.findViewById(R.id.timeProgress);

        nowTextWidth = nowTextLayout.getLayoutParams().width;
        thumbsWidth = thumbLayout.getLayoutParams().width;

        // Initial offset is getX(), which is nowTextWidth alone; with widths 300 and 200, the
        // thumbnail starts at 0 and the next text at 200.
        this.type = type;
        if (type == 0) {
            x = 0;
        } else {
            x = getX();
        }
        setTypeX();
    }

    int getX() {
        return nowTextWidth;
    }


    @Override
    protected void setInternal() {
        // Re-derived on every bind, which replaces any mid-animation value: for 300 + 200 = 500,
        // the panels land at -500, -200 and 0.
        if (type == 0) {
            x = 0;
        } else {
            x = nowTextWidth + thumbsWidth;
        }

        setTypeX();
        nowTextLayout.setAlpha(act ? 1f : 0.7f);
        nextTextLayout.setAlpha(act ? 1f : 0.7f);
        nowStartTime.setAlpha(act ? 1f : 0.7f);

        thumbs.set(channel.id, act);

        // A positive now.start marks present programme data; otherwise every text and the progress
        // bar are cleared so values from an earlier channel do not remain.
        if (channel.now.start > 0) {
            nowTitle.setText(channel.now.title);
            nextTitle.setText(getNextTitle(nextTitle.getContext()));
            nowDescription.setText(channel.now.text);
            nextDescription.setText(channel.next.text);

            // Upper-cases the first character, so "news, sport" becomes "News, sport"; this
            // expects a non-empty tagsString.
            String nowTag = channel.now.tagsString.substring(0, 1).toUpperCase() + channel.now.tagsString.substring(1);
            nowTags.setText(nowTag);
            String nextTag = channel.next.tagsString.substring(0, 1).toUpperCase() + channel.next.tagsString.substring(1);
            nextTags.setText(nextTag);

            // Both fields show stop times, converted from seconds to milliseconds for Date.
            nowStartTime.setText(getNowTime(dateFormat));
            nextStartTime.setText(dateFormat.format(new Date(channel.next.stop * 1000L)));

            progress.set(channel.now.start, channel.now.stop, act);
        } else {
            nowTitle.setText("");
            nextTitle.setText("");
            nowDescription.setText("");
            nextDescription.setText("");
            nowTags.setText("");
            nextTags.setText("");
            nowStartTime.setText("");
            nextStartTime.setText("");
            progress.set(false);
        }
    }

    /**
     * Panels sit at -x, -x + nowTextWidth and -x + nowTextWidth + thumbsWidth, so they stay
     * contiguous for any x.
     */
    void setTypeX() {
        nowTextLayout.setX(-x);
        thumbLayout.setX(-x + nowTextWidth);
        nextTextLayout.setX(-x + nowTextWidth + thumbsWidth);
    }

    /**
     * Returns the helper's relative-time text, three spaces, then the next title; only the time
     * part is tinted white at alpha 178 (about 70%). The result is empty when no channel is bound
     * or the next start is not positive.
     */
    private SpannableString getNextTitle(Context context) {
        String nextNotEmpty;
        SpannableString nextTitleStr;
        if ((channel != null) && (channel.next.start > 0)) {
            nextNotEmpty = StaticHelper.getAfterString(channel.next.start + 60, context, true);

            nextTitleStr = new SpannableString(nextNotEmpty + "   " + channel.next.title);
            ForegroundColorSpan nextColor = new ForegroundColorSpan(Color.argb(178, 255, 255, 255));
            nextTitleStr.setSpan(nextColor, 0, nextNotEmpty.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            nextTitleStr = new SpannableString("");
        }

        return nextTitleStr;
    }

    /**
     * Tints just the first two characters, the prefix of dateFormat, so the clock digits keep the
     * view's colour.
     */
    private SpannableString getNowTime(SimpleDateFormat dateFormat) {
        String startTimeStr = dateFormat.format(new Date(channel.now.stop * 1000L));
        SpannableString nowTimeStr = new SpannableString(startTimeStr);
        ForegroundColorSpan nowColor = new ForegroundColorSpan(Color.argb(178, 255, 255, 255));
        nowTimeStr.setSpan(nowColor, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return nowTimeStr;
    }


    /**
     * Sets type at once, then slides x over 300 ms from its current value; an interrupting change
     * therefore continues from mid-way.
     */
    @Override
    public void getAnimationChangeType(final int newType) {
        type = newType;
        final float start = x;
        final float finish;
        if (type == 0) {
            finish = 0;
        } else {
            finish = nowTextWidth + thumbsWidth;
        }
        final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // type is shared but newType is captured, so after a later call the older animator
                // cancels on its next frame.
                if (type == newType) {
                    x = start + (finish - start) * animation.getAnimatedFraction();
                    setTypeX();
                } else {
                    animator.cancel();
                }
            }
        });
        animator.setDuration(300L);
        animator.start();
    }

    @Override
    public void onEpgChange() {
        setInternal();
    }

    /**
     * Posts after delay milliseconds and compares the captured channel id when the post runs; a
     * rebind to another channel, or to none, skips the refresh.
     */
    public void updateScreen(int delay) {
        final int id = channel.id;
        thumbs.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (channel != null && id == channel.id)
                    thumbs.updateScreen();
            }
        }, delay);
    }

    public void updateGraph(int delay) {
        final int id = channel.id;
        thumbs.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (channel != null && id == channel.id)
                    thumbs.updateGraph();
            }
        }, delay);
    }
}
