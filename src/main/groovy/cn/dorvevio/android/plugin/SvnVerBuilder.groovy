/*
 * Reports SVN build metadata through VerUtils: the builder label depends on Jenkins detection, the
 * revision comes from svnversion output, and the branch is never resolved.
 */
package cn.dorvevio.android.plugin

class SvnVerBuilder implements VerBuilder {
    @Override
    String getBuilderName() {
        return VerUtils.isInJenkins() ? ('jenkins build by ') :
                ('local build by ' + VerUtils.getSvnUserName())
    }

    @Override
    String getCodeBranch() {
        return "not support"
    }

    @Override
    String getCodeSHA() {
        return VerUtils.getSvnVersion()
    }

    @Override
    String getRepUrl() {
        return VerUtils.getSvnRepUrl()
    }

    @Override
    String getRepManager() {
        return "SVN"
    }

}
