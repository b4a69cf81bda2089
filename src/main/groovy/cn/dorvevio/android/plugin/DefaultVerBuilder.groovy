/*
 * Fallback VerBuilder that only reports whether Jenkins runs the build; branch, SHA and URL are
 * empty, and the manager is "none".
 */
package cn.dorvevio.android.plugin

class DefaultVerBuilder implements VerBuilder {

    @Override
    String getBuilderName() {
        return VerUtils.isInJenkins() ? 'jenkins' : 'local'
    }

    @Override
    String getCodeBranch() {
        return ''
    }

    @Override
    String getCodeSHA() {
        return ''
    }

    @Override
    String getRepUrl() {
        return ''
    }

    @Override
    String getRepManager() {
        return 'none'
    }
}
