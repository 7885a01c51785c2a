package model

/**
 * Event tracking settings (named by SdkStore).
 */
class EventConfig
