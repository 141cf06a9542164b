/*
 * Wraps an install session together with an underlying home item so that an app still being
 * installed can be shown on the home screen. The label, icon and progress come from the session,
 * while the component, profile, order and kind are passed through to the wrapped item. Each
 * accessor falls back to a fixed value when its source is null.
 */
package com.velnenor.simplehome.home.model;

import android.content.ComponentName;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class PromiseItem extends SimpleHomeItem {

    private PackageInstallerHandler.InstallSession mSession;

    private SimpleHomeItem mItem;

    public PromiseItem(PackageInstallerHandler.InstallSession session, SimpleHomeItem item) {
        mSession = session;
        mItem = item;
    }

    public SimpleHomeItem getBaseItem() {
        return mItem;
    }

    public PackageInstallerHandler.InstallSession getSession() {
        return mSession;
    }

    public void setSession(PackageInstallerHandler.InstallSession session) {
        mSession = session;
    }

    public Drawable getDrawable() {
        if (null == mSession) {
            return null;
        }

        BitmapDrawable drawable = new BitmapDrawable(mSession.getBitmap());
        // setAlpha takes 0 to 255, so 0x82 leaves the session bitmap partly transparent while the
        // install is pending.
        drawable.setAlpha(0x82);
        return drawable;
    }

    public int getProgress() {
        if (null == mSession) {
            return 0;
        }

        // Scales the session progress by 100 and truncates toward zero, so a progress of 0.456
        // gives 45.
        return (int)(mSession.getProgress() * 100);
    }

    @Override
    public ComponentName getComponentName() {
        if (null == mItem) {
            return null;
        }

        return mItem.getComponentName();
    }

    @Override
    public long getProfileId() {
        if (null == mItem) {
            return 0;
        }

        return mItem.getProfileId();
    }

    @Override
    public String getLabel() {
        // The label comes from the session rather than from the wrapped item, so it is null while
        // no session is attached.
        if (null == mSession) {
            return null;
        }

        return mSession.getLabel();
    }

    public int getSessionId() {
        if (null == mSession) {
            return -1;
        }

        return mSession.getId();
    }

    @Override
    public void setOrder(int order) {
        if (null == mItem) {
            return;
        }

        mItem.setOrder(order);
    }

    @Override
    public int getOrder() {
        if (null == mItem) {
            return 0;
        }

        return mItem.getOrder();
    }

    @Override
    public int getKind() {
        if (null == mItem) {
            return ITEM_KIND_APP;
        }

        return mItem.getKind();
    }
}
