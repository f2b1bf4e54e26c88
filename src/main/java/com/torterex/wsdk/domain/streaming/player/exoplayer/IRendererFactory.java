package com.torterex.wsdk.domain.streaming.player.exoplayer;

/**
 * Common type of the factories that give ExoPlayerController its renderers.
 */
public interface IRendererFactory {
}
