// Stand-in for the video player's event: a type and its properties.
package com.brightcove.player.event;

import java.util.HashMap;
import java.util.Map;

public class Event {

    public Map<String, Object> properties = new HashMap<>();

    private final String mType;

    boolean mStopped;

    public Event(String type) {
        mType = type;
    }

    public String getType() {
        return mType;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    // The value when it is of the given class, else null.
    public <T> T getProperty(String key, Class<T> type) {
        Object value = properties.get(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    public int getIntegerProperty(String key) {
        return ((Number) properties.get(key)).intValue();
    }

    public long getLongProperty(String key) {
        return ((Number) properties.get(key)).longValue();
    }

    // Keeps the event from the listeners after the current one.
    public void stopPropagation() {
        mStopped = true;
    }

    // The player's default handling is a listener after the current one, so it is kept away too.
    public void preventDefault() {
        mStopped = true;
    }
}
