// Stand-in for the video player's base of plug-in components.
package com.brightcove.player.event;

public abstract class AbstractComponent {

    protected final EventEmitter eventEmitter;

    public AbstractComponent(EventEmitter eventEmitter, Class<?> componentClass) {
        this.eventEmitter = eventEmitter;
    }

    public void addListener(String type, EventListener listener) {
        eventEmitter.on(type, listener);
    }
}
