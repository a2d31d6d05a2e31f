package app.base

import android.app.Application
import android.content.Context
import app.core.ApplicationHolder
import com.tencent.mmkv.MMKV

class BaseApp : Application() {

    override fun onCreate() {
        super.onCreate()
        appContext = this
        ApplicationHolder.INSTANCE.application = this
        MMKV.initialize(this)
    }

    companion object {
        lateinit var appContext: Context
    }
}
