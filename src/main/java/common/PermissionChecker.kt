package common

/**
 * The OS permissions a check-in can ask for (camera, location, ...). A desktop JVM has no way to
 * query or request them, so none counts as granted.
 */
object PermissionChecker {
    fun allGranted(items: List<String>): Boolean = items.isEmpty()
}
