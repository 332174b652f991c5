/*
 * Exercises the static Apptimize facade under Robolectric: variables read before and after setup,
 * user attributes on the active core, and enrollment events around a customer user id change.
 * serve sets up the library, makes the engine replicate nowhere and feeds MetadataFetchTest's
 * document with an extra string variable, so tests that call it are served experiment exp.
 * Listeners are heard only after the main looper is idled, which is why the tests idle it before
 * checking.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;

/** Dynamic variables with and without metadata, user attributes and the customer user id. */
@RunWith(RobolectricTestRunner.class)
public class VariableTest {
    @Before
    public void reset() {
        // Apptimize keeps its instance, pending user id, pending attributes and listeners in
        // static fields, which outlive a single test, so each test starts with none of them.
        Apptimize.activeInstance = null;
        Apptimize.pendingCustomerUserId = null;
        Apptimize.pendingUserAttributes.clear();
        Apptimize.setOnTestRunListener(null);
        Apptimize.setOnTestEnrollmentChangedListener(null);
    }

    static void serve() throws Exception {
        Apptimize.setup(TestSupport.debugApp(), "test-key");
        TestSupport.singleProcess(Apptimize.activeInstance.getEngine());
        // The replace puts a string variable named label first in the served changes; the
        // document's text uses single quotes, so the matched text does too.
        MetadataFetchTest.serve(MetadataFetchTest.DOC.replace("'changes':[",
                "'changes':[{'kind':'variable','name':'label','type':'string','value':'x'},"), "e1");
        MetadataFetchTest.kept();
    }

    @Test
    public void variableWithoutMetadataGivesItsDefault() {
        // With no active instance, and again after setup while no metadata has arrived, both the
        // variable object and getDouble give back the default passed in.
        assertEquals(1.5, ApptimizeVar.createDouble("dv", 1.5).value(), 0);
        Apptimize.setup(TestSupport.debugApp(), "test-key");
        assertEquals(1.5, ApptimizeVar.createDouble("dv", 1.5).value(), 0);
        assertEquals(2.5, Apptimize.getDouble("dv", 2.5), 0);
    }

    @Test
    public void readingAServedVariableEnrollsAndAnotherTypeGivesTheDefault() throws Exception {
        List<String> runs = new ArrayList<String>();
        Apptimize.setOnTestRunListener((info, firstRun) -> runs.add(info.getTestName()));
        serve();
        // label is served as a string, so reading it as a double gives the default and, as the
        // empty list after idling shows, enrolls in nothing.
        assertEquals(1.0, Apptimize.getDouble("label", 1.0), 0);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(), runs);
        // price comes back as 2.5 from the served document, and reading it enrolls: the run
        // listener hears exp once the main looper runs.
        assertEquals(2.5, Apptimize.getDouble("price", 1.0), 0);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("exp"), runs);
    }

    @Test
    public void userAttributesAreKeptSetAndCleared() {
        // Set before setup, this attribute is held as pending and is on the core once setup has
        // run.
        Apptimize.setUserAttribute("early", 1);
        Apptimize.setup(TestSupport.debugApp(), "test-key");
        ApptimizeCore core = Apptimize.activeInstance;
        Apptimize.setUserAttribute("plan", "gold");
        assertEquals(1, core.getValue("early"));
        assertEquals("gold", core.getValue("plan"));
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("age", 30);
        // Clearing AttributeType.c also removes plan, which shows that setUserAttribute stores
        // into that same type.
        core.saveValuesFor(AttributeType.c, values);
        assertEquals(30, core.getValues(AttributeType.c).get("age"));
        core.clearValues(AttributeType.c);
        assertNull(core.getValue("plan"));
        assertTrue(core.getValues(AttributeType.c).isEmpty());
    }

    @Test
    public void userIdChangeIsKeptClearsTheUsersAttributesAndReenrolls() throws Exception {
        List<String> heard = new ArrayList<String>();
        Apptimize.setOnTestEnrollmentChangedListener(new Apptimize.OnTestEnrollmentChangedListener() {
            public void onEnrolledInTest(ApptimizeTestInfo info) {
                heard.add(info.getTestName());
            }

            public void onUnenrolledInTest(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
                heard.add(reason.name());
            }
        });
        serve();
        // Idling delivers the first enrollment in exp, the first entry heard.
        ShadowLooper.idleMainLooper();
        Apptimize.setUserAttribute("plan", "gold");
        // The id change clears plan at once, before any idling, while its events follow on the
        // main looper: an unenrollment with CUSTOMER_USER_ID_CHANGED, then enrollment in exp
        // again.
        Apptimize.setCustomerUserId("alice");
        assertEquals("alice", Apptimize.getUserId());
        assertNull(Apptimize.activeInstance.getValue("plan"));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("exp", "CUSTOMER_USER_ID_CHANGED", "exp"), heard);
    }
}
