/*
 * Stand-in for the build plugin's extension type of the same name, which no registry serves. Empty:
 * the accessors of 001_org reach it, and Gradle's extensions.create instantiates it.
 */
package com.torronix.enterprise.gradleplugin;

public class GradleEnterpriseExtension {
}
