/*
 * Tests how runTest chooses between a test object's variant method and its baseline. Each test
 * starts from cleared static state and runs a Recorder that logs which of its methods ran. The
 * served case feeds an experiment document through MetadataFetchTest and idles the main looper so
 * queued listener work has finished before the checks.
 */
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
    /**
     * Logs the names of the methods it runs; failing throws an unchecked exception and checked
     * declares a checked one, so both error paths are covered.
     */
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
        // Static fields outlive a test in the same JVM, so they are cleared before each one.
        Apptimize.activeInstance = null;
        Apptimize.pendingCustomerUserId = null;
        Apptimize.setOnTestRunListener(null);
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
    public void servedTestRunsItsVariantAndTellsTheListeners() throws Exception {
        List<String> heard = new ArrayList<String>();
        Apptimize.setOnTestRunListener((info, firstRun) -> heard.add(info.getTestName()));
        Apptimize.OnExperimentsProcessedListener processed = () -> heard.add("processed");
        Apptimize.addOnExperimentsProcessedListener(processed);
        Apptimize.setup(TestSupport.debugApp(), "test-key");
        TestSupport.singleProcess(Apptimize.activeInstance.getEngine());
        // Adds a code block change to the served document that picks variation1 for the experiment
        // exp.
        MetadataFetchTest.serve(MetadataFetchTest.DOC.replace("'changes':[",
                "'changes':[{'kind':'codeBlock','name':'exp','methodName':'variation1'},"), "e1");
        MetadataFetchTest.kept();
        ShadowLooper.idleMainLooper();
        // Removed before runTest so a later processing pass cannot append a second "processed"
        // entry.
        Apptimize.removeOnExperimentsProcessedListener(processed);
        Recorder test = new Recorder();
        Apptimize.runTest("exp", test);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("variation1"), test.ran);
        // Expected order: the processed listener fires when the document is applied, then the run
        // listener fires when exp runs.
        assertEquals(List.of("processed", "exp"), heard);
        assertEquals("B", Apptimize.getTestInfo().get("exp").getEnrolledVariantName());
    }

    @Test
    public void variantErrorsReachTheAppAndUnknownOrCheckedVariantsRunTheBaseline() {
        Apptimize.setup(TestSupport.debugApp(), "test-key");
        Recorder test = new Recorder();
        // An unknown method gives a null result and runs the baseline, which is the first of the
        // two baseline entries.
        assertNull(Apptimize.activeInstance.runTest(test, "user", "noSuchMethod"));
        // A variant's runtime exception comes back as the result instead of being thrown, and the
        // baseline does not run.
        RuntimeException error = Apptimize.activeInstance.runTest(test, "user", "failing");
        assertEquals("variant failed", error.getMessage());
        // A method that declares a checked exception is not run as a variant; the baseline runs
        // instead, giving the second entry.
        assertNull(Apptimize.activeInstance.runTest(test, "user", "checked"));
        assertEquals(List.of("baseline", "baseline"), test.ran);
        try {
            // Unlike a variant's error, an error thrown by the baseline itself propagates out of
            // Apptimize.runTest.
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
        // Idles the main looper first so any work setVariationMethod queued there has run.
        ShadowLooper.idleMainLooper();
        assertEquals("variation1", Apptimize.experimentVariationMethods.get("exp"));
    }
}
