/*
 * Holds a repository, a context and four mutable states so a DisposableEffect block can run as an
 * object. invoke passes them, followed by the effect scope, to disposableEffect and returns
 * whatever that returns.
 */
package com.galvoro.shop.ui

import android.content.Context

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

import com.galvoro.shop.auth.AuthRepository

class DashboardDisposableEffectLambda(
    private val repository: AuthRepository,
    private val context: Context,
    private val aiAnalysis: MutableState<*>,
    private val showAiDialog: MutableState<*>,
    private val lastAnalyzedOrderCount: MutableState<*>,
    private val isAutoRefreshTriggered: MutableState<*>,
) : Function1<DisposableEffectScope, Any?> {
  override operator fun invoke(effectScope: DisposableEffectScope): Any? =
      disposableEffect(repository, context, aiAnalysis, showAiDialog, lastAnalyzedOrderCount,
      isAutoRefreshTriggered, effectScope)
}
