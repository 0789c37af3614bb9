/*
 * Carries the outcome of a self test: an overall pass flag and messages grouped under string keys.
 * The map is stored and returned exactly as passed, without a copy, so changes made through either
 * side show in the other.
 */
package de.ixsavel.stb.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Map;

public class SelfTestResult {
    @ApiModelProperty(value = "Zeigt an, ob der letzte Selbsttest erfolgreich war oder nicht", example = "true")
    @JsonProperty
    private boolean testOk;

    @JsonProperty
    private Map<String, List<String>> messages;

    public SelfTestResult(final boolean testOk, final Map<String, List<String>> messages) {
        this.testOk = testOk;
        this.messages = messages;
    }

    public boolean isTestOk() {
        return testOk;
    }

    public void setTestOk(boolean testOk) {
        this.testOk = testOk;
    }

    public Map<String, List<String>> getMessages() {
        return messages;
    }

    public void setMessages(Map<String, List<String>> messages) {
        this.messages = messages;
    }
}
