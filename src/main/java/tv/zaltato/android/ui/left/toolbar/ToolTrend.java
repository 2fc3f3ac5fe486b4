/*
 * Toolbar button that toggles the shared sort type in Data between "trends" and "order", dimming
 * or brightening its label and image to match. init calls refresh, which turns the stored sort
 * type into the active flag, so the button matches Data once inflated.
 */
package tv.zaltato.android.ui.left.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.data.Data;
import tv.zaltato.android.utils.ActionAnalytics;

public class ToolTrend extends ToolView {
    @Override
    public void setShowMode(int show) {
        // Mode 2 hides only the label. Modes 1, 3 and 4 show it, and the view itself never changes
        // visibility here.
        switch (show) {
            case 1:
            case 3:
            case 4:
                findViewById(R.id.text).setVisibility(VISIBLE);
                break;
            case 2:
                findViewById(R.id.text).setVisibility(GONE);
                break;
        }
    }

    @Override
    public void refresh() {
        ((TextView) findViewById(R.id.text)).setText(getResources().getString(R.string.list_bar_trends));
        String value = Data.getInstance().getSortType();
        // The stored value is "trends", while the analytics label in Ok says "trend". Only
        // "trends" makes the button active.
        if (value != null && value.equals("trends")) {
            setActive(true);
        } else {
            setActive(false);
        }
    }

    @Override
    protected void init() {
        refresh();
    }

    public ToolTrend(Context context) {
        super(context);
    }

    public ToolTrend(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolTrend(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    void internalDestroy() {

    }

    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        // Unlike the other sort buttons, these fades run without a hardware layer. They still run
        // on every call, so an unchanged inactive state is dimmed to 0.3 as well.
        if (this.active) {
            text.animate().alpha(1).start();
            img.animate().alpha(1).start();
        } else {
            text.animate().alpha(0.3f).start();
            img.animate().alpha(0.3f).start();
        }
    }

    @Override
    public void Ok() {
        // A null sort type is treated as not trends, so sorting switches to trends.
        if ("trends".equals(Data.getInstance().getSortType())) {
            OttApplication.getInstance().sendEvent("toolbar", "trend", "set sort default");
            ActionAnalytics.getInstance().onAction(ActionAnalytics.Actions.TOOLBAR_ORDER, null);
            Data.getInstance().setSortType("order");
            setActive(false);
        } else {
            OttApplication.getInstance().sendEvent("toolbar", "trend", "set sort trend");
            ActionAnalytics.getInstance().onAction(ActionAnalytics.Actions.TOOLBAR_TREND, null);
            Data.getInstance().setSortType("trends");
            setActive(true);
        }
    }
}
