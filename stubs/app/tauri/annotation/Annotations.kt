// Stand-in for the Tauri runtime's plugin annotations (the runtime is a host program that no
// registry here serves): the host finds a plugin's commands by @Command.
package app.tauri.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class TauriPlugin

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Command
