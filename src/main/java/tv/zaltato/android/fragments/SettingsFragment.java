/*
 * Shows a full-screen, D-pad driven settings menu built from an XML resource. parseXml turns the
 * XML tree into a flat itemList of SettingsItem nodes that link to each other by parent index and
 * child index lists, and reads saved values from shared preferences. makePage draws one node's
 * children as ButtonSetting rows in mBtnLayout. Key, touch and click handlers move
 * mCurrentPosition and use changePage to move between pages, keeping the focused row's key line on
 * mKeyLine. Choices are written back to preferences, with preChange/postChange side effects; close
 * slides everything out, removes the fragment and then runs an optional follow-up.
 */
package tv.zaltato.android.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import androidx.annotation.Nullable;
import androidx.core.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.activity.MainActivity;
import tv.zaltato.android.authtv.AuthTv;
import tv.zaltato.android.data.Data;
import tv.zaltato.android.player.Player;
import tv.zaltato.android.utils.AppVersion;
import tv.zaltato.android.utils.StaticHelper;
import tv.zaltato.android.v2.utils.V2Helper;
import tv.zaltato.android.view.ActionPanel;
import tv.zaltato.android.view.ButtonSetting;

public class SettingsFragment extends OttFragment implements View.OnLayoutChangeListener, View.OnFocusChangeListener, View.OnClickListener{
    /**
     * Item type codes, set in parseXml from the XML tag name. HEADER rows are drawn but focus
     * navigation skips them. The four group types open a sub-page when clicked.
     */
    private static final int HEADER = 122;
    private static final int GROUP = 123;
    private static final int RADIO_GROUP = 124;
    private static final int CHECK_GROUP = 125;
    private static final int INFO_GROUP = 126;

    /**
     * Leaf item types. Radio, check and switch items keep their state in SettingsItem.checked;
     * info items react to clicks in clickInfoItem.
     */
    private static final int RADIO_ITEM = 127;
    private static final int CHECK_ITEM = 128;
    private static final int SWITCH_ITEM = 129;
    private static final int INFO_ITEM = 130;

    /**
     * Duration in milliseconds of every slide and fade in the changePage transition.
     */
    private static final long CHANGE_DURATION = 300;

    private LinearLayout mActionPanelHolder;

    private TextView mTitleAction;
    private View mTitleActionHolder;
    private ActionPanel mActionPanel;
    private TextView mTitleActionReplacer;
    /**
     * Y position within the content area where the focused row's own key line is held.
     * onLayoutChange and setKeyLine derive it; makePage, setFocused and onFocusChange place
     * mBtnLayout against it.
     */
    private int mKeyLine;
    private ViewGroup mContentPanel;
    private ViewGroup mContentLayout;
    private TextView mContentTitle;
    private TextView mContentSubhead;
    private ViewGroup mBtnLayout;

    private View mVignette;
    private View mMain;
    /**
     * Container size taken once in onCreateView. It gives the panel widths and the off-screen X
     * positions used when sliding in and out.
     */
    private Point mSize;

    /**
     * Flat tree in XML order: index 0 is the root element, its parent is -1, and every other item
     * refers to its parent and children by their index in this list.
     */
    private ArrayList<SettingsItem> itemList = new ArrayList<>();
    /**
     * Index in itemList of the page being shown. It stays -1 until the first makePage, which is
     * why setKeyLine moves the buttons only when it is 0 or more.
     */
    private int mActiveItem = -1;
    /**
     * Index of the focused row. It serves both as a child index in mBtnLayout and as a position in
     * the active item's childs, because makePage adds exactly one row per child, in order.
     */
    private int mCurrentPosition;
    /**
     * Time of the last tap on the version row and the count of quick taps, used by clickInfoItem
     * to switch the debug settings on or off.
     */
    private long debugTime;
    private int debugKeyCount;

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        AppVersion.check(getActivity());
        // itemList must be filled before any page is built; makePage(0, ...) below reads the root
        // at index 0. close later resets the density that the next line turns on.
        parseXml();
        OttApplication.getInstance().setDensity(true, getResources());

        final View view = inflater.inflate(R.layout.activity_settings, container, false);

        // The vignette belongs to the activity layout, not to this fragment's view, so close hides
        // it and hands it back to uiLayout.
        mVignette = getActivity().findViewById(R.id.vignette);
        mMain = view.findViewById(R.id.main);
        mActionPanelHolder = (LinearLayout)view.findViewById(R.id.actionPanelHolder);


        mTitleActionHolder = view.findViewById(R.id.titleActionHolder);
        if (mTitleActionHolder != null) {
            mTitleActionHolder.addOnLayoutChangeListener(this);
        }
        mTitleAction = (TextView)view.findViewById(R.id.titleAction);
        mTitleActionReplacer = (TextView)view.findViewById(R.id.titleActionReplacer);

