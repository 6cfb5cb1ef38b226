package com.teltavo.utils.cache;

/**
 * The Class ClearAllCachesEvent indicates that all registered caches should clear themselves out.
 * This event is published on the eventBus of the cache handler
 */
public class ClearAllCachesEvent {

}
