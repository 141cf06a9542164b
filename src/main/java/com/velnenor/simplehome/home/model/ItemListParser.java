/*
 * Builds a list of SimpleHomeItem objects from an XML resource and can merge in a second, custom
 * XML resource. parse wraps createXmlParseItems. That method first reads the custom list through
 * createCustomXmlParseItems, then walks the main resource and counts the application and folder
 * tags inside each items group. Where a custom item has the same group name and position as a main
 * item, the custom item takes its place. Both walks turn each tag into an item through createItem
 * and setItemValue, which read the attributes, resolve labels and icons, and stamp the profile
 * serial number read once in the constructor. Custom items that match no position are appended at
 * the end.
 */
package com.velnenor.simplehome.home.model;

import android.content.Context;
import android.content.res.Resources.NotFoundException;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Process;
import android.os.UserManager;
import android.util.Log;

import com.velnenor.simplehome.R;
import com.velnenor.simplehome.SimpleHomeApplication;
import com.velnenor.simplehome.SimpleHomeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses SimpleHomeItem lists from XML resources.
 */
public class ItemListParser {

    private static final String TAG = "SimpleHome";

    private static final String TAG_ROOT = "data";
    private static final String TAG_ITEMS = "items";
    private static final String TAG_ITEMS_ATTRIBUTE_NAME = "name";
    private static final String TAG_ITEM_FOLDER = "folder";
    private static final String TAG_ITEM_APP = "application";
    public static final String TAG_ITEM_ATTRIBUTE_ID = "id";
    private static final String TAG_ITEM_ATTRIBUTE_CLS_NAME = "className";
    private static final String TAG_ITEM_ATTRIBUTE_PKG_NAME = "packageName";
    private static final String TAG_ITEM_ATTRIBUTE_FOLDER_ITEMS = "folderItems";
    private static final String TAG_ITEM_ATTRIBUTE_PREF_KEY = "preferenceKey";
    private static final String TAG_ITEM_ATTRIBUTE_FOLDER_EDITABLE = "editable";
    private static final String TAG_ITEM_ATTRIBUTE_POSITION = "position";
    private static final String TAG_ITEM_ATTRIBUTE_LABEL = "label";
    private static final String TAG_ITEM_ATTRIBUTE_ICON = "icon";

    private static final String IDENTIFIER_DEFTYPE_MIPMAP = "mipmap";
    private static final String IDENTIFIER_DEFTYPE_STRING = "string";

    /**
     * Prefix checked with startsWith on the label and icon attributes; a value that has it becomes
     * a URI, and any other value is looked up as a resource name.
     */
    private static final String CONTENT_URI_SCHEME = "content://";

    /**
     * Group name whose main items are still kept when a custom list is present.
     */
    public static final String ITEM_GENRE_HOME = "home_items";

    private Context mContext;
    private int mXmlResourceId;
    /**
     * Serial number of the user running this process, copied onto every item the parser creates.
     */
    private long mProfileId;

    /**
     * The custom resource is fixed, while the main resource comes from the constructor.
     */
    private int mCustomXmlResourceId = R.xml.home_item_list_custom;

    /**
     * Constructor.
     */
    public ItemListParser(int xml, Context context) {
        mXmlResourceId = xml;
        mContext = context;
        Context appContext = context.getApplicationContext();
        UserManager userManager = SimpleHomeUtil.getUserManager(appContext);
        // Read once here so that every createItem call reuses the same value.
        mProfileId = userManager.getSerialNumberForUser(Process.myUserHandle());
    }

