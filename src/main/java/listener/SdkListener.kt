package listener

/**
 * A listener the store keeps (named by SdkStore).
 */
interface SdkListener
