package session

/**
 * Why a test in-app session is being ended.
 */
class SessionTerminationMeta(val data: SessionTerminationType)
