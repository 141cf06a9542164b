/*
 * Shows a list of PairAddressItem rows and turns a tap on a row into a call, SMS or mail intent.
 * getView inflates pair_addresslist_item only when no recycled view is given, caches its three
 * child views in a ViewHolder tag, then fills them from the item at that position. The click
 * handler is one inner instance handed out by getOnItemClickListener, which the hosting list has
 * to register itself. It reads the same list the adapter was built with, so click positions match
 * the rows shown.
 */
package com.velnenor.simplehome.pair.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.simplehome.R;
import com.velnenor.simplehome.SimpleHomeUtil;

import java.util.ArrayList;

public class PairAddressListAdapter extends ArrayAdapter<PairAddressItem> {

    private final Context mContext;
    /**
     * The same list passed to super, so getView and the click handler index the caller's list
     * directly and see its changes.
     */
    private final ArrayList<PairAddressItem> mItemsList;
    private LayoutInflater mInflater;

    private static final String TAG = "SimpleHome";
    private static final boolean DEBUG = SimpleHomeUtil.DEBUG;

    /**
     * Scheme prefixes put in front of the item data; for example TYPE_TEL with data "5551234"
     * becomes the URI "tel:5551234".
     */
    private static final String PROTOCOL_TEL = "tel:";
    private static final String PROTOCOL_SMS = "smsto:";
    private static final String PROTOCOL_MAIL = "mailto:";

    /**
     * Caches the child views of one row so findViewById runs only when the row is first inflated.
     */
    static class ViewHolder {
        TextView mTitle;
        TextView mData;
        ImageView mImage;
    }

    private final OnItemClickRow mOnItemClickRow = new OnItemClickRow();

    public PairAddressListAdapter(Context context, int layoutId,
                           ArrayList<PairAddressItem> itemsList) {
        super(context, layoutId, itemsList);
        this.mItemsList = itemsList;
        this.mContext= context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if(convertView == null){
            // Inflated with a null parent, so the parent's layout params are not applied to the
            // row root.
            convertView = mInflater.inflate(R.layout.pair_addresslist_item, null);
            TextView title = (TextView) convertView.findViewById(R.id.pairinfo_listitem_title);
            TextView data = (TextView) convertView.findViewById(R.id.pairinfo_listitem_bodyfirst);
            ImageView image = (ImageView) convertView.findViewById(R.id.pairinfo_listitem_icon);
            holder = new ViewHolder();
            holder.mTitle = title;
            holder.mData = data;
            holder.mImage = image;
            // The holder is stored as the tag so a recycled convertView gets it back in the else
            // branch.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PairAddressItem item = mItemsList.get(position);
        // A null item leaves the recycled view showing whatever row it last displayed.
        if (item != null) {
            holder.mTitle.setText(item.getTitle());
            holder.mData.setText(item.getData());
            holder.mImage.setImageResource(item.getImageRes());
        }

        return convertView;
    }

    public OnItemClickRow getOnItemClickListener() {
        return mOnItemClickRow;
    }

    private class OnItemClickRow implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                PairAddressItem item = mItemsList.get(position);
                if (item == null) {
                    return;
                }
                int type = item.getType();
                if (DEBUG) {
                    Log.d(TAG, "Click Data : " + item.getData() + ", type : " + type);
                }
                Intent launchIntent = null;
                switch (type) {
                    case PairAddressItem.TYPE_TEL:
                        // ACTION_CALL places the call at once without the dialer confirming, so it
                        // depends on the CALL_PHONE permission being granted.
                        launchIntent = new Intent(Intent.ACTION_CALL,
                                Uri.parse(PROTOCOL_TEL + item.getData()));
                        break;
                    case PairAddressItem.TYPE_SMS:
                        // ACTION_SENDTO with an smsto: or mailto: URI opens a messaging or mail
                        // app addressed to the data.
                        launchIntent = new Intent(Intent.ACTION_SENDTO,
                                Uri.parse(PROTOCOL_SMS + item.getData()));
                        break;
                    case PairAddressItem.TYPE_MAIL:
                        launchIntent = new Intent(Intent.ACTION_SENDTO,
                                Uri.parse(PROTOCOL_MAIL + item.getData()));
                        break;
                }
                // If no app handles the intent, the ActivityNotFoundException below is caught and
                // only printed, so the tap has no visible effect.
                mContext.startActivity(launchIntent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
