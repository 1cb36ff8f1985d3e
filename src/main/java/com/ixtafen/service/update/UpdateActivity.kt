/*
 * Shows a non-cancelable, full-screen update prompt built from the ConfigInfo passed in the
 * arguments under "config". onCreateDialog reads that config, inflates the layout, lets initUi
 * wire the buttons and texts, then sets up the window and hides the system bars. The update button
 * either opens the URL in a viewer or, when canUseInstaller holds, downloads the APK through
 * IxtafenApkInstaller and relabels itself from progress callbacks. Cancel and close may store an
 * opt-out for this config id. dismiss resets the shared isShowing flag and destroys the installer,
 * and onDestroy clears the "ixtafen_update" shared cache.
 */
package com.ixtafen.service.update

import android.annotation.SuppressLint
import android.app.Dialog
import android.app.DownloadManager
import android.graphics.Color.TRANSPARENT
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.content.Intent
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment
import com.ixtafen.lib.core.IxtafenCore
import com.ixtafen.lib.core.manager.SdkManager
import com.ixtafen.lib.core.tools.IxtafenSdkTools
import com.ixtafen.lib.core.tools.SharedPreferencesHelper
import com.ixtafen.lib.log.IxtafenLog
import com.ixtafen.service.core.IxtafenServiceConfig
import com.ixtafen.service.core.YFEventHelper
import com.ixtafen.service.installer.IxtafenApkInstaller
import com.ixtafen.service.update.info.ConfigInfo
import com.safedk.android.utils.Logger
import java.util.Locale

internal class UpdateActivity: DialogFragment() {
    /**
     * Holds the radio's state after the last click so the next click can untick it, since a tapped
     * RadioButton otherwise stays checked.
     */
    private var radioIsChecked = false
    /**
     * Cleared on the first update tap so the "upgrade" event is sent at most once per fragment
     * instance, however often the button is pressed.
     */
    private var canEventUpdate = true

