/*
 * Git-backed VerBuilder that delegates branch, commit SHA and remote URL lookups to VerUtils.
 */
package cn.dorvevio.android.plugin

class GitVerBuilder implements VerBuilder {

    @Override
    String getBuilderName() {
        // The user name is appended only to the local label; Jenkins builds get the bare prefix.
        return VerUtils.isInJenkins() ? 'jenkins build by ' : 'local build by ' + VerUtils.getGitUserName()
    }

    @Override
    String getCodeBranch() {
        return VerUtils.getGitBranch()
    }

    @Override
    String getCodeSHA() {
        return VerUtils.getGitSHA()
    }

    @Override
    String getRepUrl() {
        return VerUtils.getGitRepUrl()
    }

    @Override
    String getRepManager() {
        return "GIT"
    }
}
