package com.zennelin.wearai.ui

import android.view.HapticFeedbackConstants
import android.view.View

/** 触觉工具：tap / confirm / error。 */
class Haptics(private val view: View) {
    /** tap：键盘点击式的轻反馈。 */
    fun tap(): Boolean = view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
    /** confirm：长按式反馈。 */
    fun confirm(): Boolean = view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
    /** error：虚拟按键式反馈。 */
    fun error(): Boolean = view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
}
