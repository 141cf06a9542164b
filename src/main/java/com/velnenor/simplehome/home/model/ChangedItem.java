package com.velnenor.simplehome.home.model;

import android.content.ComponentName;

/**
 * Label and component name of a changed item.
 */
public class ChangedItem {
    private ComponentName mComponentName;
    private String mLabel;

    /**
     * construct
     * @param label: label
     * @param componentName: component name
     */
    public ChangedItem(String label, ComponentName componentName) {
        // Both values are kept as given, with no null check. There are no setters, so they never
        // change after construction.
        mLabel = label;
        mComponentName = componentName;
    }

    /**
     * get associated component name
     * @return: component name
     */
    public ComponentName getComponentName() {
        return mComponentName;
    }

    /**
     * get associated label
     * @return: label
     */
    public String getLabel() {
        return mLabel;
    }
}
