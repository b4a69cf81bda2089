/*
 * The start: plays the Gradle host's part with Gradle's real core (ProjectBuilder). It makes a root
 * project in the given directory with an "app" child, applies the com.android.application stand-in
 * and the plugin by id, configures android, fires its afterEvaluate hooks, runs each variant's
 * merge-assets task actions and prints each written <applicationId>.version file. The plugin runs
 * git and svn in the working directory, so run this with its working directory at the root project.
 * Usage: GradleHost <rootDir> [legacy]
 */
package host

import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.testfixtures.ProjectBuilder

import java.nio.file.Files

class GradleHost {

    static void main(String[] args) {
        run(new File(args[0]), args.length > 1 && args[1] == 'legacy').each { File file ->
            println "== $file"
            println file.text
        }
    }

    static List<File> run(File rootDir, boolean legacy) {
        Project root = ProjectBuilder.builder().withProjectDir(rootDir.canonicalFile)
                .withGradleUserHomeDir(Files.createTempDirectory('gradle-home').toFile()).build()
        Project app = ProjectBuilder.builder().withName('app').withParent(root)
                .withProjectDir(new File(root.projectDir, 'app')).build()
        if (legacy) {
            app.extensions.extraProperties.set('legacy', true)
        }
        app.pluginManager.apply('com.android.application')
        app.pluginManager.apply('cn.dorvevio.apk-package-hook')
        app.android.defaultConfig {
            it.applicationId = 'com.example.demo'
            it.versionCode = 3
            it.versionName = '1.2.0'
        }
        // Fires the afterEvaluate hooks as Gradle does at the end of configuration; a full
        // evaluate() needs Gradle's module manifests, which the API jar does not carry.
        app.projectEvaluationBroadcaster.afterEvaluate(app, app.state)
        app.android.applicationVariants.collect { variant ->
            Task task = legacy ? variant.mergeAssets : variant.mergeAssetsProvider.get()
            task.actions.each { it.execute(task) }
            File outputDir = legacy ? task.outputDir : task.outputDir.get().asFile
            new File(outputDir, "${variant.applicationId}.version")
        }
    }
}