        mActionPanel = (ActionPanel)view.findViewById(R.id.actionPanel);
        // The action panel's back control goes up to the parent page; on the root it does nothing,
        // unlike the back key, which closes the menu.
        mActionPanel.setOnAction(new ActionPanel.OnAction() {
            @Override
            public void onBack() {
                if (mActiveItem != 0) {
                    changePage(itemList.get(mActiveItem).parent, false);
                }
            }
        });

        mContentPanel = (ViewGroup)view.findViewById(R.id.contentPanel);
        // onDown returns true so the detector keeps getting the rest of the gesture. Only a
        // confirmed single tap on the content panel closes the menu, so a double tap does not.
        final GestureDetectorCompat detector = new GestureDetectorCompat(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                close();
                return true;
            }
        });
        mContentPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });

        // container must be non-null and already laid out, because its width and height size both
        // panels. For example, a width of 1920 gives a content panel of 1152 and an action holder
        // of 768; both start off-screen, at X = 1920 and X = -1152.
        mSize = new Point();
        mSize.x = container.getWidth();
        mSize.y = container.getHeight();
        int contentW = (int)(mSize.x * 0.6);

        mContentPanel.getLayoutParams().width = contentW;
        mActionPanelHolder.getLayoutParams().width = mSize.x - contentW;
        mActionPanelHolder.setX(mSize.x);
        mContentPanel.setX(-contentW);


        mContentLayout = (ViewGroup)view.findViewById(R.id.contentLayout);
        if (mContentLayout != null) {
            mContentLayout.addOnLayoutChangeListener(this);
        }

        mContentTitle = (TextView)view.findViewById(R.id.contentTitle);
        mContentSubhead = (TextView)view.findViewById(R.id.contentSubhead);
        mBtnLayout = (ViewGroup)view.findViewById(R.id.btnLayout);

        // Builds the root page. selectedItem -1 matches no child, so focus goes to the first row
        // that is not a header.
        makePage(0, -1, view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Fades the menu in and slides both panels into place. The action holder ends at a
        // translationX equal to the content width, next to the content panel.
        mMain.animate().alpha(1f).start();
        mContentPanel.animate().translationX(0).start();
        mActionPanelHolder.animate().translationX(mContentPanel.getLayoutParams().width).start();
    }

    @Override
    public boolean KeyDown(int keyCode, KeyEvent event) {


        // Up and down scan from the next row in their direction for the first child that is
        // visible, enabled and not a header. If none is found, focus stays where it is, but the
        // key is still consumed. Example: with children [A, Header, B(disabled), C] and focus on
        // A, down skips the header and B and focuses C.
        boolean result;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                for (int pos = mCurrentPosition + 1; pos < itemList.get(mActiveItem).childs.size(); pos++) {
                    SettingsItem item = itemList.get(itemList.get(mActiveItem).childs.get(pos));
                    if (item.type != HEADER && isShow(item.prefName) && !item.disabled) {
                        setFocused(pos);
                        break;
                    }
                }
                result = true;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                for (int pos = mCurrentPosition - 1; pos >= 0; pos--) {
                    SettingsItem item = itemList.get(itemList.get(mActiveItem).childs.get(pos));
                    if (item.type != HEADER && isShow(item.prefName) && !item.disabled) {
                        setFocused(pos);
                        break;
                    }
                }
                result = true;
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Enter or centre acts exactly as a click on the focused row, so key and touch
                // input go through the same onClick logic.
                onClick(mBtnLayout.getChildAt(mCurrentPosition));
                result = true;
                break;
            default:
                result = super.KeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean KeyUp(int keyCode, KeyEvent event) {
        boolean result;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_BACK:
                // Left and back are handled on key-up. On the root page they close the menu;
                // anywhere else they return to the parent page, and changePage then puts focus
                // back on the row that opened the child page.
                if (mActiveItem == 0) {
                    close();
                } else {
                    changePage(itemList.get(mActiveItem).parent, false);
                }
                result = true;
                break;
            default:
                result = super.KeyUp(keyCode, event);
        }
        return result;
    }

    private void close() {
        close(null);
    }

    /**
     * Does nothing when the fragment is detached. Both fades last 250 ms. The main panel's end
     * action refreshes the player and UI, hides the system UI, removes this fragment and only then
     * runs postClose, so postClose runs after removal and only while the activity is still there.
     */
    private void close(final Runnable postClose) {
        if (getActivity() != null) {
            OttApplication.getInstance().setDensity(false, getResources());
            // Stops key-line updates while the content panel slides away.
            mContentLayout.removeOnLayoutChangeListener(this);

            mVignette.animate().setDuration(250).alpha(0).withEndAction(new Runnable() {
                @Override
                public void run() {
                    if (mVignette != null) {
                        mVignette.setVisibility(View.GONE);
                    }
                    if (getActivity() != null) {
                        ((MainActivity)getActivity()).uiLayout.setUseVignette(true);
                    }
                }
            }).start();

            mMain.animate().setDuration(250).alpha(0).withEndAction(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        Player.getInstance().updateSettings();
                        ((MainActivity)getActivity()).uiLayout.refresh();
                        ((MainActivity)getActivity()).hideSystemUi(true);
                        getActivity().getFragmentManager().beginTransaction().remove(SettingsFragment.this).commit();
                        if (postClose != null) {
                            postClose.run();
                        }
                    }
                }
            }).start();
            mContentPanel.animate().translationX(-mContentPanel.getLayoutParams().width).start();
            mActionPanelHolder.animate().translationX(mSize.x).start();
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The base line is the vertical centre of the content layout minus the title holder's
        // height; setKeyLine then subtracts that height once more. Example: content layout from
        // 100 to 500 with a 60-high holder gives a base line of 240 and a key line of 180.
        if (v.equals(mContentLayout) || v.equals(mTitleActionHolder)) {
            int baseLine = mContentLayout.getTop() + (mContentLayout.getBottom() - mContentLayout.getTop()) / 2;
            baseLine -= mTitleActionHolder.getMeasuredHeight();

            if (baseLine != mKeyLine) {
                setKeyLine(baseLine);
            }
        }

        // When the focused row's top moves, for example because rows above it changed size, the
        // button column is moved again so that row's key line stays on mKeyLine.
        if (v instanceof ButtonSetting && top != oldTop && v.isFocused()) {
            int offset = v.getTop() + ((ButtonSetting)v).getKeyLine();
            mBtnLayout.setY(mKeyLine - offset);
        }
    }

    /**
     * Moves the column by the change in key line, not to an absolute spot, so the focused row
     * keeps its alignment. Example: a key line going from 180 to 200 moves mBtnLayout down by 20.
     * It does nothing when the view is gone or before any page exists.
     */
    private void setKeyLine(int baseLine) {
        if (getView() != null) {
            int keyLine = baseLine;
            keyLine -= getView().findViewById(R.id.titleActionHolder).getHeight();
            int oldKeyLine = mKeyLine;
            mKeyLine = keyLine;
            if (mActiveItem >= 0) {
                mBtnLayout.setY(mBtnLayout.getY() + (mKeyLine - oldKeyLine));
            }
        }
    }

    /**
     * Walks the pull-parser events, and each start tag appends one SettingsItem. Depth tracking
     * finds the parent. A start tag deeper than the last depth makes the previous item the parent.
     * An end tag shallower than it goes up one parent. Example: <root><A/><B><C/></B></root> gives
     * root 0 (parent -1), A 1 and B 2 (parent 0), and C 3 (parent 2). On a parse or IO error, the
     * stack trace is printed and itemList keeps whatever was parsed so far.
     */
    private void parseXml() {
        XmlResourceParser xpp = null;
        try {
            SharedPreferences sPref = OttApplication.getInstance().getPreference();

            xpp = getResources().getXml(R.xml.settings);

            int depth = 1;
            int parentItem = -1;
            SettingsItem item = null;
            while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (xpp.getEventType()) {
                    case XmlPullParser.START_TAG:
                        if (xpp.getDepth() > depth) {
                            depth = xpp.getDepth();
                            // indexOf compares with equals, which for SettingsItem is object
                            // identity. The result is therefore the position where the previous
                            // item was added.
                            parentItem = itemList.indexOf(item);
                        }

                        item = new SettingsItem();
                        itemList.add(item);
                        item.parent = parentItem;
                        if (parentItem >= 0) {
                            itemList.get(parentItem).childs.add(itemList.indexOf(item));
                        }

                        item.title = StaticHelper.getStringResourceByName(getActivity(), xpp.getAttributeValue(null, "title"));
                        item.descr = StaticHelper.getStringResourceByName(getActivity(), xpp.getAttributeValue(null, "descr"));
                        item.prefName = xpp.getAttributeValue(null, "name");
                        item.value = xpp.getAttributeValue(null, "value");
                        item.analytics = xpp.getAttributeValue(null, "analytics");
                        // Analytics events always get a label, so the text "not set" is used when
                        // the attribute is absent.
                        if (item.analytics == null) {
                            item.analytics = "not set";
                        }

                        item.debug = xpp.getAttributeValue(null, "debug") != null;


                        // Only the navigation-bar setting is disabled, and only on devices without
                        // one; disabled rows are hidden and skipped by focus.
                        if (item.prefName != null && item.prefName.equals("setting.system.navbar") && !V2Helper.Companion.hasNavBar(getActivity())) {
                            item.disabled = true;
                        }

                        // Tag names other than those listed leave type at 0. Such rows fall into
                        // the default branch of onClick and only show a toast.
                        switch (xpp.getName()) {
                            case "SettingsHeader":
                                item.type = HEADER;
                                break;
                            case "SettingsGroup":
                                item.type = GROUP;
                                break;
                            case "RadioGroup":
                                item.type = RADIO_GROUP;
                                // A group's current value is the stored preference string, falling
                                // back to the XML value attribute. Its RadioItem children compare
                                // against this value, so the group must come before them.
                                item.value = sPref.getString(item.prefName, xpp.getAttributeValue(null, "value"));
                                break;
                            case "RadioItem":
                                item.type = RADIO_ITEM;
                                if (item.value != null) {
                                    // An item is checked when its own value matches the parent
                                    // group's value. This expects a parent (parentItem 0 or more),
                                    // since itemList.get(-1) would throw.
                                    item.checked = item.value.equals(itemList.get(parentItem).value);
                                }
                                break;
                            case "InfoGroup":
                                item.type = INFO_GROUP;
                                item.value = sPref.getString(item.prefName, xpp.getAttributeValue(null, "value"));
                                break;
                            case "InfoItem":
                                item.type = INFO_ITEM;
                                if (item.prefName != null && item.prefName.equals("settings.app.version.number")) {
                                    // The title resource is used as a format string, and the fixed
                                    // number 17011801 is put into it.
                                    item.title = String.format(item.title, 17011801);
                                }
                                break;
                            case "SettingsItem":
                                item.type = GROUP;
                                break;
                            case "CheckGroup":
                                item.type = CHECK_GROUP;
                                break;
                            case "CheckBox":
                                item.type = CHECK_ITEM;
                                if (item.prefName != null && item.value != null) {
                                    // The stored boolean wins; the XML value is the default, and
                                    // only the exact text "true" gives true.
                                    item.checked = sPref.getBoolean(item.prefName, item.value.equals("true"));
                                }
                                break;
                            case "Switch":
                                item.type = SWITCH_ITEM;
                                if (item.prefName != null && item.value != null) {
                                    item.checked = sPref.getBoolean(item.prefName, item.value.equals("true"));
                                }
                                break;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (xpp.getDepth() < depth) {
                            depth = xpp.getDepth();
                            parentItem = itemList.get(parentItem).parent;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        Log.d("SETTINGS", "XML text = " + xpp.getText());
                        break;
                }

                xpp.next();
            }


        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        } finally {
            if (xpp != null) {
                xpp.close();
            }
        }

    }

    /**
     * Shows item index as the current page. Rows are rebuilt from scratch, one per child and in
     * order, so row positions always match childs positions. Hidden rows are still added, with
     * GONE, so that this match holds. It expects at least one non-header child, because focus and
     * alignment need a row at a valid position.
     */
    private void makePage(int index, int selectedItem, View view) {
        SettingsItem item = itemList.get(index);
        mContentTitle.setText(item.title);
        mTitleAction.setText(item.title);
        mContentTitle.requestLayout();

        View img = view.findViewById(R.id.contentImg);
        if (img != null) {
            // The content image appears only on the root page, and the subhead only on deeper
            // pages that have a non-empty description.
            img.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
            mContentLayout.requestLayout();
        }

        if (index > 0 && item.descr != null && !item.descr.equals("")) {
            mContentSubhead.setText(item.descr);
            mContentSubhead.setVisibility(View.VISIBLE);
        } else {
            mContentSubhead.setVisibility(View.GONE);
        }

        mBtnLayout.removeAllViews();

        int childCount = item.childs.size();

        int position = -1;
        OttApplication.getInstance().setDensity(true, getResources());
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        for (int i = 0; i < childCount; i++) {
            final int child_index = item.childs.get(i);
            if (child_index == selectedItem) {
                position = i;
            }
            SettingsItem childItem = itemList.get(child_index);


            ButtonSetting btn;
            // Header rows get no click or layout listener, so they can never be clicked or used to
            // realign the column.
            if (childItem.type == HEADER) {
                btn = (ButtonSetting) inflater.inflate(R.layout.setting_header, mBtnLayout, false);
            } else if (childItem.type == SWITCH_ITEM) {
                btn = (ButtonSetting) inflater.inflate(R.layout.button_setting_switch, mBtnLayout, false);
                btn.addOnLayoutChangeListener(this);
                btn.setOnClickListener(this);
            } else {
                btn = (ButtonSetting) inflater.inflate(R.layout.button_setting, mBtnLayout, false);
                btn.addOnLayoutChangeListener(this);
                btn.setOnClickListener(this);
            }

            btn.setTitle(childItem.title);

            switch (childItem.type) {
                // Group rows summarise their children. A radio group shows the checked child's
                // title, a check group shows all checked titles, and an info group shows its own
                // description, or else the checked child's title.
                case RADIO_GROUP:
                    btn.setDescription(getRadioValue(childItem.childs));
                    break;
                case CHECK_GROUP:
                    btn.setDescription(getCheckValue(childItem.childs));
                    break;
                case INFO_GROUP:
                    btn.setDescription(childItem.descr != null ? childItem.descr : getRadioValue(childItem.childs));
                    break;
                case RADIO_ITEM:
                case CHECK_ITEM:
                case SWITCH_ITEM:
                    btn.setCheck(childItem.checked);
                    break;
                case INFO_ITEM:
                    if (childItem.prefName != null) {
                        switch (childItem.prefName) {
                            case "settings.app.version.number": {
                                int release = AppVersion.getRelease(SettingsFragment.this.getActivity());
                                // Compares the release from AppVersion with 17011801: higher shows
                                // the update text with the release number, lower shows the test
                                // text, and equal shows the up-to-date text.
                                if (release > 17011801) {
                                    btn.setDescription(String.format(getString(R.string.settings_app_version_number_update), release));
                                } else if (release < 17011801) {
                                    btn.setDescription(getString(R.string.settings_app_version_number_test));
                                } else {
                                    btn.setDescription(getString(R.string.settings_app_version_number_actual));
                                }
                                break;
                            }
                            case "settings.app.version.update": {
                                long time = AppVersion.getUpdateTime(SettingsFragment.this.getActivity());
                                // An update time of 0 means none is known, so the plain
                                // description is shown. Otherwise the time is formatted as "dd MMM
                                // HH:mm" in the app's locale.
                                if (time != 0) {
                                    btn.setDescription(String.format(getString(R.string.settings_app_version_update_description_last), new SimpleDateFormat("dd MMM HH:mm", OttApplication.getInstance().locale).format(new Date(time))));
                                } else {
                                    btn.setDescription(getString(R.string.settings_app_version_update_description));
                                }
                                break;
                            }
                            default:
                                btn.setDescription(childItem.descr);
                                break;
                        }
                    } else {
                        btn.setDescription(childItem.descr);
                    }
                    break;
                default:
                    btn.setDescription(childItem.descr);
            }

            if (!isShow(childItem.prefName) || childItem.disabled) {
                btn.setVisibility(View.GONE);
            }

            mBtnLayout.addView(btn);
        }
        mActiveItem = index;

        // When selectedItem is not one of this page's children, focus falls back to the first
        // child that is not a header.
        if (position < 0) {
            for (int i = 0; i < childCount; i++) {
                int child_index = item.childs.get(i);
                if (itemList.get(child_index).type != HEADER) {
                    position = i;
                    break;
                }
            }
        }
        ButtonSetting btn = (ButtonSetting)mBtnLayout.getChildAt(position);

        int offset = btn.getTop() + btn.getKeyLine();

        // Places the column at once, without animation, so the focused row starts on the key line;
        // setFocused then finds no gap left to animate.
        mBtnLayout.setY(mKeyLine - offset);

        setFocused(position);
    }

    /**
     * A null prefName is always shown. Debug entries and the resolution entry appear only while
     * the "debugSettings" preference is true, and background play is hidden on leanback devices.
     */
    private boolean isShow(String prefName) {
        boolean result = true;
        if (prefName != null) {
            switch (prefName) {
                case "settings.debug.header":
                case "settings.debug.player":
                case "settings.debug.init":
                case "settings.debug.alpha":
                case "settings.play.res":
                    result = OttApplication.getInstance().getPreference().getBoolean("debugSettings", false);
                    break;
                case "settings.display.backPlay":
                    if (StaticHelper.isLeanback(getActivity())) {
                        result = false;
                    }
                    break;
            }
        }
        return result;
    }

    /**
     * Joins the titles of checked children. The first keeps its case and later ones are
     * lowercased, so "Sport" and "News" become "Sport, news". Returns null when nothing is
     * checked.
     */
    private String getCheckValue(ArrayList<Integer> childs) {
        String res = null;
        for (Integer index : childs) {
            SettingsItem item = itemList.get(index);
            if (item.checked) {
                if (res != null) {
                    res += ", " + item.title.toLowerCase();
                } else {
                    res = item.title;
                }
            }
        }
        return res;
    }

    /**
     * Returns the title of the first checked child, or null when none is checked.
     */
    private String getRadioValue(ArrayList<Integer> childs) {
        for (Integer index : childs) {
            SettingsItem item = itemList.get(index);
            if (item.checked) {
                return item.title;
            }
        }
        return null;
    }

    /**
     * Positions with no row, such as -1 or past the end, are ignored because getChildAt returns
     * null. The old row loses its highlight before mCurrentPosition changes.
     */
    private void setFocused(int position) {
        ButtonSetting oldButton = (ButtonSetting)mBtnLayout.getChildAt(mCurrentPosition);
        ButtonSetting button = (ButtonSetting)mBtnLayout.getChildAt(position);
        if (button != null) {

            if (oldButton != null) {
                oldButton.setFocused(false);
            }

            mCurrentPosition = position;

            // The target Y is mKeyLine minus the row's top plus its key line. Example: with a key
            // line of 300, a row top of 400 and a row key line of 40, the target is -140, so from
            // Y 0 the column animates by -140. Any running animation is cancelled first so moves
            // do not stack.
            int offset = button.getKeyLine() + button.getTop();
            if (mKeyLine - offset != mBtnLayout.getY()) {
                mBtnLayout.animate().cancel();
                mBtnLayout.animate().translationYBy(mKeyLine - offset - mBtnLayout.getY()).setDuration(150).start();
            }

            button.setFocused(true);
        }

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Applies the same alignment as setFocused when a ButtonSetting row gains view focus.
        if (hasFocus && v instanceof ButtonSetting) {
            int offset = ((ButtonSetting)v).getKeyLine() + v.getTop();
            if (mKeyLine - offset != mBtnLayout.getY()) {
                mBtnLayout.animate().cancel();
                mBtnLayout.animate().translationYBy(mKeyLine - offset - mBtnLayout.getY()).setDuration(150).start();
            }
        }
    }

    /**
     * Flips the state, sends an analytics event with the new value, saves it under the item's
     * preference and updates the row, but only if preChange allows it. postChange then applies any
     * side effect.
     */
    private void setCheckChecked(final SettingsItem item, ButtonSetting v) {
        if (preChange(item.prefName, "")) {
            item.checked = !item.checked;
            if (getActivity() != null) {
                OttApplication.getInstance().sendEvent("settings", "check", item.analytics + " " + item.checked);
            }

            OttApplication.getInstance().getPreference().edit().putBoolean(item.prefName, item.checked).apply();

            v.setCheck(item.checked);
            postChange(item.prefName);
        }
    }


    /**
     * Clears every sibling before checking this one, so at most one radio item per group is
     * checked. The value is saved under the group's preference, not the item's. The item must have
     * a parent.
     */
    private void setRadioChecked(final SettingsItem item) {
        SettingsItem parent = itemList.get(item.parent);

        if (preChange(parent.prefName, item.value)) {
            for (Integer index : parent.childs) {
                itemList.get(index).checked = false;
            }
            item.checked = true;
            if (getActivity() != null) {
                OttApplication.getInstance().sendEvent("settings", "radio", item.analytics);
            }
            OttApplication.getInstance().getPreference().edit().putString(parent.prefName, item.value).apply();

        }
    }


    /**
     * Returns false to cancel a change. Choosing "alert" for background play on API 23 or later
     * without overlay permission opens the system permission screen and lets the change go ahead;
     * onActivityResult undoes it if the permission is still missing. prefName must not be null,
     * since a switch on a null String throws.
     */
    private boolean preChange(String prefName, String value) {
        switch (prefName) {
            case "settings.display.backPlay":
                 if (Build.VERSION.SDK_INT >= 23 && value.equals("alert") && !Settings.canDrawOverlays(getActivity())) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName()));
                    try {
                        startActivityForResult(intent, MainActivity.OVERLAY_RESULT);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getActivity(), "\u041d\u0435 \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u043e", Toast.LENGTH_SHORT).show();
                        // When no permission screen can be opened, "no" is stored and the change
                        // is cancelled.
                        OttApplication.getInstance().getPreference().edit().putString("settings.display.backPlay", "no").apply();
                        return false;
                    }
                }
                break;
        }

        return true;
    }

    private void postChange(String prefName) {
        switch (prefName) {
            // A language change closes the menu first. After the fragment is removed, the UI is
            // refreshed and the data is cleared and reloaded. The reload runs on a new thread when
            // called on the main thread, and directly otherwise.
            case "settings.display.lang":
                OttApplication.getInstance().setLang(getActivity());
                close(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            ((MainActivity)getActivity()).uiLayout.refresh();
                        }

                        if (Looper.getMainLooper() == Looper.myLooper()) { // The current Thread is the main thread
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Data.getInstance().clearFilters();
                                    Data.getInstance().ReInit(AuthTv.getInstance().getKey(), null);
                                }
                            }).start();
                        } else {
                            Data.getInstance().clearFilters();
                            Data.getInstance().ReInit(AuthTv.getInstance().getKey(), null);
                        }

                    }
                });



                break;
            case "settings.play.bitrate":
                // A bitrate change restarts playback of the active channel so the new setting
                // takes effect.
                Player.getInstance().play(Data.getInstance().getActiveChannel());
                break;
            case "settings.debug.alpha":
                // Turning the alpha debug setting finishes every activity in this task's affinity
                // and ends the process.
                getActivity().finishAffinity();
                System.exit(0);
                break;
            case "settings.player":
                Player.getInstance().setUsePlayer();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the overlay permission screen, a still-missing permission forces
        // background play to "no". This is done both in preferences and in the in-memory radio
        // group and its children, so the next page drawn shows "no" as selected.
        if (requestCode == MainActivity.OVERLAY_RESULT) {
            if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(getActivity())) {
                OttApplication.getInstance().getPreference().edit().putString("settings.display.backPlay", "no").apply();
                for (SettingsItem group : itemList) {
                    if (group.type == RADIO_GROUP && "settings.display.backPlay".equals(group.prefName)) {
                        group.value = "no";
                        for (Integer index : group.childs) {
                            itemList.get(index).checked = "no".equals(itemList.get(index).value);
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only runs when the view exists and the page really changes. The local copy keeps the
     * previous page index. On going back it is preselected, so focus returns to the row that was
     * opened. On opening, index 0 is preselected; the root is never a child, so the first
     * non-header row gets focus.
     */
    private void changePage(final int index, final boolean open) {
        if (getView() != null && mActiveItem != index) {
            int mActiveItem = this.mActiveItem;
            this.mActiveItem = index;

            final ImageView contentImg = (ImageView)getView().findViewById(R.id.contentReplaceImg);
            final ImageView actionImg = (ImageView)getView().findViewById(R.id.actionReplaceImg);

            if (contentImg != null && actionImg != null) {
                // Captures bitmaps of the old content and action panels into replacement images.
                // The old page can then slide out as a picture while the real views already show
                // the new page.
                mContentPanel.setDrawingCacheEnabled(true);
                mContentPanel.buildDrawingCache(true);
                contentImg.setImageBitmap(Bitmap.createBitmap(mContentPanel.getDrawingCache()));
                mContentPanel.setDrawingCacheEnabled(false);

                mActionPanel.setDrawingCacheEnabled(true);
                mActionPanel.buildDrawingCache(true);
                actionImg.setImageBitmap(Bitmap.createBitmap(mActionPanel.getDrawingCache()));
                mActionPanel.setDrawingCacheEnabled(false);

                mTitleActionReplacer.setText(mTitleAction.getText());
                mTitleActionReplacer.setX(0);
                mTitleActionReplacer.setAlpha(1);

                contentImg.setX(0);
                contentImg.setAlpha(1);

                actionImg.setX(0);
                actionImg.setAlpha(1);

                makePage(index, open ? 0 : mActiveItem, getView());

                // Half panel widths set how far pieces move. Example: a measured content width of
                // 1152 gives 576, and an action width of 768 gives 384. On opening, the new page
                // comes in from the positive side and the old pictures leave toward the negative
                // side; on going back, both directions are reversed.
                final float xRight = mContentPanel.getMeasuredWidth()/2;
                final float xLeft = mActionPanel.getWidth()/2;

                mBtnLayout.setAlpha(0);
                mBtnLayout.setX(open ? xLeft : -xLeft);
                mTitleAction.setAlpha(0);
                mTitleAction.setX(open ? xLeft : -xLeft);
                mContentLayout.setAlpha(0);
                mContentLayout.setX(open ? xRight : -xRight);

                // The animations are posted so they start after the new rows have been laid out.
                mBtnLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mTitleActionReplacer.animate().setDuration(CHANGE_DURATION).translationX(open ? -xLeft : xLeft).alpha(0).start();
                        contentImg.animate().setDuration(CHANGE_DURATION).translationX(open ? -xLeft : xLeft).alpha(0).start();
                        actionImg.animate().setDuration(CHANGE_DURATION).translationX(open ? -xRight : xRight).alpha(0).start();

                        if (mBtnLayout != null) {
                            mTitleAction.animate().setDuration(CHANGE_DURATION).translationX(0).alpha(1).start();
                        }
                        mBtnLayout.animate().setDuration(CHANGE_DURATION).translationX(0).alpha(1).start();
                        if (mContentLayout != null) {
                            mContentLayout.animate().setDuration(CHANGE_DURATION).translationX(0).alpha(1).start();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v instanceof ButtonSetting) {
            // The clicked row's position in mBtnLayout gives its position in the active page's
            // childs, and from that its itemList index.
            final int item_index = itemList.get(mActiveItem).childs.get(mBtnLayout.indexOfChild(v));

            final SettingsItem item = itemList.get(item_index);
            switch (item.type) {
                case INFO_ITEM:
                    clickInfoItem(item, ((ButtonSetting)v));
                    break;
                case GROUP:
                case RADIO_GROUP:
                case CHECK_GROUP:
                case INFO_GROUP:
                    changePage(item_index, true);
                    break;
                case RADIO_ITEM:
                    // The group's preference name is read before the change. After selecting, the
                    // view returns to the page above the group, and postChange runs with the
                    // group's preference.
                    final String prefName = itemList.get(item.parent).prefName;
                    setRadioChecked(item);

                    changePage(itemList.get(item.parent).parent, false);
                    postChange(prefName);
                    break;
                case CHECK_ITEM:
                case SWITCH_ITEM:
                    setCheckChecked(item, (ButtonSetting)v);
                    break;
                default:
                    // Shows the item's title followed by a fixed message; this branch is reached
                    // by rows whose type matches none of the cases above.
                    Toast.makeText(getActivity(), itemList.get(item_index).title + " \u0435\u0449\u0435 \u043d\u0435 \u0440\u0430\u0431\u043e\u0442\u0430\u0435\u0442", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * prefName must be non-null, because each branch calls equals on it. The store, beta and
     * manual actions all close the menu first and run only once the fragment has been removed.
     */
    private void clickInfoItem(SettingsItem item, final ButtonSetting v) {
        if (item.prefName.equals("settings.app.version.update")) {

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Opens this package's store listing. If no activity handles that link, it
                    // tries the same address with the http scheme, and if that fails too, it only
                    // prints the stack trace.
                    Uri uri = Uri.parse( "https://play.google.com/store/apps/details?id=" + v.getContext().getPackageName() );
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    try {
                        v.getContext().startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        try {
                            v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse( "http://play.google.com/store/apps/details?id=" + v.getContext().getPackageName() )));
                        } catch (ActivityNotFoundException e2) {
                            e2.printStackTrace();
                        }
                    }

                }
            };

            close(runnable);

        } else if (item.prefName.equals("settings.app.version.beta")) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Uri uri = Uri.parse( "https://play.google.com/apps/testing/" + v.getContext().getPackageName() );
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    // Uses the testing page only when a handler other than a stub package exists.
                    // If there is none, or starting it throws, a background HTTPS request carries
                    // the user id to the server instead, and a toast confirms it.
                    if (canUseIntent(goToMarket)) {
                        try {

                            v.getContext().startActivity(goToMarket);
                        } catch (Exception e) {
                            new AsyncTask<Void, Void, Void>() {

                                @Override
                                protected Void doInBackground(Void... params) {
                                    try {
                                        URL url = new URL("https://user.provider.example/send_beta?user_id=" + AuthTv.getInstance().mUserId);
                                        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                                        conn.connect();
                                        // Reading the response code makes the request actually
                                        // complete; its value is not used.
                                        conn.getResponseCode();
                                        conn.disconnect();
                                    } catch (IOException e1) {
                                        e1.printStackTrace();
                                    }
                                    return null;
                                }
                            }.execute();

                            Toast.makeText(getActivity(), getString(R.string.settings_app_version_beta_send), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected Void doInBackground(Void... params) {
                                try {
                                    URL url = new URL("https://user.provider.example/send_beta?user_id=" + AuthTv.getInstance().mUserId);
                                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                                    conn.connect();
                                    conn.getResponseCode();
                                    conn.disconnect();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                                return null;
                            }
                        }.execute();

                        Toast.makeText(getActivity(), getString(R.string.settings_app_version_beta_send), Toast.LENGTH_LONG).show();
                    }
                }
            };

            close(runnable);

        } else if (item.prefName.equals("settings.app.manual.onboard")) {
            // The activity is captured before close, because getActivity may return null once the
            // fragment has been removed and the runnable runs.
            final MainActivity mainActivity = (MainActivity)getActivity();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    mainActivity.showOnboarding();
                }
            };

            close(runnable);

        } else if (item.prefName.equals("settings.app.manual.gesture")) {
            final MainActivity mainActivity = (MainActivity)getActivity();
            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    mainActivity.showEducation();
                }
            };

            close(runnable);
        } else if (item.prefName.equals("settings.app.version.number")) {
            // Taps less than 1500 ms apart raise the count up to 3, and a slower tap resets it to
            // 0. Once the count is 3, the next tap toggles "debugSettings" whatever its timing.
            // Example: taps at 0, 0.5, 1, 1.5 and 2 s reach 3 on the fourth tap, and the fifth
            // toggles the setting. The toast names the new state.
            if (debugKeyCount < 3) {
                if (System.currentTimeMillis() - debugTime < 1500) {
                    debugKeyCount++;
                } else {
                    debugKeyCount = 0;
                }
            } else {
                debugKeyCount = 0;
                boolean value = OttApplication.getInstance().getPreference().getBoolean("debugSettings", false);
                OttApplication.getInstance().getPreference().edit().putBoolean("debugSettings", !value).apply();
                Toast.makeText(getActivity(), getString(value ? R.string.settings_debug_off : R.string.settings_debug_on ), Toast.LENGTH_SHORT).show();
            }
            debugTime = System.currentTimeMillis();
        }
    }

    /**
     * Returns true when at least one activity that resolves the intent comes from a package whose
     * name does not contain "frameworkpackagestubs". An empty list gives false.
     */
    private boolean canUseIntent(Intent intent) {
        boolean result = false;
        List<ResolveInfo> resolveInfoList = getActivity().getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfoList) {
            if (!resolveInfo.activityInfo.packageName.contains("frameworkpackagestubs")) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * One node of the settings tree. parent and childs hold itemList indices, with -1 for the
     * root's parent. type stays 0 when the tag name was not recognised. checked holds radio, check
     * and switch state, and disabled hides the row and keeps focus off it.
     */
    private class SettingsItem {
        public int type;
        public String title;
        public String descr;
        public int parent;
        String prefName;
        String analytics;
        public String value;
        ArrayList<Integer> childs = new ArrayList<>();
        public boolean debug;
        boolean checked;
        boolean disabled;
    }

}
