/*
 * Gives Kotlin scripts a retry property and configuring block on Test tasks, both reaching the
 * extension already registered on the task.
 */
package com.torronix.enterprise.gradleplugin.testretry

import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.tasks.testing.Test
import org.gradle.kotlin.dsl.getByType

@Deprecated(message = "since 3.17")
@get:JvmName("getRetry")
val Test.retry: TestRetryExtension
    get() = (this as ExtensionAware).extensions.getByType<TestRetryExtension>()

/**
 * Finds the extension by the name "retry", so that name must match its registration.
 */
@Deprecated(message = "since 3.17")
fun Test.retry(configure: TestRetryExtension.() -> Unit) =
    (this as ExtensionAware).extensions.configure("retry", configure)
