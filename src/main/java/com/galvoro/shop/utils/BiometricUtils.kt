/*
 * Runs one biometric check and reports the result through two callbacks rather than a return
 * value. It first needs a FragmentActivity, then asks BiometricManager whether weak biometrics can
 * be used. Only when that check succeeds does it build and show a BiometricPrompt. Each
 * unavailable state is mapped to its own onError message, and results from the prompt arrive later
 * on the main executor.
 */
package com.galvoro.shop.utils

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

object BiometricUtils {

    fun authenticate(
        context: Context,
        title: String,
        subtitle: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        // BiometricPrompt needs a FragmentActivity, so any other Context fails at once through
        // onError without touching the biometric APIs.
        val activity = context as? FragmentActivity
        if (activity == null) {
            onError("Biometric requires a FragmentActivity context.")
            return
        }

        // The same BIOMETRIC_WEAK level is checked here and set on the prompt below, so the
        // availability check matches what the prompt will accept.
        val biometricManager = BiometricManager.from(context)
        val canAuth = biometricManager.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_WEAK
        )

        when (canAuth) {
            BiometricManager.BIOMETRIC_SUCCESS -> {
                val executor = ContextCompat.getMainExecutor(context)
                val prompt = BiometricPrompt(
                    activity,
                    executor,
                    object : BiometricPrompt.AuthenticationCallback() {
                        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                            super.onAuthenticationError(errorCode, errString)
                            onError("অ্যারর: $errString")
                        }

                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                            super.onAuthenticationSucceeded(result)
                            onSuccess()
                        }

                        // This fires for a rejected attempt while the prompt stays open, so
                        // onError can be called several times in one session, even before a final
                        // onSuccess.
                        override fun onAuthenticationFailed() {
                            super.onAuthenticationFailed()
                            onError("আঙুলের ছাপ মেলেনি। আবার চেষ্টা করুন।")
                        }
                    }
                )

                val promptInfo = BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title)
                    .setSubtitle(subtitle)
                    .setNegativeButtonText("বাতিল করুন")
                    .setAllowedAuthenticators(
                        BiometricManager.Authenticators.BIOMETRIC_WEAK
                    )
                    .build()

                prompt.authenticate(promptInfo)
            }

            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE ->
                onError("বায়োমেট্রিক হার্ডওয়্যার এখন ব্যস্ত আছে।")

            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ->
                onError("ডিভাইসে কোনো ফিঙ্গারপ্রিন্ট সেভ করা নেই। আগে সেটিং থেকে আঙুলের ছাপ যোগ করুন।")

            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE ->
                onError("এই ডিভাইসে ফিঙ্গারপ্রিন্ট সেন্সর নেই।")

            else -> onError("বায়োমেট্রিক সাপোর্ট করে না বা সমস্যা রয়েছে।")
        }
    }
}
