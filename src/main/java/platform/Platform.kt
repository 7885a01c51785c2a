package platform

/**
 * The platform the SDK runs on.
 */
class Platform
