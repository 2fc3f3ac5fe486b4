/*
 * Builds an in-memory tree of SettingsItem nodes from the settings XML resource, once per lazily
 * created singleton. parseXML walks pull-parser events, creates one item per start tag, links it
 * under the current parent and fills its state from SharedPreferences, while a depth counter moves
 * currentItem down on start tags and back up on end tags. Version preferences get computed
 * descriptions, and debug-marked children of the root are removed unless the debugSettings
 * preference is on. getItem then returns the root.
 */
package tv.zaltato.android.utils;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;

public class Settings {
    /**
     * Type codes stored in SettingsItem.type, one per XML element name handled in parseXML.
     */
    public static final int HEADER = 120;
    public static final int CHECK_GROUP = 121;
    public static final int RADIO_GROUP = 122;

    public static final int SWITCH = 131;

    public static final int RADIO = 132;


    private static Settings mInstance;

    SettingsItem mItem = new SettingsItem();

    private Settings() {
        parseXML();
    }

    /**
     * Lazy, unsynchronised creation; the first call parses the XML on the calling thread.
     */
    public static Settings getInstance() {
        if (mInstance == null) {
            mInstance = new Settings();
        }

        return mInstance;
    }

    public void parseXML() {
        Application app = null;
        try {
            // Reflection on ActivityThread.currentApplication supplies the Application without a
            // Context argument; on failure only a log line is written and mItem keeps its initial
            // empty item.
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method method = activityThreadClass.getMethod("currentApplication");
            app = (Application) method.invoke(null, (Object[]) null);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
            Log.e(getClass().getName(), "APP ERRR");
        }
        if (app != null) {
            SharedPreferences sPref = OttApplication.getInstance().getPreference();
            XmlPullParser xpp = app.getResources().getXml(R.xml.settings);

            int depth = 0;
            SettingsItem currentItem = null;
            boolean mDebug = OttApplication.getInstance().getPreference().getBoolean("debugSettings", false);

            try {
                // The parser starts at START_DOCUMENT, which matches no case and is skipped;
                // xpp.next() at the bottom of the loop advances each event.
                while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                    switch (xpp.getEventType()) {
                        case XmlPullParser.START_TAG:
                            SettingsItem item = new SettingsItem();

                            item.preference = xpp.getAttributeValue(null, "name");
                            item.value = xpp.getAttributeValue(null, "value");
                            item.method = xpp.getAttributeValue(null, "method");
                            item.methodValue = xpp.getAttributeValue(null, "methodValue");

                            // Attribute names are turned into resource ids by name; an absent
                            // attribute leaves whatever that helper returns.
                            item.title = StaticHelper.getResourceIdByName(app, xpp.getAttributeValue(null, "title"));
                            item.description = StaticHelper.getResourceIdByName(app, xpp.getAttributeValue(null, "descr"));

                            item.analytics = xpp.getAttributeValue(null, "analytics");

                            // Any value of the attribute, even "false", marks the item as debug.
                            item.debug = xpp.getAttributeValue(null, "debug") != null;

                            // The root has no parent; every later item is appended to the element
                            // that encloses it.
                            if (currentItem != null)
                                currentItem.addItem(item);
                            item.parent = currentItem;

                            if (item.preference != null) {
                                switch (item.preference) {
                                    case "settings.app.version.number":
                                        // 17092503 is the version code of this build
                                        item.formatedValueTitle = 17092503;
                                        // The latest release number is compared with the built-in
                                        // version: greater shows the update text with the new
                                        // number, lower shows the test text, equal shows the
                                        // actual text.
                                        int lastVer = AppVersion.getRelease(app.getApplicationContext());
                                        if (lastVer > 17092503) {
                                            item.description = R.string.settings_app_version_number_update;
                                            item.formatedValueDescription = lastVer;
                                        } else {
                                            if (lastVer < 17092503) {
                                                item.description = R.string.settings_app_version_number_test;
                                            } else {
                                                item.description = R.string.settings_app_version_number_actual;
                                            }
                                        }
                                        break;
                                    case "settings.app.version.update":
                                        long updTime = AppVersion.getUpdateTime(app.getApplicationContext());
                                        // Zero means no known update time, so the XML description
                                        // is kept.
                                        if (updTime != 0) {
                                            item.description = R.string.settings_app_version_update_description_last;
                                            item.formatedValueDescription = new SimpleDateFormat("dd MMM HH:mm", OttApplication.getInstance().locale).format(new Date(updTime));
                                        }
                                        break;
                                }
                            }

                            switch (xpp.getName()) {
                                case "SettingsHeader":
                                    item.type = HEADER;
                                    break;

                                case "CheckGroup":
                                    item.type = CHECK_GROUP;
                                    break;

                                case "Switch":
                                    item.type = SWITCH;
                                    // check preference exists
                                    if (item.preference != null && item.value != null) {
                                        // A stored boolean wins; otherwise the default is true
                                        // only for the exact string "true". Nothing is read when
                                        // either attribute is missing, leaving checked false.
                                        item.checked = sPref.getBoolean(item.preference, item.value.equals("true"));
                                    }
                                    break;

                                case "RadioGroup":
                                    item.type = RADIO_GROUP;
                                    // The stored string replaces the XML value, which serves as
                                    // the default; child RadioItems compare against this resolved
                                    // value.
                                    item.value = sPref.getString(item.preference, xpp.getAttributeValue(null, "value"));
                                    break;

                                case "RadioItem":
                                    item.type = RADIO;
                                    if (item.value != null) {
                                        // The parent is the enclosing RadioGroup, already handled
                                        // at its own start tag, so its value is the resolved
                                        // selection.
                                        item.checked = item.value.equals(item.parent.value);
                                    }
                                    break;
                            }

                            // getDepth is 1 for the root, so each start tag one level deeper than
                            // the counter becomes the new current item, leaves included; its end
                            // tag at the same depth moves back to the parent.
                            if (xpp.getDepth() > depth) {
                                depth++;
                                currentItem = item;
                            }
                            break;

                        case XmlPullParser.END_TAG:
                            // For the root's end tag currentItem has no parent and stays put, so
                            // after the loop currentItem is the root.
                            if (xpp.getDepth() == depth) {
                                depth--;
                                if (currentItem != null && currentItem.parent != null)
                                    currentItem = currentItem.parent;
                            }
                            break;
                    }
                    xpp.next();
                }
            } catch (XmlPullParserException | IOException e) {
                e.printStackTrace();
            }

            if (!mDebug && currentItem != null) {
                // Only direct children of the root are filtered; walking backwards keeps unvisited
                // indices valid after each removal.
                for (int i = currentItem.getChildsCount() - 1; i >= 0; i--) {
                    if (currentItem.getChild(i).debug) {
                        currentItem.removeChild(i);
                    }
                }
            }

            mItem = currentItem;
        }
    }

    /**
     * True only for a fixed set of preference names; items without a preference are never debug
     * here.
     */
    private boolean isDebug(SettingsItem item) {
        if (item.preference != null) {
            switch (item.preference) {
                case "settings.debug.init":
                case "settings.debug.player":
                case "settings.debug.header":
                case "settings.debug.alpha":
                case "settings.debug.record_action":
                case "settings.play.res":
                    return true;
            }
        }

        return false;
    }

    /**
     * Builds an indented outline recursively, one leading space per level after a newline,
     * printing "no title" when the title id is not positive.
     */
    private String printItem(SettingsItem item, Application app, int depth) {
        String res = "\n";
        for (int i=0; i<depth; i++) {
            res += " ";
        }
        res += item.title > 0 ? app.getString(item.title) : "no title";

        for (SettingsItem it: item.mChilds) {
            res += printItem(it, app, depth+1);
        }

        return res;
    }

    public SettingsItem getItem() {
        return mItem;
    }

    /**
     * Inner, non-static class, so each instance belongs to a Settings object.
     */
    public class SettingsItem {
        public int type;

        ArrayList<SettingsItem> mChilds = new ArrayList<>();
        /**
         * Resource ids; -1 means none.
         */
        public int title = -1;
        public int description = -1;
        public Object formatedValueTitle;
        public Object formatedValueDescription;
        public String preference;
        public String value;
        public boolean checked;
        public String method;
        public String methodValue;
        public String analytics;
        public boolean debug;

        /**
         * Null only for the root.
         */
        public SettingsItem parent = null;

        void addItem(SettingsItem item) {
            mChilds.add(item);
        }

        public int getChildsCount() {
            return mChilds != null ? mChilds.size() : 0;
        }

        public SettingsItem getChild(int index) {
            return mChilds.get(index);
        }

        void removeChild(int index) {
            mChilds.remove(index);
        }
    }
}
