package trigger.model

/**
 * The module a trigger campaign belongs to.
 */
enum class ModuleType {
    IN_APP
}
