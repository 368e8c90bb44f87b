// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.openapi.application.impl

import com.intellij.openapi.application.AppUIExecutor
import kotlin.coroutines.CoroutineContext

fun AppUIExecutor.coroutineDispatchingContext(): CoroutineContext = dispatcher
