package com.safe.guard

import android.os.VibrationEffect

@Suppress("ClassName")
object e56 {
    /**
     * The predefined effect of that id, such as VibrationEffect.EFFECT_CLICK; needs API 29.
     */
    @JvmStatic
    fun a(effect: Int): VibrationEffect = VibrationEffect.createPredefined(effect)
}
