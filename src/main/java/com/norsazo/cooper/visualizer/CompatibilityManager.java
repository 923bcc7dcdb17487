package com.norsazo.cooper.visualizer;

import javax.inject.Inject;

/**
 * Whether this device can run the visualizer engine. The engine (a camera renderer) is not part of
 * this build, and no screen asks yet; the screens that launch the visualizer get it injected.
 */
public class CompatibilityManager {

    @Inject
    public CompatibilityManager() {
    }
}
