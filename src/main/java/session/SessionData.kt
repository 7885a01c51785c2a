package session

/**
 * The user's session as stored (named by SdkStore).
 */
class SessionData
