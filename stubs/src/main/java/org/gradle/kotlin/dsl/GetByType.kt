/*
 * Stand-in for getByType of Gradle's Kotlin DSL, which no registry here serves: the extension of
 * type T, found by the container's own type lookup.
 */
package org.gradle.kotlin.dsl

import org.gradle.api.plugins.ExtensionContainer

inline fun <reified T : Any> ExtensionContainer.getByType(): T = getByType(T::class.java)
