package com.selvarel.man;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The start command: a plain main() running {@link AppLauncher} through JUnit's own runner. */
public class RunApp {
    public static void main(String[] args) {
        Result r = new JUnitCore().run(AppLauncher.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.out.println("RunApp: " + (r.wasSuccessful() ? "OK" : "FAILED") + " in " + r.getRunTime() + " ms");
        // Robolectric leaves non-daemon threads behind: exit explicitly
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
