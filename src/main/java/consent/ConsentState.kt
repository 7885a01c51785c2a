package consent

/**
 * The user's consent state (named by SdkStore).
 */
class ConsentState
