package com.dralerio.sholawathabib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WarmupTest {
    @Test
    public void appName() {
        assertEquals("Sholawat Habib", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
