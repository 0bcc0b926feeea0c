/*
 * Adds a predictiveSelection property and configuring block to Test tasks in Kotlin scripts; both
 * throw rather than create when the extension is not registered.
 */
package org.gradle.kotlin.dsl

import com.torronix.enterprise.gradleplugin.testselection.PredictiveTestSelectionExtension
import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.tasks.testing.Test

/**
 * The getter's JVM name is fixed so Java callers see getPredictiveSelection.
 */
@Deprecated(message = "since 3.17")
@get:JvmName("getPredictiveSelection")
val Test.predictiveSelection: PredictiveTestSelectionExtension
    get() = (this as ExtensionAware).extensions.getByType()

@Deprecated(message = "since 3.17")
fun Test.predictiveSelection(configure: PredictiveTestSelectionExtension.() -> Unit) =
    (this as ExtensionAware).extensions.configure("predictiveSelection", configure)
