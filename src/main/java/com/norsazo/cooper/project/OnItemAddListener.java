/*
 * Callback fired when the user asks to add a new item.
 */
package com.norsazo.cooper.project;

public interface OnItemAddListener {

    void addNewItem();
}
