// Stand-in backend: the tests' listener that starts it before the first test.
package stubs.backend;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Stand-in servers for the tests: surefire's listener, which starts the stand-in backend (Backend)
 * once per test JVM before the first test runs.
 */
public class BackendListener extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        Backend.start();
    }
}
