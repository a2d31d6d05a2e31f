/*
 * Drives a photo translation screen: a picture taken through CameraController, picked from the
 * gallery or shared in with ACTION_SEND is loaded by Glide into the preview, handed with the
 * chosen language pair to BitmapTranslator, and the translated bitmap is laid over the preview.
 * The integer currentStatus is the shared state: onClick, setImageFromUri and the language picker
 * move it into a translating state, recognitionSuccess and recognitionFailure move it into a
 * result state, and enterCameraState returns it to the camera state. The enter*State methods only
 * enable, disable and dim controls. Source and target tags live in two LiveData fields persisted
 * in MMKV, which drive the labels and the swap button.
 */
package com.cylerex.camera.translate.photo

import app.core.analytics.EventTracker
import app.capture.CaptureMetadata
import app.camera.capture.CameraController
import app.camera.view.CameraSourceImpl
import com.cylerex.camera.translate.photo.LanguageConfirmListener.TranslateResultObserver
import app.ocr.translate.BitmapTranslator
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Checkable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.Keep
import androidx.annotation.RestrictTo
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.core.os.LocaleListCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.ml.common.FirebaseMLException
import com.photo.translation.R
import com.cylerex.base.view.WheelView
import com.cylerex.camera.translate.view.CaptureButton
import com.tencent.mmkv.MMKV
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Acts as the click listener for the controls wired in initView and as the PictureListener of the
 * camera controller. The lateinit camera and control fields are only set in onViewCreated, so none
 * of the state methods may run before it.
 */
@Keep
@RestrictTo(RestrictTo.Scope.LIBRARY)
class CameraFragment : Fragment(), View.OnClickListener, CameraController.PictureListener {
    /**
     * Created as CameraSourceImpl in onViewCreated, before initPreviewView binds it to the preview
     * container.
     */
    private lateinit var mCameraSource: CameraController

    private lateinit var mControlView: CaptureButton
    /**
     * Shows the loaded photo; its touch listener toggles the translated overlay, but only in the
     * two success states.
     */
    var mPreviewResult: ImageView? = null

    private lateinit var mSelectImage: ImageView
    /**
     * Holds the translated bitmap drawn over the preview; gone in camera state and invisible while
     * translating.
     */
    private var mOverlay: ImageView? = null
    private var mProgressView: View? = null
    /**
     * Holds one of the STATE_ constants from the companion and decides what the control button,
     * the back key, iv_finish and a language submit do.
     */
    var currentStatus =
        STATE_CAMERA
    /**
     * The "en" values are only initial; readLanguage replaces both from MMKV when the view is
     * created. The source tag may also be "auto".
     */
    val sourceLiveData = MutableLiveData<String>("en")
    val targetLiveData = MutableLiveData<String>("en")
    /**
     * Translator of the most recently loaded image, kept so a language change can call retranslate
     * on the same picture.
     */
    var imgTranslate: BitmapTranslator? = null
    /**
     * Built on first use; its value is read both by LocaleListCompat.forLanguageTags for the
     * picker and by exchangeState through contains.
     */
    private val sourceSupportLanguages by lazy {
        SourceLanguageCodes()
    }

    private val targetSupportLanguages by lazy {
        TargetLanguageCodes()
    }
    private lateinit var cameraBroadcastReceiver: CameraBroadcastReceiver
    /**
     * Time of the last click seen by onClick, used to drop clicks that come under 300 ms apart.
     */
    private var singleClickTime: Long = 0
    /**
     * Capture metadata of the last camera photo, passed into BitmapTranslator; null for gallery
     * and shared images.
     */
    private var mMetadata: CaptureMetadata? = null

