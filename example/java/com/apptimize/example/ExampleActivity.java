/*
 * Calls each public library method in turn while the screen is created. Each call appends one
 * "call -> result" line to a single TextView, so the lines appear in the order of the calls.
 * shutdown is requested last, after every other call.
 */
package com.apptimize.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeTest;

/** The app's screen: runs each public call of the library once and shows what it returned. */
public class ExampleActivity extends Activity {
    TextView results;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view must exist before the first show call, because show appends to it.
        results = new TextView(this);
        setContentView(results);

        show("getUserId()", Apptimize.getUserId());
        show("getDouble(\"price\", 9.99)", Apptimize.getDouble("price", 9.99));
        show("getTestInfo()", Apptimize.getTestInfo());
        // The anonymous test defines only baseline. Apptimize.runTest calls baseline directly when
        // no instance is set up.
        Apptimize.runTest("checkout button", new ApptimizeTest() {
            @Override
            public void baseline() {
                show("runTest(\"checkout button\")", "baseline ran");
            }
        });
        Apptimize.setVariationMethod("checkout button", "greenButton");
        show("setVariationMethod(...)", "done");
        Apptimize.setCustomerUserId("customer-42");
        show("setCustomerUserId(\"customer-42\")", "done");
        Apptimize.trackVariant(1L);
        show("trackVariant(1)", "done");
        Apptimize.sendTrackingData();
        show("sendTrackingData()", "done");
        Apptimize.updateMetadata();
        show("updateMetadata()", "done");
        Apptimize.setOffline(true);
        show("setOffline(true)", "done");
        Apptimize.reinitialize();
        show("reinitialize() then getUserId()", Apptimize.getUserId());
        Apptimize.shutdown();
        show("shutdown()", "done");
    }

    /**
     * Results become text by string concatenation, so a null result shows as "null".
     */
    private void show(String call, Object result) {
        results.append(call + " -> " + result + "\n");
    }
}
