// Replacement for androidx.core's WindowCompat (androidx is not served here): hands on to the
// platform's Window.setDecorFitsSystemWindows (API 30 and up).
package androidx.core.view

import android.view.Window

object WindowCompat {
    @JvmStatic
    fun setDecorFitsSystemWindows(window: Window, decorFitsSystemWindows: Boolean) {
        window.setDecorFitsSystemWindows(decorFitsSystemWindows)
    }
}
