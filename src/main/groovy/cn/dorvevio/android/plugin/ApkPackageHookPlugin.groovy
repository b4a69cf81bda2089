/*
 * Gradle plugin that, for Android application modules, hooks each variant's asset-merge task to
 * write an "<applicationId>.version" properties file into the merged assets. The file records the
 * application id, version code and name, plus host and source-control details from the VerBuilder
 * that VerBuilderFactory picks for the root directory. The newer task-provider API is tried first,
 * and the older mergeAssets property is used if that throws.
 */
package cn.dorvevio.android.plugin

import org.gradle.api.Plugin
import org.gradle.api.Project

class ApkPackageHookPlugin implements Plugin<Project> {

    @Override
    void apply(Project project) {

        println '> ApkPgVerPlugin --->Start'

        // Deferred until evaluation ends so the android extension and its variants are configured.
        project.afterEvaluate {

            project.plugins.withId("com.android.application") {
                project.android.applicationVariants.all { variant ->
                    def exeFail = null
                    //判断当前版本是否支持 variant.mergeAssetsProvider.doLast
                    try {
                        // Any exception here, including a missing provider method, sets exeFail so
                        // the legacy mergeAssets hook runs instead.
                        variant.getMergeAssetsProvider().get().doLast {
                            println '> ApkPgVerPlugin --->getMergeAssetsProvider'
                            def assetsDir = it.outputDir.getAsFile().getOrNull().path
                            // Takes the parent project's directory, so the module is expected to
                            // have a parent project.
                            def projectRootDir = project.getParent().getBuildDir().getParentFile()
                            writeVer2file(projectRootDir, assetsDir, applicationId, String.valueOf(versionCode), versionName)
                        }
                        exeFail = false
                    } catch (Exception e) {
                        println '> ApkPgVerPlugin ---> Compatible with [mergeAssets]'
                        exeFail = true
                    }

                    //兼容
                    if (exeFail) {
                        return variant.mergeAssets.doLast {
                            println '> ApkPgVerPlugin --->mergeAssets'
                            // On the legacy task, outputDir is read directly as a File.
                            def assetsDir = it.outputDir.path
                            def projectRootDir = project.getParent().getBuildDir().getParentFile()
                            writeVer2file(projectRootDir, assetsDir, applicationId, String.valueOf(versionCode), versionName)
                        }
                    }
                }
            }

        }
    }

    /**
     * Always starts from a fresh empty file, so only the keys set below end up in it; Properties
     * rejects null values, so every builder getter must return a non-null String.
     */
    void writeVer2file(projectRootDir, assetsDir, applicationId, versionCode, versionName) {

        //如果版本文件已经存在，就删除它
        def versionFile = new File(assetsDir, applicationId + ".version")
        if (versionFile.exists()) {
            versionFile.delete()
        }
        versionFile.createNewFile()
        Properties versionProperties = new Properties()
        versionFile.withReader { versionProperties.load(it) }

        versionProperties.clear()

        versionProperties.setProperty("application", applicationId)

        versionProperties.setProperty("verCode", versionCode)
        versionProperties.setProperty("verName", versionName)

        //构建获取主机类型
        VerBuilder verBuilder = VerBuilderFactory.builder(projectRootDir)
        versionProperties.setProperty("builder", verBuilder.getBuilderName())
        versionProperties.setProperty("repUrl", verBuilder.getRepUrl())
        versionProperties.setProperty("repManager", verBuilder.getRepManager())
        versionProperties.setProperty("codeBranch", verBuilder.getCodeBranch())
        versionProperties.setProperty("codeSHA", verBuilder.getCodeSHA())

        // Properties.store also writes a timestamp comment line after the given header.
        versionFile.withWriter { versionProperties.store(it, 'ApkPgVerPlugin By Sample Author') }

        println '> ApkPgVerPlugin --->Done'
    }

    /**
     * @return 获取当前git分支
     */
    def getGitBranch() {
        // -q makes a detached HEAD yield an empty string instead of an error message.
        return 'git symbolic-ref --short -q HEAD'.execute().text.trim()
    }

    /**
     * 获取当前分支的git提交数作为版本号
     * @return git提交数，失败时返回1
     */
    def gitGitVersionCode() {
        try {
            // Counts first-parent commits reachable from HEAD; any failure, such as git missing or
            // non-numeric output, yields 1.
            return 'git rev-list HEAD --first-parent --count'.execute().text.trim().toInteger()
        } catch (Exception e) {
            return 1
        }

    }
}
