package model

/**
 * Connectivity as last seen (named by SdkStore).
 */
class NetworkState
