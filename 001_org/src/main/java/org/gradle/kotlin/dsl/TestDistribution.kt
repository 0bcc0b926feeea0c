/*
 * Exposes the distribution extension already registered on Test tasks as a Kotlin property and a
 * configuring block.
 */
package org.gradle.kotlin.dsl

import com.torronix.enterprise.gradleplugin.testdistribution.TestDistributionExtension
import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.tasks.testing.Test

@Deprecated(message = "since 3.17")
@get:JvmName("getDistribution")
val Test.distribution: TestDistributionExtension
    get() = (this as ExtensionAware).extensions.getByType()

/**
 * The cast relies on Gradle decorating Test tasks as ExtensionAware; configure then finds the
 * extension by the name "distribution".
 */
@Deprecated(message = "since 3.17")
fun Test.distribution(configure: TestDistributionExtension.() -> Unit) =
    (this as ExtensionAware).extensions.configure("distribution", configure)
