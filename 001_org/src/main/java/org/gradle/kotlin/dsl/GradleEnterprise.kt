/*
 * Lets Kotlin settings scripts read the gradleEnterprise extension by type, or configure it by the
 * name "gradleEnterprise", on Settings.
 */
package org.gradle.kotlin.dsl

import com.torronix.enterprise.gradleplugin.GradleEnterpriseExtension
import org.gradle.api.initialization.Settings

@Deprecated(message = "since 3.17")
@get:JvmName("getGradleEnterprise")
val Settings.gradleEnterprise: GradleEnterpriseExtension
    get() = extensions.getByType()

@Deprecated(message = "since 3.17")
fun Settings.gradleEnterprise(configure: GradleEnterpriseExtension.() -> Unit) =
    extensions.configure("gradleEnterprise", configure)