    /**
     * Parses XML.
     *
     * @return ArrayList<SimpleHomeItem> List of all parsed items
     */
    public ArrayList<SimpleHomeItem> parse(boolean includeCustom) {
        // Stays null when any of the three caught exceptions is thrown. Callers therefore get null
        // on failure as well as when createXmlParseItems returns null. A NumberFormatException
        // from setItemValue is not caught here.
        ArrayList<SimpleHomeItem> l = null;

        try {
            l = createXmlParseItems(includeCustom);

        } catch (NotFoundException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return l;
    }


    /**
     * Creates list with all items where overridable items is replaced with items from custom.
     *
     * @return List of all items.
     * @throws NotFoundException    not found
     * @throws XmlPullParserException xml parse failed
     * @throws IOException          failed
     */
    private ArrayList<SimpleHomeItem> createXmlParseItems(boolean includeCustom)
            throws NotFoundException, XmlPullParserException, IOException {
        ArrayList<SimpleHomeItem> normalItems = new ArrayList<>();
        ArrayList<SimpleHomeItem> customItems = new ArrayList<>();

        // When custom items are not wanted, customItems stays empty, so hasCustomItem is false and
        // every main item is kept.
        if (includeCustom) {
            customItems = createCustomXmlParseItems();
        }

        XmlResourceParser xmlResources = mContext.getResources().getXml(mXmlResourceId);
        if (xmlResources == null || customItems == null) {
            return null;
        }

        // Taken before matching starts removing entries. Groups other than the home group
        // therefore keep skipping unmatched main items even after every custom item has been used.
        boolean hasCustomItem = customItems.size() > 0;
        int position = 0;
        String genre = null;
        try {
            int eventType = xmlResources.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = xmlResources.getName();
                    if (tagName.equals(TAG_ROOT)) {
                        // root tag
                    } else if (tagName.equals(TAG_ITEMS)) {
                        genre = xmlResources.getAttributeValue(null, TAG_ITEMS_ATTRIBUTE_NAME);
                        // The counter restarts for each group, so a main item's position is its
                        // index inside its group, which is what custom position attributes refer
                        // to.
                        position = 0;
                    } else if ((tagName.equals(TAG_ITEM_APP) ||
                            tagName.equals(TAG_ITEM_FOLDER))) {

                        boolean addedCustomItem = false;
                        // check matching position
                        for (SimpleHomeItem item : customItems) {
                            // The first custom item in list order with the same group and position
                            // wins. The break leaves the loop right after the removal, so the
                            // iterator is never advanced over the changed list.
                            if (item.getGenre().equals(genre) && item.getPosition() == position) {
                                normalItems.add(item);
                                customItems.remove(item);
                                addedCustomItem = true;
                                break;
                            }
                        }
                        if (!addedCustomItem) {
                            // add normal xml
                            if (!hasCustomItem || genre.equals(ITEM_GENRE_HOME)) {
                                SimpleHomeItem item = createItem(mContext, xmlResources);
                                item.setGenre(genre);
                                normalItems.add(item);
                            }
                        }
                        // Increments for every item tag, whether it was replaced, kept or skipped,
                        // so the counter always equals the tag's index in the group.
                        position++;
                    }
                }
                eventType = xmlResources.next();
            }
        } finally {
            // Runs even when parsing throws, so the resource parser is released on every path.
            xmlResources.close();
        }

