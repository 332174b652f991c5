package com.apptimize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;

/** Code-block tests run by ApptimizeCore.invokeTest: the named variant method, else baseline(). */
@RunWith(RobolectricTestRunner.class)
public class CodeBlockTest {
    static class Recorder extends ApptimizeTest {
        final List<String> ran = new ArrayList<String>();

        @Override
        public void baseline() {
            ran.add("baseline");
        }

        public void variation1() {
            ran.add("variation1");
        }

        public void failing() {
            throw new IllegalStateException("variant failed");
        }

        public void checked() throws IOException {
            ran.add("checked");
        }
    }

    @Before
    public void reset() {
        Apptimize.activeInstance = null;
        Apptimize.cachedState = null;
    }

    @Test
    public void withoutAnExperimentTheBaselineRuns() {
        Apptimize.setup(TestSupport.debugApp(), "test-key");
        Recorder test = new Recorder();
        Apptimize.runTest("exp", test);
        assertEquals(List.of("baseline"), test.ran);
        assertTrue(Apptimize.getTestInfo().isEmpty());
    }

    @Test
    public void theNamedVariantRunsAndAnUnknownNameFallsBackToBaseline() {
        Apptimize.setup(TestSupport.debugApp(), "test-key");
        Recorder test = new Recorder();
        assertNull(Apptimize.activeInstance.runTest(test, "user", "variation1"));
        assertNull(Apptimize.activeInstance.runTest(test, "user", "noSuchMethod"));
        assertEquals(List.of("variation1", "baseline"), test.ran);
    }

    @Test
    public void variantErrorsReachTheAppAndCheckedVariantsRunTheBaseline() {
        Apptimize.setup(TestSupport.debugApp(), "test-key");
        Recorder test = new Recorder();
        RuntimeException error = Apptimize.activeInstance.runTest(test, "user", "failing");
        assertEquals("variant failed", error.getMessage());
        assertNull(Apptimize.activeInstance.runTest(test, "user", "checked"));
        assertEquals(List.of("baseline"), test.ran);
        try {
            Apptimize.runTest("exp", new ApptimizeTest() {
                @Override
                public void baseline() {
                    throw new IllegalArgumentException("baseline failed");
                }
            });
            fail("the baseline's error was swallowed");
        } catch (IllegalArgumentException e) {
            assertEquals("baseline failed", e.getMessage());
        }
    }

    @Test
    public void variationMethodIsRecorded() {
        Apptimize.setup(TestSupport.debugApp(), "test-key");
        Apptimize.setVariationMethod("exp", "variation1");
        ShadowLooper.idleMainLooper();
        assertEquals("variation1", Apptimize.experimentVariationMethods.get("exp"));
    }
}
