package app.properties

/**
 * The analytics code's name for [properties.EventProperties].
 */
typealias Properties = properties.EventProperties
