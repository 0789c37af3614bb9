package de.ixsavel.stb.services;

import java.util.ArrayList;
import java.util.List;

/**
 * Interface for any object that implements a self test depending on persistent data
 * or external resources that may be corrupt or not available.
 */
public interface SelfTest {

    /**
     * Perform additional tests to determine if the object is working.
     *
     * @return Result with detailed information about the performed tests
     */
    Result executeSelfTest();

    /**
     * Class containing detailed results of a self test.
     */
    class Result {

        private String serviceName;
        /**
         * Callers add failure messages to this list. An empty list means the test passed.
         */
        private List<String> messages;

        public Result(String serviceName) {
            this.serviceName = serviceName;
            this.messages = new ArrayList<>();
        }

        public List<String> getMessages() {
            return messages;
        }

        public boolean isTestOk() {
            return messages.isEmpty();
        }

        public String getServiceName() {
            return serviceName;
        }
    }
}
