/*
 * Binds one channel row with two text panels, current and next programme, that slide left by a
 * shared offset x. setInternal fills titles, descriptions, tags, times and the progress bar from
 * the bound channel. setTypeX positions both panels from x and nowTextWidth.
 * getAnimationChangeType animates x toward the new type's target.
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

/**
 * класс для строки с лого, все текстовые данные
 */
public class ListItemHolderLogoText extends ListItemHolder {
    /**
     * Shared by all holders of this class; its pattern starts with a literal two-character prefix
     * that getNowTime tints.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("до HH:mm", Locale.getDefault());

    final View nowTextLayout;
    final View nextTextLayout;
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
     * Declared width from the layout params, read once; it is both the next panel's start and the
     * non-zero offset target.
     */
    int nowTextWidth;

    /**
     * 0 shows the current-programme text; nowTextWidth scrolls it fully off the left so the next
     * text sits at 0.
     */
    float x = 0;


    public ListItemHolderLogoText(View v, int type, int[] selectorColor, int[] activeColor) {
        super(v, type, selectorColor, activeColor);

        nowTextLayout = itemView.findViewById(R.id.nowTextLayout);
        nextTextLayout = itemView.findViewById(R.id.nextTextLayout);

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
        // Recomputed on each bind, which overrides any partly run animation: with width 400, type
        // 1 puts the panels at -400 and 0.
        if (type == 0) {
            x = 0;
        } else {
            x = nowTextWidth;
        }

        setTypeX();
        // Dims the texts to 0.7 opacity when act is false and restores 1 when true, so a previous
        // state never lingers.
        nowTextLayout.setAlpha(act ? 1f : 0.7f);
        nextTextLayout.setAlpha(act ? 1f : 0.7f);
        nowStartTime.setAlpha(act ? 1f : 0.7f);

        // A positive now.start means programme data exists; otherwise all fields are blanked and
        // the progress bar switched off.
        if (channel.now.start > 0) {
            nowTitle.setText(channel.now.title);
            nextTitle.setText(getNextTitle(nextTitle.getContext()));
            nowDescription.setText(channel.now.text);
            nextDescription.setText(channel.next.text);

            // First character upper-cased in the default locale; this expects a non-empty tags
            // string.
            String nowTag = channel.now.tagsString.substring(0, 1).toUpperCase() + channel.now.tagsString.substring(1);
            nowTags.setText(nowTag);
            String nextTag = channel.next.tagsString.substring(0, 1).toUpperCase() + channel.next.tagsString.substring(1);
            nextTags.setText(nextTag);

            // Both time fields show stop times, given in seconds and multiplied by 1000 for Date.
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
     * The next panel always starts exactly where the current one ends, whatever x is.
     */
    void setTypeX() {
        nowTextLayout.setX(-x);
        nextTextLayout.setX(-x + nowTextWidth);
    }

    /**
     * Empty when no channel is bound or next.start is not positive. Otherwise only the
     * relative-time prefix gets the 70%-alpha white span, and the title keeps the default colour.
     */
    private SpannableString getNextTitle(Context context) {
        String nextNotEmpty;
        SpannableString nextTitleStr;
        if ((channel != null) && (channel.next.start > 0)) {
            // 60 is added to the next start before the helper formats it.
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
     * Formats now.stop and tints characters 0 to 2, the pattern's literal prefix.
     */
    private SpannableString getNowTime(SimpleDateFormat dateFormat) {
        String startTimeStr = dateFormat.format(new Date(channel.now.stop * 1000L));
        SpannableString nowTimeStr = new SpannableString(startTimeStr);
        ForegroundColorSpan nowColor = new ForegroundColorSpan(Color.argb(178, 255, 255, 255));
        nowTimeStr.setSpan(nowColor, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return nowTimeStr;
    }


    /**
     * Changes type immediately, then interpolates x from its current value to the target over 300
     * ms.
     */
    @Override
    public void getAnimationChangeType(final int newType) {
        type = newType;
        final float start = x;
        final float finish;
        if (type == 0) {
            finish = 0;
        } else {
            finish = getX();
        }
        final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each animator captures its own newType; if type has moved on since, it cancels
                // itself so only the newest animation writes x.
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

    /**
     * Programme updates rerun the full bind, which also snaps x to the current type.
     */
    @Override
    public void onEpgChange() {
        setInternal();
    }

}
