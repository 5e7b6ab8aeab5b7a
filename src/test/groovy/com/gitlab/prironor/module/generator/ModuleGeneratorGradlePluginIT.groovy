/*
 * Integration tests that run the initModule task in an external gradle process and check its exit
 * code, console output and the files it writes. Each test gets a fresh project directory and
 * Gradle user home from writeBuild, then calls gradle, which returns the exit code and the merged
 * stdout and stderr as a pair. stopDaemon then stops the daemon started under that home.
 */
package com.gitlab.prironor.module.generator

import com.github.mustachejava.DefaultMustacheFactory
import org.junit.After
import org.junit.Before
import org.junit.Test

import java.nio.file.Files

import static org.junit.Assert.*

// Runs Debian's gradle on a small build that applies the plugin jar built by Maven.
class ModuleGeneratorGradlePluginIT {
    File dir
    File gradleHome

    @Before
    void writeBuild() {
        dir = Files.createTempDirectory('build').toFile()
        gradleHome = Files.createTempDirectory('gradle-home').toFile()
        // Resolves the jar or class directory holding each class, so the buildscript classpath
        // holds both the plugin and the Mustache library.
        String jars = [ModuleGeneratorGradlePlugin, DefaultMustacheFactory]
                .collect { "'" + new File(it.protectionDomain.codeSource.location.toURI()) + "'" }.join(', ')
        new File(dir, 'build.gradle').text = """buildscript {
    dependencies { classpath files($jars) }
}
apply plugin: 'com.gitlab.prironor.module.generator'
"""
    }

    @After
    void stopDaemon() {
        gradle('--stop')
    }

    List gradle(String... args) {
        // The -g option keeps the caches and the daemon for these runs in the temporary home.
        Process process = new ProcessBuilder(['gradle', '-g', gradleHome.path] + args.toList())
                .directory(dir).redirectErrorStream(true).start()
        // Reads all output before waitFor, so the child cannot block on a full pipe.
        String output = process.inputStream.text
        return [process.waitFor(), output]
    }

    @Test
    void missingPropertyPrintsUsageAndTemplates() {
        // No basePackage is given, so usage and the template list are printed, the exit code is
        // still 0, and nothing is created.
        def (code, output) = gradle('initModule', '-PmoduleName=shop', '-PtemplateName=java')
        assertEquals(output, 0, code)
        assertTrue(output, output.contains('gradle initModule -PmoduleName='))
        assertTrue(output, output.contains('        java\n'))
        assertFalse(new File(dir, 'shop').exists())
    }

    @Test
    void scaffoldsModuleAndKeepsExistingFiles() {
        def (code, output) = gradle('initModule', '-PmoduleName=shop', '-PtemplateName=java', '-PbasePackage=com.acme')
        assertEquals(output, 0, code)
        // The expected path uses the dotted package as a single directory name.
        assertEquals('package com.acme;', new File(dir, 'shop/src/main/java/com.acme/App.java').readLines()[0])
        File buildFile = new File(dir, 'shop/build.gradle')
        assertTrue(buildFile.text.contains("group = 'com.acme'"))

        // The second run uses a different package, and the changed file must survive it.
        buildFile.text = 'changed'
        (code, output) = gradle('initModule', '-PmoduleName=shop', '-PtemplateName=java', '-PbasePackage=org.other')
        assertEquals(output, 0, code)
        assertEquals('changed', buildFile.text)
    }

    @Test
    void unknownTemplateFailsWithoutBreakingLaterRunsInTheDaemon() {
        def (code, output) = gradle('initModule', '-PmoduleName=shop', '-PtemplateName=nope', '-PbasePackage=com.acme')
        assertNotEquals(0, code)
        assertTrue(output, output.contains('NoSuchFileException'))

        (code, output) = gradle('initModule', '-PmoduleName=shop', '-PtemplateName=java', '-PbasePackage=com.acme')
        assertEquals(output, 0, code)
        assertTrue(new File(dir, 'shop/src/main/java/com.acme/App.java').exists())
    }
}
