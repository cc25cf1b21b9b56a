/*
 * Declares the app's activity, taking all its behaviour from TauriActivity.
 */
package studio.prisavo.ep_patchstudio

import app.tauri.TauriActivity

class MainActivity : TauriActivity()
