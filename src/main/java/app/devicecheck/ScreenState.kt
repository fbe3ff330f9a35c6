package app.devicecheck

/** The startup screen: [running] while the checks run, [screen] once one is chosen. */
data class ScreenState(val running: Boolean = false, val screen: Screen? = null)

sealed class Screen {
    data object SecurityFailure : Screen()
    data object NoConnection : Screen()
    data class Required(val items: List<String>) : Screen()
    data object Login : Screen()
    data object Ready : Screen()
}
