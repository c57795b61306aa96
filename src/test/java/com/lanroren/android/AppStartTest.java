/*
 * Checks with Robolectric that a launched MainActivity uses the application's controller, labels
 * its four bottom tabs in order and starts on tab 1.
 */
package com.lanroren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.robolectric.RuntimeEnvironment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before
    public void setUp() throws Exception {
        StandIns.backend();
    }

    @Test
    public void startOpensOnBoostWithFourTabs() {
        MainActivity activity = StandIns.launch().get();
        LanroRen app = (LanroRen) RuntimeEnvironment.getApplication();
        assertSame(app.controller, activity.controller);
        String[] labels = {"加速", "游戏库", "应用", "我的"};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], activity.tabLabels[i].getText().toString());
        }
        // Tab numbers count from 1 while tabLabels counts from 0, so tab 1 is the first label, 加速.
        assertEquals(1, activity.tab);
    }
}
