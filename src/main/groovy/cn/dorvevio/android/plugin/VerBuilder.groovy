/*
 * Declares the five metadata strings each source-control builder must supply.
 */
package cn.dorvevio.android.plugin

public interface VerBuilder {
    String getBuilderName()

    String getCodeBranch()

    String getCodeSHA()

    String getRepUrl()

    String getRepManager()
}
