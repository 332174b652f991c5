package com.apptimize;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** Dynamic variables without metadata, user attributes and the customer user id. */
@RunWith(RobolectricTestRunner.class)
public class VariableTest {
    @Before
    public void reset() {
        Apptimize.activeInstance = null;
        Apptimize.cachedState = null;
        Apptimize.cachedValues.clear();
    }

    @Test
    public void variableWithoutMetadataGivesItsDefault() {
        assertEquals(1.5, ApptimizeVar.createDouble("dv", 1.5).value(), 0);
        Apptimize.setup(TestSupport.debugApp(), "test-key");
        assertEquals(1.5, ApptimizeVar.createDouble("dv", 1.5).value(), 0);
        assertEquals(2.5, Apptimize.getDouble("dv", 2.5), 0);
    }

    @Test
    public void userAttributesAreKeptSetAndCleared() {
        Apptimize.setUserAttribute("early", 1);
        Apptimize.setup(TestSupport.debugApp(), "test-key");
        ApptimizeCore core = Apptimize.activeInstance;
        Apptimize.setUserAttribute("plan", "gold");
        assertEquals(1, core.getValue("early"));
        assertEquals("gold", core.getValue("plan"));
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("age", 30);
        core.saveValuesFor(e8.c, values);
        assertEquals(30, core.getValues(e8.c).get("age"));
        core.clearValues(e8.c);
        assertNull(core.getValue("plan"));
        assertTrue(core.getValues(e8.c).isEmpty());
    }

    @Test
    public void userIdChangeIsKeptAndClearsTheUsersAttributes() {
        Apptimize.setup(TestSupport.debugApp(), "test-key");
        Apptimize.setUserAttribute("plan", "gold");
        Apptimize.setCustomerUserId("alice");
        assertEquals("alice", Apptimize.getUserId());
        assertNull(Apptimize.activeInstance.getValue("plan"));
    }
}
