package model

/**
 * A tracked event as the store keeps it (named by SdkStore).
 */
class EventEntity
