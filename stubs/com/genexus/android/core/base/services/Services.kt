// Stands in for the host app's services, on the running Android application.
package com.genexus.android.core.base.services

import android.app.ActivityThread
import android.content.res.Configuration
import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.metadata.enums.Orientation

object Services {
    private val context get() = ActivityThread.currentApplication()

    object Language {
        fun getTranslation(resId: Int): String = context.getString(resId)
    }

    object Log {
        fun error(message: String) {
            android.util.Log.e("Services", message)
        }
    }

    object Application {
        /**
         * This stub always returns the same memberless GenexusApplication, created once, so
         * callers receive no real metadata.
         */
        private val application = GenexusApplication()
        fun get() = application
    }

    object Device {
        fun getScreenOrientation() =
            if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) Orientation.LANDSCAPE
            else Orientation.PORTRAIT
    }
}