    companion object {
        /**
         * Shared by all instances; dismiss sets it back to false.
         */
        var isShowing = false

        /**
         * 记录日志后启动Activity，intent为空时不做处理
         */
        @JvmStatic
        fun safedkStartActivity(fragment: UpdateActivity, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Lcom/ixtafen/service/update/UpdateActivity;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) return
            fragment.startActivity(intent)
        }
    }

    /**
     * Assigned in onCreateDialog before initUi runs; reading it earlier throws an
     * uninitialized-property exception.
     */
    private lateinit var mConfigInfo: ConfigInfo

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // 设置此DialogFragment不可被外部取消
        isCancelable = false

        // Throws if the fragment has no arguments, and the cast throws if "config" is missing or
        // is not a ConfigInfo.
        mConfigInfo = requireArguments().getSerializable("config") as ConfigInfo

        val builder = AlertDialog.Builder(requireContext())
        builder.setCancelable(false)
        val view = LayoutInflater.from(activity).inflate(R.layout.esu_update_layout, null, false)
        builder.setView(view)

        // Must come after mConfigInfo is assigned, because initUi reads every text and flag from
        // it.
        initUi(view)

        val dialog = builder.create()
        // The window is full screen and transparent so only the inflated layout's own shapes are
        // visible.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.run {
            setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundDrawable(ColorDrawable(TRANSPARENT))
            initWindow(this)
        }
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        // The transparent background is applied again each time the dialog starts.
        dialog?.apply {
            window?.setBackgroundDrawable(ColorDrawable(TRANSPARENT))
        }
    }

    /**
     * 区别屏幕凹口
     */
    private fun initWindow(dialogWindow: Window) {
        // Cutout mode exists only from API 28; short-edges lets the dialog draw into the notch
        // area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp = dialogWindow.attributes
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            dialogWindow.attributes = lp
        }
        val decorView = dialogWindow.decorView
        // Sticky immersive mode hides the navigation and status bars, which reappear only briefly
        // after a swipe.
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    /**
     * 初始化界面
     */
    private fun initUi(contentView: View) {
        val radioButton = contentView.findViewById<RadioButton>(R.id.esuRadioButton)!!
        val btCancel = contentView.findViewById<TextView>(R.id.esuBtCancel)!!
        val btUpdate = contentView.findViewById<TextView>(R.id.esuBtUpdate)!!
        val tvTitle = contentView.findViewById<TextView>(R.id.esuTvTitle)!!
        val tvContent = contentView.findViewById<TextView>(R.id.esuTvContent)!!
        val ivClose = contentView.findViewById<ImageView>(R.id.esuIvClose)!!
        setClickAnim(btCancel)
        setClickAnim(btUpdate)
        setClickAnim(ivClose)

        btCancel.setOnClickListener {
            if (radioButton.isChecked) {
                // The key is per config id, for example id 7 gives "esu_days_last_7"; -1 is stored
                // only when the opt-out radio is ticked.
                IxtafenUpdate.shared["esu_days_last_${mConfigInfo.id}"] = -1
            }
            // A ticked radio adds flags=dismiss to the event.
            event("unupgrade", radioButton.isChecked)
            dismiss()
        }
        ivClose.setOnClickListener {
            // The close icon reuses the cancel path, so it stores the same opt-out and sends the
            // same event.
            btCancel.callOnClick()
        }

        btUpdate.setOnClickListener {
            if (canEventUpdate) {
                canEventUpdate = false
                event("upgrade", false)
            }
            if (!canUseInstaller()) {
                // If the config is not hidable, the dialog stays open after the URL is opened, so
                // the user cannot get past it.
                jumpUrl(mConfigInfo.url)
                // 不可关闭时，让按钮的文字保持原样
                if (mConfigInfo.hidable) {
                    dismiss()
                }
            } else {
                // Each callback branch posts to the UI thread before it touches the button;
                // requireActivity throws if the fragment is no longer attached.
                IxtafenApkInstaller.downloadApk(IxtafenCore.getContext(), mConfigInfo.url) { state, progress ->
                    when (state) {
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            requireActivity().runOnUiThread {
                                btUpdate.text = getString(R.string.esu_install)
                            }
                        }
                        DownloadManager.STATUS_FAILED -> {
                            requireActivity().runOnUiThread {
                                btUpdate.text = mConfigInfo.redirectButton
                            }
                        }
                        else -> {
                            requireActivity().runOnUiThread {
                                // progress is a fraction, for example 0.42 becomes 42 in the
                                // downloading label, and 1.0 or more shows the install label.
                                if (progress >= 1f) {
                                    btUpdate.text = getString(R.string.esu_install)
                                } else {
                                    btUpdate.text = getString(R.string.esu_downloading, (progress * 100).toInt())
                                }
                            }
                        }
                    }
                }
            }
        }
        radioButton.setOnClickListener {
            // First click: unchecked goes to checked and true is recorded. Second click: the radio
            // stays checked by default, this line flips it off and false is recorded.
            if (radioIsChecked) {
                radioButton.isChecked = !radioButton.isChecked
            }
            radioIsChecked = radioButton.isChecked
        }
        radioButton.text = mConfigInfo.removeButton

        // Forced updates hide the opt-out, cancel and close controls, so only the update button
        // remains.
        if (!mConfigInfo.hidable) {
            radioButton.visibility = View.GONE
            btCancel.visibility = View.GONE
            ivClose.visibility = View.GONE
        }

        IxtafenLog.logLibInfo("IxtafenUpdateDialog", "显示弹窗后，下次进入游戏不走缓存")
        // Called each time the UI is built, so every display of the prompt sets the skip-cache
        // request.
        IxtafenServiceConfig.skipOnceCache()

        btCancel.text = mConfigInfo.closeButton
        btUpdate.text = mConfigInfo.redirectButton
        tvTitle.text = mConfigInfo.title
        // The appended line break adds space after the HTML content, and ScrollingMovementMethod
        // lets long text scroll inside the TextView.
        tvContent.text = HtmlCompat.fromHtml(mConfigInfo.content + "<br/>", HtmlCompat.FROM_HTML_MODE_COMPACT)
        tvContent.movementMethod = ScrollingMovementMethod()

        // If the APK from an earlier download is already on the device, the button offers install
        // straight away.
        if (canUseInstaller() && IxtafenApkInstaller.existsApk(requireContext(), mConfigInfo.url)) {
            btUpdate.text = getString(R.string.esu_install)
        }
    }

    /**
     * True only if all three hold: the URL ends with "apk", the default language matches Chinese
     * (ignoring case), and the installer class is present. For example, "a.apk" with an English
     * locale gives false and falls back to jumpUrl.
     */
    private fun canUseInstaller(): Boolean = !(!mConfigInfo.url.endsWith("apk") || !Locale.getDefault().language.equals(Locale.CHINA.language, true) || !IxtafenSdkTools.containsClass("com.ixtafen.service.installer.IxtafenApkInstaller"))

    override fun dismiss() {
        super.dismiss()
        isShowing = false

        // The class check comes before any installer call, so the installer is touched only when
        // its class is present.
        if (IxtafenSdkTools.containsClass("com.ixtafen.service.installer.IxtafenApkInstaller")) {
            IxtafenApkInstaller.destroy()
        }
    }

    override fun onDestroy() {
        // The shared cache is removed on every destroy, whichever button closed the dialog.
        SharedPreferencesHelper.removeSharedCache("ixtafen_update")
        super.onDestroy()
    }

    /**
     * 跳转至更新地址
     * @param url String
     */
    private fun jumpUrl(url: String) {
        // An empty URL does nothing. Parse or start failures are caught and printed, and the
        // dialog stays as it is.
        if (url.isEmpty()) return
        try {
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            safedkStartActivity(this, intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 设置按钮的点击动画
     * @param view View
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setClickAnim(view: View) {
        // Returning false leaves the event unconsumed, so click listeners still fire; the view is
        // dimmed to 0.7 alpha while pressed.
        view.setOnTouchListener { v, e ->
            when (e.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> v.alpha = 0.7f
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> v.alpha = 1f
            }
            false
        }
    }

    private fun event(popupId: String, isDTM: Boolean) {
        // Events are sent only when SdkManager reports event support; target_id is "liberty" for
        // hidable configs and "compulsion" otherwise.
        if (SdkManager.hasYifanEvent()) {
            val map = mutableMapOf<String, Any>(
                "target_key" to "UpgradeTips",
                "target_id" to if (mConfigInfo.hidable) "liberty" else "compulsion",
                "popup_id" to popupId
            )
            if (isDTM) {
                map["flags"] = "dismiss"
            }
            YFEventHelper.event("popup_window", map)
        }
    }
}
