/*
 * Plain mutable holder for one contact row: a title, a data string (number or address), a type
 * code and an image resource id, which PairAddressListAdapter binds into a row and uses on click.
 */
package com.velnenor.simplehome.pair.ui;

public class PairAddressItem {

    private  String mTitle;
    private  String mData;
    private  int mType;
    /**
     * Type codes that PairAddressListAdapter switches on to choose a call, SMS or mail intent.
     */
    public static final int TYPE_TEL = 0;
    public static final int TYPE_SMS = 1;
    public static final int TYPE_MAIL = 2;
    private  int mImageRes;

    public String getTitle() {
        return mTitle;
    }
    public void setTitle(String title) {
        mTitle = title;
    }
    public String getData() {
        return mData;
    }
    public void setData(String data) {
        mData = data;
    }
    public int getType() {
        return mType;
    }
    public void setType(int type) {
        mType = type;
    }
    public int getImageRes() {
        return mImageRes;
    }
    public void setImageRes(int mImageRes) {
        this.mImageRes = mImageRes;
    }
}
