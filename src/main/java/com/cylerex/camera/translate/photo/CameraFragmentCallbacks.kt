/*
 * Listeners for the camera fragment's language picker. LocaleWheelListener writes the chosen wheel
 * entry into a shared Ref holder. On confirm, LanguageConfirmListener reads those holders, saves
 * both tags to MMKV and pushes them into the fragment's LiveData. If a translated result is on
 * screen, it also runs the translation again. The two code objects supply comma-separated tag
 * lists for the source and target choices.
 */
package com.cylerex.camera.translate.photo

import android.graphics.Bitmap
import android.view.View
import androidx.core.graphics.drawable.toBitmap
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.Observer
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.cylerex.base.view.WheelView
import com.tencent.mmkv.MMKV
import kotlin.jvm.internal.Ref
import java.util.Locale

import app.core.analytics.EventTracker

/**
 * The Ref holders are shared with the wheel listeners, so their element must be set before onClick
 * runs. A null element throws at the !! calls.
 */
class LanguageConfirmListener(
    val fragment: CameraFragment,
    private val sourceLocale: Ref.ObjectRef<Locale>,
    private val targetLocale: Ref.ObjectRef<Locale>,
    private val dialog: BottomSheetDialog
) : View.OnClickListener {
    class TranslateResultObserver(
        private val fragment: CameraFragment
    ) : Observer<Result<Bitmap>> {

        override fun onChanged(result: Result<Bitmap>?) {
            // A null emission throws here. Success passes the bitmap on, and failure passes the
            // exception, which may be null. Both paths end in enterResultState.
            result!!.let {
                if (it.isSuccess) {
                    fragment.recognitionSuccess(it.getOrThrow())
                } else {
                    fragment.recognitionFailure(it.exceptionOrNull())
                }
                fragment.enterResultState()
            }
        }
    }

    override fun onClick(v: View?) {
        // Both languages are stored as toLanguageTag output; for example, Locale.US is stored as
        // "en-US".
        MMKV.defaultMMKV().encode("key_source_lang", sourceLocale.element!!.toLanguageTag())
        MMKV.defaultMMKV().encode(CameraFragment.PREFER_KEY_TARGET_LANG, targetLocale.element!!.toLanguageTag())
        // LiveData.value must be set on the main thread, which is where onClick runs.
        fragment.sourceLiveData.value = sourceLocale.element!!.toLanguageTag()
        fragment.targetLiveData.value = targetLocale.element!!.toLanguageTag()
        if (dialog.isShowing) {
            dialog.dismiss()
        }

        //translate the shown preview again with the newly picked languages
        if(fragment.currentStatus == CameraFragment.STATE_RESULT_FROM_CAMERA_SUCCESS ||
            fragment.currentStatus == CameraFragment.STATE_RESULT_FROM_GALLERY_SUCCESS) {
            // Translation runs again only if the preview holds a drawable; otherwise the fragment
            // keeps its current state.
            fragment.mPreviewResult?.drawable?.toBitmap()?.let { content ->
                fragment.showProgressBar()

                fragment.enterTranslateState()
                val source = fragment.sourceLiveData.value
                val target = fragment.targetLiveData.value
                if (source != null && target != null) {
                    // The observer is bound to the view lifecycle, so it stops receiving results
                    // once the fragment's view is destroyed.
                    fragment.imgTranslate?.retranslate(source, target)
                        ?.observe(fragment.viewLifecycleOwner, TranslateResultObserver(fragment))
                }
            }
        }

        val from = fragment.sourceLiveData.value
        val to = fragment.targetLiveData.value
        if (from != null && to != null) {
            // The pair is joined with "&"; for example, "en" and "fr" are logged as "en&fr".
            EventTracker.logEvent("PT_lan_click_success", "source_target_language", "$from&$to")
        }
    }
}

class LocaleWheelListener(
    private val locale: Ref.ObjectRef<Locale>, private val locales: LocaleListCompat
) : WheelView.OnItemSelectedListener<Any?> {

    /**
     * position indexes locales directly, so the wheel must list its items in the same order as
     * locales. The data argument is ignored.
     */
    override fun onItemSelected(view: WheelView, data: Any?, position: Int) {
        locale.element = locales[position]
    }
}

/**
 * The source list begins with "auto", which the target list does not contain.
 */
object SourceLanguageCodes : () -> String {
    override fun invoke() = "auto,ca,da,nl,en,fi,fr,de,hu,it,la,no,pl,pt,ro,es,sv,tr,sw"
}

object TargetLanguageCodes : () -> String {
    override fun invoke() = "en,hi,de,lo,ps,pt,lt,hr,lv,hu,hy,uk,yo,mg,ur,ig,mk,haw,ml,mn,af,mr,uz-Latn,id-ID,ms,el,mt,eo,is,it,am,my,es,zh-CN,he-IL,et,eu,ar,vi,nb-NO,ja,ne,az-Latn,fa,zu,ro,nl,be,fi,ru,bg,bn,fr,bs-Latn,fy,ka,si,sk,sl,ga,sn,so,gd,ca,sq,sr-Latn,kk,km,kn,sv,ko,sw,gl,ta,gu,ky,cs,xh,pa-Guru,te,tg,th,cy,lb,ha,pl,da,tr"
}
