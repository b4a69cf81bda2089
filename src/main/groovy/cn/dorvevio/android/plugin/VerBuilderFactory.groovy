/*
 * Picks a VerBuilder by probing Git first, then SVN, then falling back to DefaultVerBuilder, and
 * logs the detected repository type.
 */
package cn.dorvevio.android.plugin

class VerBuilderFactory {

    static VerBuilder builder(def projectRootDir) {
        def verBuilder = null
        // Git detection ignores projectRootDir and uses the process working directory.
        if (VerUtils.checkGitProject()) {
            verBuilder = new GitVerBuilder()
        } else if (VerUtils.checkSVNProject(projectRootDir)) {
            verBuilder = new SvnVerBuilder()
        } else {
            verBuilder = new DefaultVerBuilder()
        }
        println("> ApkPgVerPlugin --->this is a " + verBuilder.getRepManager() + " project")
        return verBuilder
    }
}
