package de.ixsavel.stb.services;

import com.google.common.util.concurrent.AbstractScheduledService;

import de.ixsavel.stb.configuration.ApplicationConfig;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class is responsible for performing regular self tests
 * of other objects that implement the {@link SelfTest} interface.
 */
public class SelfTestService extends AbstractScheduledService {

    private static final Logger logger = LoggerFactory.getLogger(SelfTestService.class);
    private List<SelfTest> testObjects;
    /**
     * The map starts empty, so isTestOk is true until the first run finishes. Volatile, because
     * the scheduler thread replaces it while request threads read it.
     */
    private volatile Map<String, SelfTest.Result> testResult = Collections.emptyMap();
    private long selfTestDelay;

    /**
     * Instantiates a new SelfTest service.
     *
     * @param applicationConfig the application configuration
     * @param testObjects       the list of SelfTest objects.
     */
    public SelfTestService(ApplicationConfig applicationConfig, List<SelfTest> testObjects) {
        this.testObjects = testObjects;
        selfTestDelay = applicationConfig.selfTestDelay();
    }

    public void runSelfTest() {
        // The whole map is replaced at once, so readers see either the old results or the new
        // ones. Collectors.toMap throws if two objects report the same service name.
        testResult = testObjects
                .stream()
                .map(SelfTest::executeSelfTest)
                .collect(Collectors.toMap(SelfTest.Result::getServiceName, result -> result));
    }

    @Override
    protected void runOneIteration() throws Exception {
        logger.debug("Will run selftest");
        runSelfTest();
    }

    @Override
    protected Scheduler scheduler() {
        logger.info("Start Selftest service");
        // Each run starts selfTestDelay seconds after the previous one ends. The first run comes
        // after the same delay.
        return Scheduler.newFixedDelaySchedule(selfTestDelay, selfTestDelay, TimeUnit.SECONDS);
    }

    /**
     * Checks if the last run has no messages for any object.
     *
     * @return a value indicating whether there are errors in the last performed test
     *     for any object.
     */
    public boolean isTestOk() {
        return testResult.values().stream().allMatch(SelfTest.Result::isTestOk);
    }

    /**
     * Gets a list of error messages for every object. Only objects with messages
     * will be returned.
     *
     * @return the map from object name to list of error messages
     */
    public Map<String, List<String>> getTestResults() {
        // Only results that have messages are returned.
        return testResult
                .values()
                .stream()
                .filter(result -> !result.isTestOk())
                .collect(Collectors.toMap(SelfTest.Result::getServiceName, SelfTest.Result::getMessages));
    }
}
