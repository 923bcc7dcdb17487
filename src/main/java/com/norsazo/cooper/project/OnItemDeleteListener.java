/*
 * Callback that receives, together, the items of type T chosen for deletion.
 */
package com.norsazo.cooper.project;

import java.util.List;

public interface OnItemDeleteListener<T> {

    void deleteItem(List<T> items);
}
