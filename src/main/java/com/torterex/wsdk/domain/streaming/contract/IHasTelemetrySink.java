package com.torterex.wsdk.domain.streaming.contract;

/**
 * A player that hands telemetry buffers to a listener.
 */
public interface IHasTelemetrySink {
    void setTelemetryListener(IMediaBufferListener listener);
}