        // Leftovers keep their order from the custom resource. Example: a custom item at position
        // 12 in a group with 9 main items ends up here.
        if (customItems != null) {
            // add all custom items that did not match a position
            for (SimpleHomeItem item : customItems) {
                normalItems.add(item);
            }
        }
        return normalItems;
    }

    /**
     * Parse items from customized XML.
     *
     * @return List of customized SimpleHomeItem objects.
     */
    private ArrayList<SimpleHomeItem> createCustomXmlParseItems()
            throws NotFoundException, XmlPullParserException, IOException {
        ArrayList<SimpleHomeItem> list = new ArrayList<>();

        XmlResourceParser xmlResources = mContext.getResources().getXml(mCustomXmlResourceId);
        if (xmlResources == null) {
            return null;
        }

        // -1 means no item has been stored yet in the current group. It is reset on every items
        // tag.
        int position = -1;
        String genre = null;
        int eventtype;
        try {
            eventtype = xmlResources.getEventType();
            while (eventtype != XmlPullParser.END_DOCUMENT) {
                if (eventtype == XmlPullParser.START_TAG) {
                    String tagName = xmlResources.getName();
                    if (tagName.equals(TAG_ROOT)) {
                        // root tag
                    } else if (tagName.equals(TAG_ITEMS)) {
                        // items grouping tag
                        genre = xmlResources.getAttributeValue(null, TAG_ITEMS_ATTRIBUTE_NAME);
                        position = -1;
                    } else if (tagName.equals(TAG_ITEM_APP) ||
                            tagName.equals(TAG_ITEM_FOLDER)) {
                        // items
                        SimpleHomeItem item = createItem(mContext, xmlResources);

                        // only add if position is valid, required.
                        if (item.getPosition() != -1) {
                            // set genre
                            item.setGenre(genre);

                            // Only the previous item is compared, so consecutive items with the
                            // same position collapse into the later one. Example: positions 3, 3
                            // give one entry, while 3, 4, 3 give three entries.
                            if (item.getPosition() != position) {
                                position = item.getPosition();
                                list.add(item);
                            } else {
                                // replace stored item
                                list.set(list.size() - 1, item);
                            }
                        }
                    }
                }

                eventtype = xmlResources.next();
            }
        } finally {
            xmlResources.close();
        }

        // with the new layout, the customization must contain exactly 9 home items
        if (SimpleHomeApplication.SUPPORT_NEW_LAYOUT_DEVICES) {
            // Counts only the entries in the home group. Entries in other groups are not counted
            // but are still cleared below.
            int numberOfApps = 0;
            if (list != null) {
                Iterator<SimpleHomeItem> it = list.iterator();
                while (it.hasNext()) {
                    SimpleHomeItem item = it.next();
                    if (ITEM_GENRE_HOME.equals(item.getGenre())) {
                        numberOfApps++;
                    }
                }
            }

            // if the number of applications is invalid remove all customization
            if (numberOfApps != SimpleHomeUtil.GRID_9) {
                // An empty list makes createXmlParseItems fall back to the main XML alone, so a
                // custom home group without exactly GRID_9 entries drops every customization.
                list.clear();
            }
        }
        return list;
    }

    /**
     * Creates a SimpleHomeItem object and returns it.
     *
     * @param context SimpleHome application context
     * @param xa      parser positioned at the item tag
     * @return the newly created SimpleHomeItem
     */
    private SimpleHomeItem createItem(Context context, XmlResourceParser xa) {
        SimpleHomeItem item = new SimpleHomeItem();

        // Attributes are read before the kind is set. A tag other than application or folder would
        // leave the kind unset, but both callers pass only those two tags.
        item = setItemValue(context, xa, item);
        String type = xa.getName();
        if (type.equals(TAG_ITEM_APP)) {
            item.setKind(SimpleHomeItem.ITEM_KIND_APP);
        } else if (type.equals(TAG_ITEM_FOLDER)) {
            item.setKind(SimpleHomeItem.ITEM_KIND_FOLDER);
        }

        return item;
    }

    /**
     * Updates SimpleHomeItem values.
     *
     * @param xa   parser positioned at the item tag
     * @param item Old SimpleHomeItem object.
     * @return the updated SimpleHomeItem
     */
    private SimpleHomeItem setItemValue(Context context,
                                        XmlResourceParser xa,
                                        SimpleHomeItem item) {
        // getAttributeValue returns null for a missing attribute, so these setters can receive
        // null.
        item.setComponentName(
                xa.getAttributeValue(null, TAG_ITEM_ATTRIBUTE_PKG_NAME),
                xa.getAttributeValue(null, TAG_ITEM_ATTRIBUTE_CLS_NAME));

        item.setFolderItems(xa.getAttributeValue(null, TAG_ITEM_ATTRIBUTE_FOLDER_ITEMS));

        item.setPreferenceKey(xa.getAttributeValue(null, TAG_ITEM_ATTRIBUTE_PREF_KEY));

        // A folder without the editable attribute is not editable.
        item.setFolderEditable(xa.getAttributeBooleanValue(null,
                TAG_ITEM_ATTRIBUTE_FOLDER_EDITABLE, false));

        String itemId = xa.getAttributeValue(null, TAG_ITEM_ATTRIBUTE_ID);
        // The raw id string, possibly null, is kept in itemId because the label and icon URIs
        // below append it.
        item.setId(SimpleHomeItem.parsePairID(itemId));

        String position = xa.getAttributeValue(null, TAG_ITEM_ATTRIBUTE_POSITION);
        if (position != null && !position.equals("")) {
            // A non-numeric value throws NumberFormatException. An empty or missing value leaves
            // the item's existing position unchanged.
            item.setPosition(Integer.parseInt(position));
        }

        String labelAttr = xa.getAttributeValue(null, TAG_ITEM_ATTRIBUTE_LABEL);
        String labelUrl = labelAttr;
        if (labelAttr != null && !labelAttr.equals("")) {
            if (labelAttr.startsWith(CONTENT_URI_SCHEME)) {
                if (labelUrl.endsWith("/")) {
                    labelUrl = labelUrl.substring(0, labelUrl.length() - 1);
                }
                if (itemId == null) {
                    itemId = "";
                }
                item.setLabelUri(Uri.withAppendedPath(Uri.parse(labelUrl), itemId));
                labelUrl = "";
            } else {
                // Any other value is treated as a string resource name in the app's own package.
                // An id of 0 means the lookup failed.
                int labelId = context.getResources().getIdentifier(labelUrl,
                        IDENTIFIER_DEFTYPE_STRING,
                        context.getPackageName());
                item.setLabelId(labelId);
                if (labelId == 0) {
                    Log.w(TAG, "Resource not found: " + labelUrl);
                    labelUrl = "";
                }
            }
        } else {
            // no label given, use the empty string
            labelUrl = "";
        }
        // Receives the resource name only when the lookup succeeded. It receives the empty string
        // for URI labels, missing labels and unresolved names.
        item.setLabel(context, labelUrl);

        String iconAttr = xa.getAttributeValue(null, TAG_ITEM_ATTRIBUTE_ICON);
        String iconUrl = iconAttr;
        // Stays 0 for URI icons, missing icons and unresolved names, so setIconId always runs and
        // 0 means no mipmap resource.
        int drawableId = 0;
        if (iconAttr != null && !iconAttr.equals("")) {
            if (iconAttr.startsWith(CONTENT_URI_SCHEME)) {
                if (iconUrl.endsWith("/")) {
                    iconUrl = iconUrl.substring(0, iconUrl.length() - 1);
                }
                // itemId can still be null here, because the label branch replaces null only when
                // the label is a content URI. The same slash trimming and id appending apply as
                // for labels.
                item.setIconUri(Uri.withAppendedPath(Uri.parse(iconUrl),
                        itemId == null ? "" : itemId));
            } else {
                drawableId = context.getResources().getIdentifier(iconUrl,
                        IDENTIFIER_DEFTYPE_MIPMAP,
                        context.getPackageName());
                if (drawableId == 0) {
                    Log.w(TAG, "Resource not found: " + iconUrl);
                }
            }
        }
        item.setIconId(drawableId);

        // set profile serial number
        item.setProfileId(mProfileId);
        return item;
    }
}
