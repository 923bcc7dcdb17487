package com.norsazo.cooper.base;

/**
 * A fragment that talks to its host through a CooperFragmentListener, which
 * CooperFragmentUtils sets when it attaches and resets when it detaches.
 */
public interface CooperFragment {

    void setListener(CooperFragmentListener listener);
}
