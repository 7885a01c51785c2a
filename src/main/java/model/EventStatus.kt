package model

/**
 * The state of a tracked event (named by SdkStore).
 */
class EventStatus
