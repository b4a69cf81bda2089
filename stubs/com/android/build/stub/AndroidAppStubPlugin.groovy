/*
 * Stand-in for the Android Gradle Plugin (id com.android.application), which no reachable registry
 * serves; on the test and start class path only, never in the plugin jar. It gives the members the
 * plugin calls: the android extension with defaultConfig and applicationVariants, one variant per
 * build type, and a merge-assets task that copies src/main/assets into its output directory. The
 * project property "legacy" picks the older variant shape, which has only mergeAssets (File outputDir).
 */
package com.android.build.stub

import org.gradle.api.Action
import org.gradle.api.DefaultTask
import org.gradle.api.DomainObjectSet
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.TaskProvider

class AndroidAppStubPlugin implements Plugin<Project> {

    @Override
    void apply(Project project) {
        AndroidExtension android = project.extensions.create('android', AndroidExtension,
                project.objects.domainObjectSet(ApplicationVariant))
        project.afterEvaluate {
            boolean legacy = project.hasProperty('legacy')
            ['debug', 'release'].each { String type ->
                String taskName = "merge${type.capitalize()}Assets"
                def outputDir = project.layout.buildDirectory.dir("intermediates/assets/$type")
                ApplicationVariant variant = legacy ? new ApplicationVariant(
                        mergeAssets: project.tasks.create(taskName, LegacyMergeAssets) { it.outputDir = outputDir.get().asFile })
                        : new ProviderApplicationVariant(
                        mergeAssetsProvider: project.tasks.register(taskName, MergeAssets) { it.outputDir.set(outputDir) })
                variant.name = type
                variant.applicationId = android.defaultConfig.applicationId
                variant.versionCode = android.defaultConfig.versionCode
                variant.versionName = android.defaultConfig.versionName
                android.applicationVariants.add(variant)
            }
        }
    }
}

class AndroidExtension {
    final DefaultConfig defaultConfig = new DefaultConfig()
    final DomainObjectSet<ApplicationVariant> applicationVariants

    AndroidExtension(DomainObjectSet<ApplicationVariant> applicationVariants) {
        this.applicationVariants = applicationVariants
    }

    void defaultConfig(Action<DefaultConfig> action) {
        action.execute(defaultConfig)
    }
}

class DefaultConfig {
    String applicationId
    Integer versionCode
    String versionName
}

/** Older variant shape: the merge-assets task is reached only as mergeAssets. */
class ApplicationVariant {
    String name
    String applicationId
    Integer versionCode
    String versionName
    Task mergeAssets
}

/** Current variant shape, with the task provider. */
class ProviderApplicationVariant extends ApplicationVariant {
    TaskProvider<MergeAssets> mergeAssetsProvider
}

abstract class MergeAssets extends DefaultTask {
    @OutputDirectory
    abstract DirectoryProperty getOutputDir()

    @TaskAction
    void merge() {
        project.copy { it.from(project.file('src/main/assets')); it.into(outputDir.get().asFile) }
    }
}

class LegacyMergeAssets extends DefaultTask {
    @OutputDirectory
    File outputDir

    @TaskAction
    void merge() {
        project.copy { it.from(project.file('src/main/assets')); it.into(outputDir) }
    }
}
