/*
 * Shows one remote config entry as a debugger list row. onBindView draws its label and value with
 * a source tag, a tap opens a details dialog and copies the value, and a long press opens an edit
 * dialog whose result goes to DebuggerDataManager.POOL, not to value. toJson adds the entry to an
 * export object, and equals matches items by key.
 */
package com.ixtafen.config.debugger

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ixtafen.analytics.config.R
import com.ixtafen.config.EwConfigSDK
import com.ixtafen.config.value.RemoteValue
import com.ixtafen.debugger.DebuggerDataManager
import com.ixtafen.debugger.item.RecyclerItem
import org.json.JSONObject

/**
 * 用于调试信息展示的调试配置信息item
 */
class DebuggerConfigInfo(val key: String, var value: RemoteValue) : RecyclerItem(null), View.OnClickListener {
  
  init {
    setOnLongClick {
      val context = it.context
      val debugConfig = Debugger.debugConfig
      // A null debugConfig counts as off and shows the hint dialog instead.
      if (debugConfig != null && debugConfig.value) {
        val editText = LayoutInflater.from(context).inflate(R.layout.debugger_conifg_edit_dialog, null) as EditText
        editText.setText(value.asString())
        val oldValue = value.asString()
        AlertDialog.Builder(context)
          .setTitle("修改在线参数值-重启后生效")
          .setView(editText)
          .setNegativeButton("取消", null)
          .setPositiveButton("修改") { _, _ ->
            val newValue = editText.text.toString().trim()
            if (newValue != oldValue) {
              // Stores the trimmed text under config_<key> only if it changed; the row is not
              // refreshed, since the change applies after restart.
              DebuggerDataManager.POOL["config_$key"] = newValue
            }
          }
          .show()

      } else {
        AlertDialog.Builder(context)
          .setMessage("需先开启\"修改在线参数\"方可修改")
          .show()
      }

    }
  }

  override fun getViewType(): Int = 1

  override fun onCreateRecycledView(parent: ViewGroup): View {
    return LayoutInflater.from(parent.context).inflate(R.layout.debugger_item_config, parent, false)
  }

  override fun onBindView(view: View) {
    // Left padding is paddingRight times (deep + 1), e.g. 16 with deep 2 gives 48; because it is
    // taken from the unchanged right padding, it never compounds on rebind.
    view.setPadding(view.paddingRight * (deep + 1), 0, view.paddingRight, 0)
    view.setOnClickListener(this)
    view.setOnLongClickListener(this)
    // Falls back to the quoted key, e.g. "abc":.
    view.findViewById<TextView>(R.id.content).text = ((
      Debugger.descMap[key]?.name ?: "\"$key\"") + ":"
      )
    val fromStr: String
    // Sources other than these four, such as CONDITION or the FORCE_ ones, all show as (限定值).
    when (value.source) {
      EwConfigSDK.ValueSource.STATIC -> fromStr ="(默认值)"
      EwConfigSDK.ValueSource.LOCAL_SAVED -> fromStr ="(上次值)"
      EwConfigSDK.ValueSource.LOCAL_CONFIG -> fromStr ="(本地配置)"
      EwConfigSDK.ValueSource.REMOTE -> fromStr ="(服务端值)"
      else -> fromStr ="(限定值)"
    }

    view.findViewById<TextView>(R.id.value).text = value.asString() + fromStr
  }

  override fun onClick(v: View?) {
    // Clicks on views whose tag is not this item are ignored.
    if (v == null || v.tag != this) return
    val builder = AlertDialog.Builder(v.context)

    val msg = StringBuilder("key：\t").append(key)
      .append("\n值：\t").append(value.asString())
      .append("\n值来源：\t").append(when (value.source) {
        EwConfigSDK.ValueSource.STATIC -> "应用内默认值"
        EwConfigSDK.ValueSource.LOCAL_SAVED -> "上次使用值"
        EwConfigSDK.ValueSource.LOCAL_CONFIG -> "本地配置值"
        EwConfigSDK.ValueSource.REMOTE -> "服务器返回值"
        EwConfigSDK.ValueSource.STATIC_FOR_USE -> "应用内默认使用值"
        EwConfigSDK.ValueSource.CONDITION -> "服务器条件匹配"
        EwConfigSDK.ValueSource.FORCE_APP -> "应用内限定值"
        EwConfigSDK.ValueSource.FORCE_REMOTE -> "服务器限定值"
        EwConfigSDK.ValueSource.FORCE_ADB -> "ADB限定值"
        EwConfigSDK.ValueSource.FORCE_DEBUG -> "调试限定值"
      })
      .append('\n')
    val desc = Debugger.descMap[key]
    if (desc != null) {
      builder.setTitle(desc.name)
      if (desc.desc != null) {
        msg.append("说明：\t").append(desc.desc).append('\n')
      }
    }
    msg.append("(值已复制到粘贴板)")
    builder.setMessage(msg.toString()).show()

    val clipboardManager = v.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboardManager.setPrimaryClip(ClipData.newPlainText(null, value.toString()))
  }

  fun toJson(parent: JSONObject) {
    val desc = Debugger.descMap[key]
    if (desc != null) {
      val item = JSONObject()
      item.put("name", desc.name)
      item.put("value", value.asString())
      // If desc.desc is null, org.json's put drops the desc field rather than writing null.
      item.put("desc", desc.desc)
      parent.put(key, item)
    } else {
      // Entries without a description are exported as a bare string rather than an object.
      parent.put(key, value.asString())
    }
  }

  override fun equals(other: Any?): Boolean {
    // A String is compared with key, so a plain key finds the item.
    return if (other is String) {
      key == other
    } else if (other is DebuggerConfigInfo) {
      key == other.key
    } else false
  }
}
