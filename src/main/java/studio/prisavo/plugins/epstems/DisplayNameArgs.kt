package studio.prisavo.plugins.epstems

/** The args of [EpStemsPlugin.displayName]. */
class DisplayNameArgs {
    /**
     * Stays null when a call gives no uri; displayName then resolves {}.
     */
    var uri: String? = null
}
