package com.apptimize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    @Test
    public void setupCreatesTheEngine() {
        Apptimize.setup(TestSupport.debugApp(), "test-key");
        assertNotNull(Apptimize.activeInstance);
    }
}
