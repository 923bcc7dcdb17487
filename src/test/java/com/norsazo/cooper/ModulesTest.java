/*
 * Builds the dependency graph from the application's module list and validates it, so any missing
 * binding fails the test.
 */
package com.norsazo.cooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dagger.ObjectGraph;

@RunWith(RobolectricTestRunner.class)
public class ModulesTest {

    @Test
    public void everyInjectedClassFindsItsBindings() {
        ObjectGraph.create(Modules.list(RuntimeEnvironment.getApplication())).validate();
    }
}
