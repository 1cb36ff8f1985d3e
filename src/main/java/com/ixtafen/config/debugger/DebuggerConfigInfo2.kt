/*
 * Same debugger row as DebuggerConfigInfo, but built on a StateValue that carries its own key and
 * a numeric sourceLevel instead of a source enum. The row tag and the details dialog both map
 * sourceLevel through upper-bound checks taken in order, and edits, export and equality all use
 * value.key.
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
import com.ixtafen.debugger.DebuggerDataManager
import com.ixtafen.debugger.item.RecyclerItem
import com.ixtafen.pool.StateValue
import org.json.JSONObject

/**
 * 用于调试信息展示的调试配置信息item
 */
class DebuggerConfigInfo2(var value: StateValue<String, Any>) : RecyclerItem(null), View.OnClickListener {
  
  init {
    setOnLongClick {
      val context = it.context
      val debugConfig = Debugger.debugConfig
      // Long press edits only while debugConfig is non-null and on; otherwise a hint dialog is
      // shown.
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
              // Trimmed text is stored under config_<value.key> only when it differs from the
              // value shown when the dialog opened; value itself is left unchanged.
              DebuggerDataManager.POOL["config_${value.key}"] = newValue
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
    // Left padding scales with nesting from the right padding, so repeated binds give the same
    // result.
    view.setPadding(view.paddingRight * (deep + 1), 0, view.paddingRight, 0)
    view.setOnClickListener(this)
    view.setOnLongClickListener(this)
    view.findViewById<TextView>(R.id.content).text = ((
      Debugger.descMap[value.key]?.name ?: "\"${value.key}\"") + ":"
      )
    val fromStr: String
    // The first bound that holds wins: 150 gives (上次值), 250 gives (服务端值), and anything above 300
    // gives (限定值).
    when {
      value.sourceLevel <= 100 -> fromStr ="(默认值)"
      value.sourceLevel <= 200 -> fromStr ="(上次值)"
      value.sourceLevel <= 300 -> fromStr ="(服务端值)"
      else -> fromStr ="(限定值)"
    }

    view.findViewById<TextView>(R.id.value).text = value.asString().toString() + fromStr
  }

  override fun onClick(v: View?) {
    if (v == null || v.tag != this) return
    val builder = AlertDialog.Builder(v.context)

    val msg = StringBuilder("key：\t").append(value.key)
      .append("\n值：\t").append(value.asString())
      .append("\n值来源：\t").append(when {
        value.sourceLevel <= 0   -> "应用内默认值"
        value.sourceLevel <= 200 ->"上次使用值"
        value.sourceLevel <= 300 -> "服务器返回值"
        value.sourceLevel <= 500 -> "服务器限定值"
        else                    -> "调试限定值"
      })
      .append('\n')
    val desc = Debugger.descMap[value.key]
    if (desc != null) {
      builder.setTitle(desc.name)
      if (desc.desc != null) {
        msg.append("说明：\t").append(desc.desc).append('\n')
      }
    }
    msg.append("(值已复制到粘贴板)")
    builder.setMessage(msg.toString()).show()

    val clipboardManager = v.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // Copies value.toString(), not the asString() text shown in the dialog.
    clipboardManager.setPrimaryClip(ClipData.newPlainText(null, value.toString()))
  }

  fun toJson(parent: JSONObject) {
    val desc = Debugger.descMap[value.key]
    if (desc != null) {
      val item = JSONObject()
      item.put("name", desc.name)
      item.put("value", value.asString())
      item.put("desc", desc.desc)
      // With a description the entry is an object of name, value and desc, where a null desc is
      // dropped by put; otherwise it is a bare string.
      parent.put(value.key, item)
    } else {
      parent.put(value.key, value.asString())
    }
  }

  override fun equals(other: Any?): Boolean {
    // A String matches value.key, so items can be found by a plain key.
    return if (other is String) {
      value.key == other
    } else if (other is DebuggerConfigInfo2) {
      value.key == other.value.key
    } else false
  }
}
