package app.model

/**
 * A module's name and version.
 */
data class ModuleInfo(val name: String, val version: String)
