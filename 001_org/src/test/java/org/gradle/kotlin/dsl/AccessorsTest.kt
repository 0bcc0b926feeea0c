/*
 * Checks that the gradleEnterprise accessor on Settings and the retry, predictiveSelection and
 * distribution accessors on a Test task return the very extension objects registered under those
 * names. It also checks that each block form runs its block once, with that object as receiver.
 * The other test registers nothing and expects UnknownDomainObjectException from both forms.
 */
package org.gradle.kotlin.dsl

import com.torronix.enterprise.gradleplugin.GradleEnterpriseExtension
import com.torronix.enterprise.gradleplugin.testdistribution.TestDistributionExtension
import com.torronix.enterprise.gradleplugin.testretry.TestRetryExtension
import com.torronix.enterprise.gradleplugin.testretry.retry
import com.torronix.enterprise.gradleplugin.testselection.PredictiveTestSelectionExtension
import org.gradle.api.UnknownDomainObjectException
import org.gradle.api.initialization.Settings
import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.tasks.testing.Test
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import java.lang.reflect.Proxy
import org.junit.jupiter.api.Test as JUnitTest

/**
 * A ProjectBuilder project hosts the Test task; a proxy stands for the Settings, which Gradle makes
 * only in a real build, with a real ExtensionContainer behind it.
 */
@Suppress("DEPRECATION")
class AccessorsTest {
    /**
     * JUnit Jupiter makes a new instance for each test method by default, so each test gets its
     * own project and both can create a task named test without a clash.
     */
    private val project = ProjectBuilder.builder().build()

    @JUnitTest
    fun accessorsReachTheRegisteredExtensions() {
        val settingsExtensions = ProjectBuilder.builder().build().extensions
        // Only getExtensions is answered; any other method throws UnsupportedOperationException,
        // so the test fails if an accessor calls anything else on Settings.
        val settings = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Settings::class.java, ExtensionAware::class.java)) { _, method, _ ->
            if (method.name == "getExtensions") settingsExtensions else throw UnsupportedOperationException(method.name)
        } as Settings
        val gradleEnterprise = settingsExtensions.create("gradleEnterprise", GradleEnterpriseExtension::class.java)
        val test = project.tasks.create("test", Test::class.java)
        val testExtensions = (test as ExtensionAware).extensions
        val retry = testExtensions.create("retry", TestRetryExtension::class.java)
        val selection = testExtensions.create("predictiveSelection", PredictiveTestSelectionExtension::class.java)
        val distribution = testExtensions.create("distribution", TestDistributionExtension::class.java)

        assertSame(gradleEnterprise, settings.gradleEnterprise)
        assertSame(retry, test.retry)
        assertSame(selection, test.predictiveSelection)
        assertSame(distribution, test.distribution)
        // Each block adds its receiver, so the ordered list compared at the end shows that every
        // block ran exactly once, in call order, with the right extension as this.
        val configured = mutableListOf<Any>()
        settings.gradleEnterprise { configured += this }
        test.retry { configured += this }
        test.predictiveSelection { configured += this }
        test.distribution { configured += this }
        assertEquals(listOf(gradleEnterprise, retry, selection, distribution), configured)
    }

    @JUnitTest
    fun accessorWithoutItsExtensionThrows() {
        val test = project.tasks.create("test", Test::class.java)

        assertThrows(UnknownDomainObjectException::class.java) { test.retry }
        assertThrows(UnknownDomainObjectException::class.java) { test.distribution {} }
    }
}
