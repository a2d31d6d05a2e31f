package app.core

import android.app.Application

/**
 * Holds the running Application; BaseApp fills it on create.
 */
enum class ApplicationHolder {
    INSTANCE;

    lateinit var application: Application
}
