package config

/**
 * The configuration an SDK instance gets from the backend, with its defaults until synced.
 */
class RemoteConfig
