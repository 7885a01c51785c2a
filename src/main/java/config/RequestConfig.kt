package config

/**
 * Settings of one request to the backend.
 */
class RequestConfig
