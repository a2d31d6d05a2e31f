package app.base

import android.app.Application
import android.content.Context
import app.core.ApplicationHolder
import com.tencent.mmkv.MMKV

class BaseApp : Application() {

    override fun onCreate() {
        super.onCreate()
        ApplicationHolder.INSTANCE.application = this
        MMKV.initialize(this)
    }

    companion object {
        val appContext: Context
            get() = ApplicationHolder.INSTANCE.application
    }
}
