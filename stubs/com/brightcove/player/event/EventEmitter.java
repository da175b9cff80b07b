// Stand-in for the video player's event bus: synchronous, a type's listeners in the order they
// were added, until one stops propagation.
package com.brightcove.player.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventEmitter {

    private final Map<String, List<EventListener>> mListeners = new HashMap<>();

    public void on(String type, EventListener listener) {
        mListeners.computeIfAbsent(type, t -> new ArrayList<>()).add(listener);
    }

    // The listener runs for the next event of the type only.
    public void once(String type, EventListener listener) {
        on(type, new EventListener() {
            @Override
            public void processEvent(Event event) {
                mListeners.get(type).remove(this);
                listener.processEvent(event);
            }
        });
    }

    public void emit(String type) {
        emit(type, new HashMap<>());
    }

    public void emit(String type, Map<String, Object> properties) {
        Event event = new Event(type);
        event.properties.putAll(properties);
        for (EventListener listener : new ArrayList<>(mListeners.getOrDefault(type, new ArrayList<>()))) {
            listener.processEvent(event);
            if (event.mStopped) {
                break;
            }
        }
    }
}
