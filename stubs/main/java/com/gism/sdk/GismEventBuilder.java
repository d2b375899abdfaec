/*
 * Builds a plain map that GismSDK.onEvent prints instead of sending.
 */
package com.gism.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN for the uc ad-tracking SDK's event builder (see GismSDK): an event is its name and
 * values.
 */
public class GismEventBuilder {

    private final Map<String, Object> event = new LinkedHashMap<>();

    private GismEventBuilder(String name) {
        event.put("event", name);
    }

    public static GismEventBuilder onRoleEVent() {
        return new GismEventBuilder("role");
    }

    public static GismEventBuilder onRegisterEvent() {
        return new GismEventBuilder("register");
    }

    public static GismEventBuilder onPayEvent() {
        return new GismEventBuilder("pay");
    }

    public GismEventBuilder isRegisterSuccess(boolean success) {
        event.put("success", success);
        return this;
    }

    public GismEventBuilder registerType(String type) {
        event.put("type", type);
        return this;
    }

    public GismEventBuilder isPaySuccess(boolean success) {
        event.put("success", success);
        return this;
    }

    public GismEventBuilder payAmount(int amount) {
        event.put("amount", amount);
        return this;
    }

    public Map<String, Object> build() {
        return event;
    }
}
