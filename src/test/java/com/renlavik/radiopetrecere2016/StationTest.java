/*
 * Base class for tests run over twelve station activities. Each test method in a subclass runs
 * once per class listed, with that class placed in station by the runner. Harness.endProcess is
 * called after every run.
 */
package com.renlavik.radiopetrecere2016;

import android.app.Activity;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;

/** A job's test, run through every station in the build. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public abstract class StationTest {

    /**
     * Filled by the runner before each test from the single element of one parameter row;
     * subclasses read it as the activity to open.
     */
    @ParameterizedRobolectricTestRunner.Parameter
    public Class<? extends Activity> station;

    @After
    public void endProcess() throws Exception {
        Harness.endProcess();
    }

    /**
     * The {0} name puts the station class into each run's display name, so a failure shows which
     * station it came from.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        return Arrays.asList(new Object[][]{
                {Radio118753.class},
                {Radio118754.class},
                {Radio118755.class},
                {Radio118756.class},
                {Radio118759.class},
                {Radio118761.class},
                {Radio118767.class},
                {Radio118769.class},
                {Radio118770.class},
                {Radio118935.class},
                {Radio118937.class},
                {Radio119123.class},
        });
    }
}
