/*
 * Builds the four modules of the graph, each given the application context rather than the context
 * passed in, so a graph built from an activity does not keep that activity alive.
 */
package com.norsazo.cooper;

import android.content.Context;

import com.norsazo.cooper.commerce.CommerceModule;
import com.norsazo.cooper.infrastructure.InfrastructureModule;
import com.norsazo.cooper.santamaria.SantaMariaModule;

/**
 * The modules of the application's object graph.
 */
public final class Modules {

    private Modules() {
    }

    public static Object[] list(Context context) {
        Context appContext = context.getApplicationContext();
        return new Object[] {
                new InfrastructureModule(appContext),
                new SantaMariaModule(appContext),
                new CommerceModule(appContext),
                new CooperModule(appContext),
        };
    }
}
