package com.velnenor.simplehome.setting.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velnenor.simplehome.R;
import com.velnenor.simplehome.SimpleHomeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for selecting of the home launcher application.
 */
public class HomeSelectorAdapter extends ArrayAdapter<HomeSelectorAdapter.ListItem> {

    /** Tag for debug. */
    private static final String TAG = "SimpleHome";

    /** DOCOMO Home package name. */
    public static final String PKG_DOCOMO_HOME = "com.nttdocomo.android.dhome";

    /** DOCOMO Home(New) package name. */
    public static final String PKG_DOCOMO_HOME_NEW = "com.nttdocomo.android.homezozo";

    /** The number of pickers. */
    private static final int LIST_NUM = 2;

    /** Picker DOCOMO. */
    public static final int PICKER_DOCOMO = 0;

    /** Picker SOMC. */
    public static final int PICKER_SOMC = 1;

    /** List item resource. */
    private static final int RESOURCE = R.layout.settings_home_selector_item;

    /** Context of this application. */
    private Context mContext;

    /** Layout inflater. */
    protected LayoutInflater mInflater;

    /**
     * Creates {@link HomeSelectorAdapter} instance.
     * @param context The context of this application.
     */
    public HomeSelectorAdapter(Context context) {
        // getData runs as a super() argument, before this instance exists. That is why it is
        // static and must not touch instance fields.
        super(context, R.layout.settings_home_selector_item, getData(context));
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Gets data of list items.
     * @param context The context of this application.
     * @return List contains list items.
     */
    private static List<ListItem> getData(Context context) {

        // LIST_NUM only sets the initial capacity. The list can hold 0, 1 or 2 items, because any
        // entry whose package lookup fails is skipped.
        List<ListItem> list = new ArrayList<ListItem>(LIST_NUM);

        PackageManager pm = context.getPackageManager();
        ApplicationInfo info;

        // Docomo
        try {
            // The older package name is preferred when installed, with the newer one as fallback.
            // If neither resolves, getApplicationInfo throws and this entry is left out.
            if (SimpleHomeUtil.isExistPackage(PKG_DOCOMO_HOME, context)) {
                info = pm.getApplicationInfo(PKG_DOCOMO_HOME, 0);
            } else {
                info = pm.getApplicationInfo(PKG_DOCOMO_HOME_NEW, 0);
            }
            // Items are added in this order, so positions match PICKER_DOCOMO and PICKER_SOMC only
            // when both packages resolve.
            addItem(list, info.loadLabel(pm).toString(), info.loadIcon(pm));
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "NameNotFoundException occur when Get docomo home.", e);
        }

        // XPERIA
        try {
            info = pm.getApplicationInfo(SimpleHomeUtil.getSomcHomePackage(context), 0);
            addItem(list, info.loadLabel(pm).toString(), info.loadIcon(pm));
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "NameNotFoundException occur when Get Xperia home.", e);
        }

        return list;
    }

    /**
     * Adds {@link ListItem} to list.
     * @param list List contains list items.
     * @param title The title of list item.
     * @param icon The icon of list item.
     */
    private static void addItem(List<ListItem> list, String title, Drawable icon) {
        list.add(new ListItem(title, icon));
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.ArrayAdapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        // Recycled rows are reused; only a missing row is inflated.
        if (convertView == null) {
            convertView = mInflater.inflate(RESOURCE, parent, false);
        }

        TextView title = (TextView) convertView.findViewById(R.id.title);
        title.setText(getItem(position).getTitle());
        Drawable icon = getItem(position).getDrawable();
        if (icon != null) {
            float density = mContext.getResources().getDisplayMetrics().density;
            // 50 dp is converted to pixels, rounded to nearest. Density 2.0 gives 100 px; density
            // 1.5 gives 75.5, truncated to 75.
            int w = (int) (50.0F * density + 0.5F);
            int h = (int) (50.0F * density + 0.5F);
            // setCompoundDrawables uses the drawable's bounds as set, so bounds must be set first
            // or the icon has no size.
            icon.setBounds(0, 0, w, h);
            title.setCompoundDrawables(icon, null, null, null);
        }

        return convertView;
    }

    /**
     * A ListItem that contains getters for displaying icon and label.
     */
    public static class ListItem {

        /** The title of the list item. */
        private final String mTitle;

        /** The drawable of the icon of list item. */
        private final Drawable mDrawable;

        /**
         * Create an {@link ListItem} with the given title and icon.
         * @param title The title of list item.
         * @param d The icon of list item.
         */
        public ListItem(String title, Drawable d) {
            mTitle = title;
            mDrawable = d;
        }

        /**
         * Get title text.
         * @return Title text as {@link String}.
         */
        public final String getTitle() {
            return mTitle;
        }

        /**
         * Get icon drawable.
         * @return Icon drawable.
         */
        public final Drawable getDrawable() {
            return mDrawable;
        }
    }
}