    /**
     * Restores the live camera UI: control button back in its camera state and clickable, overlay
     * gone, gallery, torch and language labels at full alpha and clickable. In screenshot mode it
     * finishes the activity instead and leaves currentStatus unchanged.
     */
    private fun enterCameraState() {

        if (screenShotMode) {
            activity?.finish()
            return
        }

        currentStatus =
            STATE_CAMERA
        mControlView.visibility = View.VISIBLE
        mControlView.state = mControlView.cameraState
        mControlView.animation?.cancel()
        mControlView.isClickable = true
        mOverlay?.visibility = View.GONE
        // The preview is hidden only after 500 ms, inside lifecycleScope, so the pending hide is
        // cancelled if the fragment is destroyed first; a preview that is already GONE is left
        // alone.
        if (mPreviewResult?.visibility != View.GONE) {
            lifecycleScope.launch(Dispatchers.Main) {
                delay(500)
                mPreviewResult?.visibility = View.INVISIBLE
            }
        }
        flashLight?.visibility = View.VISIBLE
        mSelectImage.visibility = View.VISIBLE
        mSelectImage.isClickable = true
        mSelectImage.alpha = 1.0F
        flashLight?.isClickable = true
        flashLight?.alpha = 1.0F
        hideProgressBar()
        tvSourceLanguage?.isClickable = true
        tvTargetLanguage?.isClickable = true
        tvSourceLanguage?.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.camera_tool_bg
            )
        )
        tvTargetLanguage?.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.camera_tool_bg
            )
        )
        // The swap button is re-enabled only if exchangeState left it enabled; a disabled one
        // keeps the 0.5 alpha exchangeState gave it.
        val iv_exchange = requireView().findViewById<AppCompatImageView>(R.id.iv_exchange)
        if (iv_exchange?.isEnabled == true) {
            iv_exchange.alpha = 1.0F
            iv_exchange.isClickable = true
        }
    }

    private var flashLight: CheckBox? = null
    private var tvSourceLanguage: TextView? = null
    private var tvTargetLanguage: TextView? = null

    /**
     * When true, leaving a result or pressing back from a result finishes the activity instead of
     * returning to the camera.
     */
    var screenShotMode = false

    /**
     * Only an ACTION_SEND intent carrying an EXTRA_STREAM Uri is handled, and it takes the same
     * path as a gallery pick; any other action or a missing Uri does nothing.
     */
    private fun handleIntent() {
        requireActivity().intent?.apply {
            when (action) {
                Intent.ACTION_SEND -> {
                    val uri = getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                    uri?.let { setImageFromUri(uri) }
                }
            }
        }
    }

    /**
     * Locks the UI while a picture is translated: starts the button's click animation, makes the
     * labels, selector, swap, gallery and torch unclickable and dims them, and hides the overlay.
     * It does not change currentStatus; each caller sets that itself.
     */
    fun enterTranslateState() {
        tvSourceLanguage?.isClickable = false
        tvTargetLanguage?.isClickable = false
        mControlView.startAnimation(mControlView.clickAnimation)
        mControlView.isClickable = false
        val language_selector = requireView().findViewById<ConstraintLayout>(R.id.language_selector)
        // 102 of 255 dims the selector background to 40 percent; enterResultState sets it back to
        // 255.
        language_selector?.background?.alpha = 102
        language_selector?.isClickable = false
        tvSourceLanguage?.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.camera_tool_bg2
            )
        )
        tvTargetLanguage?.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.camera_tool_bg2
            )
        )
        val iv_exchange = requireView().findViewById<AppCompatImageView>(R.id.iv_exchange)
        iv_exchange?.alpha = 0.5F
        iv_exchange?.isClickable = false
        mSelectImage.isClickable = false
        mSelectImage.alpha = 0.5F
        flashLight?.isClickable = false
        flashLight?.alpha = 0.5F
        mOverlay?.visibility = View.INVISIBLE
    }

    /**
     * Unlocks the UI after a translation: hides progress, stops the click animation, puts the
     * button in its result state and restores the language selector. Gallery and torch stay dimmed
     * and unclickable.
     */
    fun enterResultState() {
        hideProgressBar()
        tvSourceLanguage?.isClickable = true
        tvTargetLanguage?.isClickable = true
        mControlView.animation?.cancel()
        mControlView.state = mControlView.resultState
        mControlView.isClickable = true
        mControlView.visibility = View.VISIBLE
        val language_selector = requireView().findViewById<ConstraintLayout>(R.id.language_selector)
        language_selector?.background?.alpha = 255
        language_selector?.isClickable = true
        tvSourceLanguage?.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.camera_tool_bg
            )
        )
        tvTargetLanguage?.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.camera_tool_bg
            )
        )
        val iv_exchange = requireView().findViewById<AppCompatImageView>(R.id.iv_exchange)
        if (iv_exchange?.isEnabled == true) {
            iv_exchange.alpha = 1.0F
            iv_exchange.isClickable = false
        }
        mSelectImage.isClickable = false
        mSelectImage.alpha = 0.5F
        flashLight?.isClickable = false
        flashLight?.alpha = 0.5F
    }

    /**
     * Looks up the views and routes their clicks to onClick. The two observers are bound to
     * viewLifecycleOwner, so they stop when the view is destroyed and receive the current value
     * again when it becomes active.
     */
    private fun initView(view: View) {
        mControlView = view.findViewById(R.id.btn_control)
        mControlView.setOnClickListener(this)

        mPreviewResult = view.findViewById(R.id.iv_preview)
        mOverlay = view.findViewById(R.id.overlay)

        mSelectImage = view.findViewById(R.id.iv_select_image)
        mSelectImage.setOnClickListener(this)

        mProgressView = view.findViewById(R.id.progress)

        // requireView() here returns the same view that was passed in, because onViewCreated runs
        // after onCreateView has returned it.
        val iv_exchange = requireView().findViewById<AppCompatImageView>(R.id.iv_exchange)
        iv_exchange?.setOnClickListener(this)

        view.findViewById<View>(R.id.language_selector).setOnClickListener(this)
        view.findViewById<View>(R.id.iv_finish).setOnClickListener(this)

        flashLight = view.findViewById<CheckBox>(R.id.torch_selector)
        flashLight?.setOnClickListener(this)

        tvSourceLanguage = view.findViewById<TextView>(R.id.tv_source_language)
        tvTargetLanguage = view.findViewById<TextView>(R.id.tv_target_language)
        tvSourceLanguage?.setOnClickListener(this)
        tvTargetLanguage?.setOnClickListener(this)
        // "auto" shows the localized string; any other tag shows its language name in the device
        // locale, e.g. "fr" gives "French" on an English device.
        sourceLiveData.observe(viewLifecycleOwner, Observer {
            tvSourceLanguage?.text = if (it == "auto") {
                getString(R.string.auto)
            } else {
                Locale.forLanguageTag(it).displayLanguage
            }
        })
        // Each target change recomputes whether swapping is allowed. Source changes don't trigger
        // it, but readLanguage, exchangeLanguage and the picker submit all set the source before
        // the target, so the check sees both new values.
        targetLiveData.observe(viewLifecycleOwner, Observer {
            tvTargetLanguage?.text = Locale.forLanguageTag(it).displayLanguage
            exchangeState()
        })
        // Returning false leaves the touch unconsumed, so the view's normal touch handling still
        // runs.
        mPreviewResult?.setOnTouchListener { v, event ->
            if (currentStatus == STATE_RESULT_FROM_CAMERA_SUCCESS ||
                currentStatus == STATE_RESULT_FROM_GALLERY_SUCCESS
            ) {
                if (mOverlay?.visibility == View.VISIBLE) {
                    mOverlay?.visibility =
                        View.GONE
                } else {
                    mOverlay?.visibility =
                        View.VISIBLE
                }
            }
            return@setOnTouchListener false
        }
    }

    /**
     * Loads the saved pair from MMKV; the defaults are "auto" for the source and the device
     * locale's tag for the target.
     */
    private fun readLanguage(view: View) {
        val kv = MMKV.defaultMMKV()
        val sourcePre =
            kv.decodeString("key_source_lang", "auto")
        val targetPre =
            kv.decodeString(PREFER_KEY_TARGET_LANG, Locale.getDefault().toLanguageTag())
        sourceLiveData.value = sourcePre
        targetLiveData.value = targetPre
    }

    /**
     * Shows a bottom sheet with two wheels built from the supported locale lists, preselected on
     * the current tags. Wheel changes only update the two local locales; nothing is saved until
     * submit, which persists both tags, updates the LiveData and, if a result is showing,
     * translates the same picture again.
     */
    @SuppressLint("InflateParams")
    private fun languagePicker(context: Context, anchorView: View) {
        val bottomSheetDialog = BottomSheetDialog(context)
        val view = LayoutInflater.from(context).inflate(R.layout.layout_language_picker, null)
        bottomSheetDialog.setContentView(view)
        bottomSheetDialog.window?.findViewById<View>(R.id.design_bottom_sheet)
            ?.setBackgroundResource(android.R.color.transparent)
        val sourcePicker = view.findViewById<WheelView>(R.id.np_source_picker)
        val targetPicker = view.findViewById<WheelView>(R.id.np_target_picker)
        val langSubmit = view.findViewById<View>(R.id.submit_language)
        //source locale
        val sourceLanguages = supportSourceLanguages() //源语言支持
        val sourceData = Array<String>(sourceLanguages.size()) {
            sourceLanguages[it].displayLanguage
        }
        var sourceIndex = 0
        // An entry whose display name is "auto" is shown with the localized string instead.
        for (i in sourceData.indices) {
            val data = sourceData[i]
            sourceData[i] = if (data == "auto") {
                getString(R.string.auto)
            } else {
                data
            }
        }
        val sourceLang = sourceLiveData.value
        sourceLang?.let {
            // the last index is past the end and matches nothing; no match selects the first item
            sourceIndex = (0..sourceLanguages.size()).firstOrNull { index ->
                sourceLanguages[index]?.toLanguageTag() == sourceLang
            } ?: 0
        }

        sourcePicker.setData(sourceData.toList())
        sourcePicker.selectedItemPosition = sourceIndex

        //target locale
        val targetLanguages = supportTargetLanguages() //目标语言支持
        val targetData = Array<String>(targetLanguages.size()) {
            targetLanguages[it].displayLanguage
        }

        val targetLang = targetLiveData.value
        var targetIndex = 0
        targetLang?.let {
            // Same lookup as for the source wheel; when nothing matches, the first target is
            // selected.
            targetIndex = (0..targetLanguages.size()).firstOrNull { index ->
                targetLanguages[index]?.toLanguageTag() == targetLang
            } ?: 0
        }

        targetPicker.setData(targetData.toList())
        targetPicker.selectedItemPosition = targetIndex

        // Seeded from the preselected positions, so a submit without scrolling keeps the shown
        // choices.
        var sourceLocale = sourceLanguages[sourcePicker.selectedItemPosition]

        val sourceSelectListener = WheelView.OnItemSelectedListener<String> { _, _, position ->
            sourceLocale = sourceLanguages[position]
        }
        var targetLocale = targetLanguages[targetPicker.selectedItemPosition]
        val targetSelectListener = WheelView.OnItemSelectedListener<String> { _, _, position ->
            targetLocale = targetLanguages[position]
        }

        sourcePicker.setOnItemSelectedListener(sourceSelectListener)
        targetPicker.setOnItemSelectedListener(targetSelectListener)
        // Persists to MMKV before updating the LiveData, so the label observers and exchangeState
        // already see the saved pair.
        langSubmit.setOnClickListener {
            MMKV.defaultMMKV().encode("key_source_lang", sourceLocale.toLanguageTag())
            MMKV.defaultMMKV().encode(PREFER_KEY_TARGET_LANG, targetLocale.toLanguageTag())
            sourceLiveData.value = sourceLocale.toLanguageTag()
            targetLiveData.value = targetLocale.toLanguageTag()
            if (bottomSheetDialog.isShowing) {
                bottomSheetDialog.dismiss()
            }
            // translate the shown picture again with the new languages
            if ((currentStatus == STATE_RESULT_FROM_CAMERA_SUCCESS ||
                        currentStatus == STATE_RESULT_FROM_GALLERY_SUCCESS ||
                        currentStatus == STATE_RESULT_FROM_CAMERA_FAIL ||
                        currentStatus == STATE_RESULT_FROM_GALLERY_FAIL) &&
                mPreviewResult?.drawable?.toBitmap() != null
            ) {
                showProgressBar()
                enterTranslateState()
                // Only success states switch to a translating state; from a fail state
                // currentStatus stays as it is, and recognitionSuccess then maps the fail state
                // straight to the matching success state.
                if (currentStatus == STATE_RESULT_FROM_CAMERA_SUCCESS) {
                    currentStatus = STATE_TRANSLATING_CAMERA
                } else if (currentStatus == STATE_RESULT_FROM_GALLERY_SUCCESS) {
                    currentStatus = STATE_TRANSLATING_GALLERY
                }
                val translator = imgTranslate
                val source = sourceLiveData.value
                val target = targetLiveData.value
                // The observer reports the result through recognitionSuccess or recognitionFailure
                // and then calls enterResultState to unlock the controls.
                if (translator != null && source != null && target != null) {
                    translator.retranslate(source, target).observe(
                        viewLifecycleOwner,
                        Observer<Result<Bitmap>> { result ->
                            result.onSuccess {
                                recognitionSuccess(it)
                            }.onFailure {
                                recognitionFailure(it)
                            }
                            enterResultState()
                        }
                    )
                }
            }
            // Logs both tags joined by "&", e.g. source "auto" and target "fr" give "auto&fr".
            val source = sourceLiveData.value ?: return@setOnClickListener
            val target = targetLiveData.value ?: return@setOnClickListener
            EventTracker.logEvent("PT_lan_click_success", "source_target_language", "$source&$target")
        }
        // The language bar is hidden while the sheet is shown and made visible again on any
        // dismiss, whether by submit or by swiping the sheet away.
        bottomSheetDialog.setOnShowListener {
            requireView().findViewById<ConstraintLayout>(R.id.language_selector)?.visibility =
                View.INVISIBLE
        }
        bottomSheetDialog.setOnDismissListener {
            requireView().findViewById<ConstraintLayout>(R.id.language_selector)?.visibility =
                View.VISIBLE
        }
        targetPicker.setVibratorEnable(true)
        sourcePicker.setVibratorEnable(true)
        bottomSheetDialog.show()

    }

    /**
     * Parses the supported codes into locales each time the picker opens; forLanguageTags reads a
     * comma-separated tag list.
     */
    private fun supportSourceLanguages(): LocaleListCompat {
        return LocaleListCompat.forLanguageTags(sourceSupportLanguages)
    }

    private fun supportTargetLanguages(): LocaleListCompat {
        return LocaleListCompat.forLanguageTags(targetSupportLanguages)
    }

    /**
     * Swaps the pair, writing both tags to MMKV before updating the LiveData; if either value is
     * null nothing changes.
     */
    private fun exchangeLanguage(context: Context) {
        val target = targetLiveData.value ?: return
        val source = sourceLiveData.value ?: return
        MMKV.defaultMMKV().encode("key_source_lang", target)
        MMKV.defaultMMKV().encode(PREFER_KEY_TARGET_LANG, source)
        sourceLiveData.value = target
        targetLiveData.value = source//switch variable
    }

    /**
     * Binds the camera preview into preview_container; mCameraSource must already exist, which
     * onViewCreated ensures.
     */
    private fun initPreviewView(view: View) {
        val previewContainer = view.findViewById<ViewGroup>(R.id.preview_container)
        mCameraSource.bindPreview(requireContext(), previewContainer, this)
    }

    /**
     * Only asks the controller to capture; this fragment is registered as its PictureListener in
     * onViewCreated.
     */
    private fun takePicture(context: Context) {
        mCameraSource.takePicture()
    }

    /**
     * Takes anything Glide can load: captured bytes from onImageSaved or a Uri from
     * setImageFromUri. On a load failure the screen returns to camera state; on success the bitmap
     * is translated with the current tags and the result goes to a TranslateResultObserver. Both
     * listener methods return false, so Glide still puts the bitmap into the preview.
     */
    @SuppressLint("CheckResult")
    private fun doOcrTranslate(img: Any) {

        val builder: RequestBuilder<Bitmap> = Glide.with(requireContext())
            .asBitmap()
            .load(img)
            .listener(object : RequestListener<Bitmap> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    isFirstResource: Boolean,
                ): Boolean {
                    enterCameraState()
                    return false
                }

                override fun onResourceReady(
                    resource: Bitmap,
                    model: Any?,
                    target: Target<Bitmap>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean,
                ): Boolean {
                    mPreviewResult?.visibility = View.VISIBLE
                    // The "en" fallback applies only if a LiveData holds null, since both start as
                    // "en".
                    val source = sourceLiveData.value ?: "en"

                    val target = targetLiveData.value ?: "en"

                    showProgressBar()
                    translateImage(requireContext(), resource, source, target).observe(
                        viewLifecycleOwner,
                        TranslateResultObserver(this@CameraFragment)
                    )

                    return false
                }

            })
        // With no preview view the load never starts, so no translation runs and the UI stays as
        // the caller left it.
        mPreviewResult?.let { builder.into(it) }
    }

    private fun onImageSaved(
        bytes: ByteArray,
        metadata: CaptureMetadata,
    ) {
        // Stored before the image is loaded, because translateImage passes mMetadata to
        // BitmapTranslator. setImageFromUri clears it, as a picked image has no capture metadata.
        mMetadata = metadata
        doOcrTranslate(bytes)
    }


    /**
     * Shows the same message whatever the exception; the dialog can't be cancelled, and its only
     * button finishes the activity.
     */
    private fun showErrorAlert(context: Context, exc: Exception) {
        AlertDialog.Builder(context).apply {
            setTitle(android.R.string.dialog_alert_title)
            setMessage(R.string.camera_unavailable)
            setPositiveButton(android.R.string.ok) { _, _ ->
                activity?.finish()
            }
            setCancelable(false)
            create().show()
        }
    }

    /**
     * Replaces imgTranslate with a new translator for this bitmap and the current mMetadata, so a
     * later retranslate acts on the latest picture.
     */
    private fun translateImage(
        context: Context,
        bitmap: Bitmap,
        sourceLanguage: String,
        targetLanguage: String,
    ): LiveData<Result<Bitmap>> {
        Log.d("cjslog", "source:$sourceLanguage $targetLanguage")
        imgTranslate = BitmapTranslator(
            requireContext(),
            bitmap,
            sourceLanguage,
            targetLanguage,
            mMetadata
        )
        return imgTranslate!!.translate()
    }

    /**
     * Moves a translating state to the matching fail state and leaves any other state as it is,
     * then shows the error.
     */
    fun recognitionFailure(throwable: Throwable? = null) {
        when (currentStatus) {
            STATE_TRANSLATING_CAMERA -> {
                currentStatus =
                    STATE_RESULT_FROM_CAMERA_FAIL
            }
            STATE_TRANSLATING_GALLERY -> {
                currentStatus =
                    STATE_RESULT_FROM_GALLERY_FAIL
            }
        }
        showTranslateError(throwable)
    }

    /**
     * Moves translating and fail states to the matching success state, logging an event only when
     * coming from a translating state, then shows the translated bitmap over the preview.
     */
    fun recognitionSuccess(newBitmap: Bitmap) {
        when (currentStatus) {
            STATE_TRANSLATING_GALLERY -> {
                currentStatus =
                    STATE_RESULT_FROM_GALLERY_SUCCESS
                EventTracker.logEvent("PT__gallery_click_success")
            }
            STATE_TRANSLATING_CAMERA -> {
                currentStatus =
                    STATE_RESULT_FROM_CAMERA_SUCCESS
                EventTracker.logEvent("PT__camera_click_success")
            }
            STATE_RESULT_FROM_GALLERY_FAIL -> {
                currentStatus =
                    STATE_RESULT_FROM_GALLERY_SUCCESS
            }
            STATE_RESULT_FROM_CAMERA_FAIL -> {
                currentStatus =
                    STATE_RESULT_FROM_CAMERA_SUCCESS
            }
        }
        mOverlay?.visibility = View.VISIBLE
        mOverlay?.setImageBitmap(newBitmap)
    }


    fun showProgressBar() {
        mProgressView?.visibility = View.VISIBLE

    }

    private fun hideProgressBar() {
        mProgressView?.visibility = View.GONE
    }

    /**
     * Picks the message by exception type: FirebaseMLException and IOException each get their own
     * string, anything else, null included, gets no_content_identified. Fail events are logged
     * only while currentStatus is a fail state, with an errorcode chosen by the same type split.
     */
    private fun showTranslateError(throwable: Throwable? = null) {
        // Returns early once the view is gone, so a result arriving after onDestroyView shows
        // nothing.
        view ?: return
        var errString: Int = R.string.no_content_identified
        if (throwable is FirebaseMLException) {
            errString = R.string.waiting_recognition_model_download
        } else if (throwable is IOException) {
            errString = R.string.network_unavailable
        }
        requireView().findViewById<LinearLayout>(R.id.fail_toast)?.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.fail_toast_text)?.setText(errString)
        // The hide runs 2000 ms later and looks the toast up again through view, so it does
        // nothing if the view was destroyed in between.
        requireView().findViewById<LinearLayout>(R.id.fail_toast)?.postDelayed({
            view?.findViewById<LinearLayout>(R.id.fail_toast)?.visibility =
                View.GONE
        }, 2000)


        when (currentStatus) {
            STATE_RESULT_FROM_CAMERA_FAIL -> {
                if (throwable is FirebaseMLException) {
                    EventTracker.logEvent(
                        "PT__camera_click_fail",
                        "errorcode", "timeout"
                    )
                } else if (throwable is IOException) {
                    EventTracker.logEvent(
                        "PT__camera_click_fail",
                        "errorcode", "network_problem"
                    )
                } else {
                    EventTracker.logEvent(
                        "PT__camera_click_fail",
                        "errorcode", "translation_fail"
                    )
                }

            }
            STATE_RESULT_FROM_GALLERY_FAIL -> {
                if (throwable is FirebaseMLException) {
                    EventTracker.logEvent(
                        "PT__gallery_click_fail",
                        "errorcode", "timeout"
                    )
                } else if (throwable is IOException) {
                    EventTracker.logEvent(
                        "PT__gallery_click_fail",
                        "errorcode", "network_problem"
                    )
                } else {
                    EventTracker.logEvent(
                        "PT__gallery_click_fail",
                        "errorcode", "translation_fail"
                    )
                }
            }
        }
    }

    /**
     * A nested, not inner, class holding the fragment only weakly, so the registration alone
     * doesn't keep the fragment alive. A missing key extra counts as back; back from any result
     * state returns to the camera, anywhere else it finishes the activity.
     */
    class CameraBroadcastReceiver(cameraFragment: CameraFragment) : BroadcastReceiver() {
        private val fragmentRef = WeakReference<CameraFragment>(cameraFragment)
        override fun onReceive(context: Context, intent: Intent) {
            val fragment = fragmentRef.get() ?: return
            when (intent.action) {
                "key_event_action" -> {
                    val keyCode = intent.getIntExtra("key_event_extra", KeyEvent.KEYCODE_BACK)
                    when (keyCode) {
                        KeyEvent.KEYCODE_BACK -> {
                            if (fragment.currentStatus == STATE_RESULT_FROM_GALLERY_FAIL ||
                                fragment.currentStatus == STATE_RESULT_FROM_GALLERY_SUCCESS ||
                                fragment.currentStatus == STATE_RESULT_FROM_CAMERA_SUCCESS ||
                                fragment.currentStatus == STATE_RESULT_FROM_CAMERA_FAIL
                            ) {
                                fragment.enterCameraState()
                            } else {
                                fragment.activity?.finish()
                            }
                        }
                    }
                }
            }
        }

    }


    /**
     * Swapping is allowed only when the source is a concrete language and the target also appears
     * in the source codes; e.g. source "auto" always disables it, and the button is dimmed to 0.5
     * alpha.
     */
    private fun exchangeState() {
        val target = targetLiveData.value ?: return
        val source = sourceLiveData.value ?: return
        requireView().findViewById<AppCompatImageView>(R.id.iv_exchange)?.isEnabled =
            source != "auto" && sourceSupportLanguages.contains(target)
        requireView().findViewById<AppCompatImageView>(R.id.iv_exchange)?.alpha =
            if (requireView().findViewById<AppCompatImageView>(R.id.iv_exchange)?.isEnabled == true) 1F else 0.5F

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_camera, container, false)
    }

    /**
     * Order matters: the camera source must exist before initPreviewView, observers are attached
     * before readLanguage sets values, and handleIntent runs after enterCameraState so a shared
     * image's translate state isn't reset.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mCameraSource = CameraSourceImpl()
        initPreviewView(view)
        initView(view)
        cameraBroadcastReceiver =
            CameraBroadcastReceiver(this)
        registerBroadcast()
        enterCameraState()
        readLanguage(view)
        handleIntent()
        mCameraSource.setPictureListener(this)
    }

    override fun cameraInitializeFail(exception: Exception) {
        showErrorAlert(requireContext(), exception)
    }

    /**
     * Drops the picture if the fragment is detached or its activity is missing or destroyed;
     * checking activity for null first keeps requireActivity from throwing.
     */
    override fun onPicturetaked(data: ByteArray, metadata: CaptureMetadata) {
        if (isDetached || activity == null || requireActivity().isDestroyed) return
        onImageSaved(data, metadata)
    }

    override fun onPicturetakeFail(exception: Exception) {
        showErrorAlert(requireActivity(), exception)
    }

    /**
     * Status 0 checks the torch box and 1 unchecks it; any other value is ignored, keeping the box
     * in step with what the controller reports.
     */
    override fun onStatusChange(status: Int) {
        when (status) {
            0 -> {
                flashLight?.isChecked = true
            }
            1 -> {
                flashLight?.isChecked = false
            }
        }
    }

    override fun onPause() {
        super.onPause()
        mCameraSource.setFlashEnabled(false) //force off torch when paused.
    }

    /**
     * Paired with registerBroadcast in onViewCreated, so the receiver is registered exactly while
     * the view exists.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        unregisterBroadcast()
    }

    private fun registerBroadcast() {
        val lbm = LocalBroadcastManager.getInstance(requireContext())
        lbm.registerReceiver(cameraBroadcastReceiver, IntentFilter("key_event_action"))
    }

    private fun unregisterBroadcast() {
        val lbm = LocalBroadcastManager.getInstance(requireContext())
        lbm.unregisterReceiver(cameraBroadcastReceiver)
    }

    /**
     * Shared entry for gallery picks and ACTION_SEND images: sets the gallery translating state
     * and locks the UI before the load starts.
     */
    fun setImageFromUri(uri: Uri) {
        currentStatus =
            STATE_TRANSLATING_GALLERY
        enterTranslateState()
        mMetadata = null
        doOcrTranslate(uri)
        EventTracker.logEvent("PT_gallery_iden_click")
    }

    /**
     * A click within 300 ms of the previous one is dropped but still resets the timer, so a burst
     * of taps is ignored until a 300 ms pause. E.g. taps at 0, 200 and 450 ms: only the first
     * runs, because 200 and 250 ms are both under 300.
     */
    @SuppressLint("NonConstantResourceId")
    override fun onClick(v: View) {
        val curTime = System.currentTimeMillis()
        if (curTime - singleClickTime < 300) {
            singleClickTime = curTime; return
        }
        singleClickTime = curTime
        when (v.id) {
            R.id.iv_select_image -> {
                val pickIntent = Intent(
                    Intent.ACTION_PICK
                )
                pickIntent.type = "image/*"
                startActivityForResult(pickIntent, REQUEST_CODE_SELECT_IMAGE)
                EventTracker.logEvent("PT_gallery_click")
            }
            R.id.tv_source_language, R.id.tv_target_language, R.id.language_selector -> {
                languagePicker(v.context, v)
                // The picker opens in any state, but an event is logged only for the camera state
                // and the two success states.
                when (currentStatus) {
                    STATE_CAMERA -> {
                        EventTracker.logEvent("PT_lan_click", "type", "1")
                    }
                    STATE_RESULT_FROM_CAMERA_SUCCESS -> {
                        EventTracker.logEvent("PT_lan_click", "type", "5")
                    }
                    STATE_RESULT_FROM_GALLERY_SUCCESS -> {
                        EventTracker.logEvent("PT_lan_click", "type", "3")
                    }
                }
            }
            R.id.torch_selector -> {
                mCameraSource.setFlashEnabled((v as? Checkable)?.isChecked == true)
                EventTracker.logEvent("PT_flash_click")
            }
            // The control button needs a network first; without one it only shows a snackbar, even
            // when it would merely return to the camera.
            R.id.btn_control -> {
                val connectivityManager =
                    v.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val activeNetworkInfo = connectivityManager.activeNetworkInfo
                val connected = (activeNetworkInfo != null && activeNetworkInfo.isAvailable
                        && activeNetworkInfo.isConnected)
                if (!connected) {
                    Snackbar.make(v, R.string.network_unavailable, Snackbar.LENGTH_SHORT).show()
                    return
                }
                if (currentStatus == STATE_CAMERA) {
                    currentStatus =
                        STATE_TRANSLATING_CAMERA
                    enterTranslateState()
                    takePicture(v.context)
                    EventTracker.logEvent("PT_camera_click")
                } else if (currentStatus in STATE_RESULT_FROM_CAMERA_SUCCESS..STATE_RESULT_FROM_GALLERY_FAIL) {
                    enterCameraState()
                }
            }
            R.id.iv_exchange -> {
                exchangeLanguage(v.context)
            }
            R.id.iv_finish -> {
                if (currentStatus == STATE_RESULT_FROM_GALLERY_FAIL ||
                    currentStatus == STATE_RESULT_FROM_GALLERY_SUCCESS ||
                    currentStatus == STATE_RESULT_FROM_CAMERA_SUCCESS ||
                    currentStatus == STATE_RESULT_FROM_CAMERA_FAIL
                ) {
                    enterCameraState()
                } else {
                    activity?.finish()
                }
            }
        }
    }

    /**
     * A cancelled pick returns no data and is ignored. For the two language request codes the
     * returned tag is only written to MMKV; the LiveData are not updated here, so the labels
     * change only when readLanguage runs at the next view creation.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_SELECT_IMAGE) {
            data?.data?.let {
                setImageFromUri(it)
            }
            return
        }
        val key = when (requestCode) {
            REQUEST_CODE_SELECT_SOURCE_LANGUAGE -> {
                "key_source_lang"
            }
            REQUEST_CODE_SELECT_TARGET_LANGUAGE -> {
                PREFER_KEY_TARGET_LANG
            }
            else -> return
        }
        val targetLanguageTag = data?.getStringExtra("languageTag") ?: return
        val mmkv = MMKV.defaultMMKV()
        mmkv.encode(key, targetLanguageTag)
    }

    /**
     * The state values must stay distinct, and the four RESULT constants must stay consecutive
     * from CAMERA_SUCCESS to GALLERY_FAIL for the range check in onClick.
     */
    companion object {
        const val STATE_CAMERA =
            0x64//initState
        const val STATE_SELECT_IMAGE =
            0x12c

        const val STATE_RESULT_FROM_CAMERA_SUCCESS =
            0x190
        const val STATE_RESULT_FROM_GALLERY_SUCCESS =
            0x191 //相册翻译成功
        const val STATE_RESULT_FROM_CAMERA_FAIL =
            0x192
        const val STATE_RESULT_FROM_GALLERY_FAIL =
            0x193 //相册翻译失败
        const val STATE_TRANSLATING_CAMERA =
            0x1f4
        const val STATE_TRANSLATING_GALLERY =
            0x1f5 //相册转圈中
        /**
         * Request codes for startActivityForResult; onActivityResult tells results apart by these
         * values.
         */
        const val REQUEST_CODE_SELECT_IMAGE = 1000
        const val REQUEST_CODE_SELECT_SOURCE_LANGUAGE = 1100
        const val REQUEST_CODE_SELECT_TARGET_LANGUAGE = 1200

        const val PREFER_KEY_TARGET_LANG = "key_target_lang"
    }

}
