package com.norsazo.cooper.project;

import android.widget.CompoundButton;

/**
 * What the project and surface grids tell their screen: selection changes, taps on an item or on
 * the "add new" tile.
 */
public interface ProjectListener<T> extends CompoundButton.OnCheckedChangeListener, OnItemAddListener {

    void onItemClick(T item, int index);

    void changeItemSelection(Integer value);

    void setActionBarVisibility(boolean visible);
}
