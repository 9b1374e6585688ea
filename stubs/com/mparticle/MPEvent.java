// Stand-in for the mParticle SDK's MPEvent (no registry serves it): an event's name, type and info map.
package com.mparticle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Carries only a name, type and info map, unlike mParticle's MPEvent, which offers more builder
 * options.
 */
public class MPEvent {
  private final String eventName;
  private final MParticle.EventType eventType;
  private final Map<String, String> info;

  private MPEvent(Builder builder) {
    eventName = builder.eventName;
    eventType = builder.eventType;
    info = Collections.unmodifiableMap(new HashMap<>(builder.info));
  }

  public String getEventName() {
    return eventName;
  }

  public MParticle.EventType getEventType() {
    return eventType;
  }

  public Map<String, String> getInfo() {
    return info;
  }

  public static class Builder {
    private final String eventName;
    private final MParticle.EventType eventType;
    private Map<String, String> info = Collections.emptyMap();

    public Builder(String eventName, MParticle.EventType eventType) {
      this.eventName = eventName;
      this.eventType = eventType;
    }

    public Builder info(Map<String, String> info) {
      this.info = info == null ? Collections.<String, String>emptyMap() : info;
      return this;
    }

    public MPEvent build() {
      return new MPEvent(this);
    }
  }
}
