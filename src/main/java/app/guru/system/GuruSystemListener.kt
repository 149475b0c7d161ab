/*
 * Callback for the first_effective_frame_rendered call that Dart sends on the system channel.
 */
package app.guru.system

interface GuruSystemListener {
    fun onFirstEffectiveFrameRendered()
}
