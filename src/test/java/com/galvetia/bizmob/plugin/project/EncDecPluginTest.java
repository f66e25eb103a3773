/*
 * Runs the core EncDecPluginTest's shared round-trip and error checks against the id
 * ProjectEncDecPlugin, so the project plugin must answer exactly as the core one does; each test
 * only passes that id on.
 */
package com.galvetia.bizmob.plugin.project;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J13: the project's EncDecPlugin, registered as ProjectEncDecPlugin, answers as the core one. */
@RunWith(RobolectricTestRunner.class)
public class EncDecPluginTest {

    @Test
    public void sameTextThroughEncThenDec() throws Exception {
        com.galvetia.bizmob.core.plugin.base.EncDecPluginTest.roundTrips("ProjectEncDecPlugin");
    }

    @Test
    public void mistakesAnswerFalse() throws Exception {
        com.galvetia.bizmob.core.plugin.base.EncDecPluginTest.mistakesAnswerFalse("ProjectEncDecPlugin");
    }
}
