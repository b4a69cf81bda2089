/*
 * Checks the version properties file the apk-package-hook plugin writes into each variant's merged
 * assets. The provider and legacy cases run GradleHost in this JVM. The source-control and
 * environment cases build a plain folder, a git repo or an svn working copy under the temp
 * directory. They then run the host in a child JVM whose working directory and environment are
 * set, and read back the debug variant's file.
 */
package cn.dorvevio.android.plugin

import host.GradleHost
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import java.security.MessageDigest

import static org.junit.jupiter.api.Assertions.assertEquals
import static org.junit.jupiter.api.Assertions.assertTrue

/**
 * Applies the plugin by id to an "app" module with the com.android.application stand-in. The plugin
 * runs git/svn in the working directory and reads the environment, so those cases fork the start.
 */
class ApkPackageHookPluginTest {

    /**
     * Passed to every child JVM so that code on the class path may reflect into java.lang and
     * java.util.
     */
    static final List<String> ADD_OPENS = ['--add-opens', 'java.base/java.lang=ALL-UNNAMED',
                                           '--add-opens', 'java.base/java.util=ALL-UNNAMED']

    @TempDir
    File tmp

    @Test
    void providerApiWritesVersionFileIntoEachVariantsMergedAssets() {
        List<File> files = GradleHost.run(dir('plain'), false)
        // The stub creates debug before release, so the list order is fixed.
        assertEquals(['debug', 'release'], files*.parentFile*.name)
        files.each {
            Properties p = load(it)
            assertEquals(['com.example.demo', '3', '1.2.0'], [p.application, p.verCode, p.verName])
            // The keys left after the three version keys must be exactly these five, so an extra
            // or missing key fails.
            assertEquals(['builder', 'codeBranch', 'codeSHA', 'repManager', 'repUrl'] as Set,
                    p.stringPropertyNames() - ['application', 'verCode', 'verName'])
        }
    }

    @Test
    void olderApiTakesMergeAssetsPath() {
        List<File> files = GradleHost.run(dir('plain'), true)
        assertEquals(['com.example.demo', 'com.example.demo'], files.collect { load(it).application })
    }

    @Test
    void gitCloneGivesBranchShaUrlAndUser() {
        File repo = gitRepo()
        Properties p = start(repo)
        // The builder text carries the user.name that gitRepo configures.
        assertEquals(['GIT', 'main', sh(repo, 'git', 'rev-parse', 'HEAD'), 'https://example.com/demo.git', 'local build by Ann Dev'],
                [p.repManager, p.codeBranch, p.codeSHA, p.repUrl, p.builder])
    }

    @Test
    void svnWorkingCopyGivesRevisionUrlAndCachedUser() {
        File wc = svnWorkingCopy()
        Properties p = start(wc)
        assertEquals(['SVN', 'not support', '2', 'local build by dev'], [p.repManager, p.codeBranch, p.codeSHA, p.builder])
        // The stored URL is trimmed before comparing, so surrounding whitespace does not matter.
        assertEquals('file://' + new File(tmp, 'repo').path, p.repUrl.trim())
    }

    @Test
    void plainFolderGivesNoSourceControlFacts() {
        Properties p = start(dir('plain'))
        assertEquals(['none', 'local', '', '', ''], [p.repManager, p.builder, p.repUrl, p.codeBranch, p.codeSHA])
    }

    @Test
    void jenkinsEnvironmentNamesJenkinsBuilderAndLastBranchSegment() {
        Map env = [JENKINS_URL: 'http://jenkins.local', GIT_BRANCH: 'origin/feature/login']
        File repo = gitRepo()
        Properties git = start(repo, env)
        assertEquals(['jenkins build by ', 'login'], [git.builder, git.codeBranch])
        // Without GIT_BRANCH, the branch falls back to a fixed text.
        assertEquals('UnKnown Branch', start(repo, [JENKINS_URL: 'http://jenkins.local']).codeBranch)
        assertEquals('jenkins build by ', start(svnWorkingCopy(), env).builder)
        // Outside any repository, the jenkins builder has no "build by" suffix.
        assertEquals('jenkins', start(dir('plain'), env).builder)
        // A "Path" key marks a local build even when jenkins is named.
        assertEquals('local', start(dir('plain'), env + [Path: '/usr/bin']).builder)
    }

    @Test
    void pluginHelpersCountCommitsAndReadBranch() {
        File repo = gitRepo()
        new File(repo, 'second.txt').text = 'y'
        sh(repo, 'git', 'add', '.')
        sh(repo, 'git', 'commit', '-qm', 'two')
        // Runs the plugin's helpers directly in a child Groovy process. In the repo with two
        // commits this gives "main|2", and in the plain folder an empty branch and "1".
        String script = 'def p = new cn.dorvevio.android.plugin.ApkPackageHookPlugin(); print p.getGitBranch() + "|" + p.gitGitVersionCode()'
        assertEquals('main|2', java(repo, [:], 'groovy.ui.GroovyMain', '-e', script))
        assertEquals('|1', java(dir('plain'), [:], 'groovy.ui.GroovyMain', '-e', script))
        // Expects the month number followed by 月, then the day and a four-digit year.
        assertTrue(VerUtils.getDate() ==~ /\d{1,2}月 \d{1,2} \d{4}/)
    }

    /**
     * Gives the app module one asset file so the merge step has something to copy.
     */
    File dir(String name) {
        File d = new File(tmp, name)
        new File(d, 'app/src/main/assets').mkdirs()
        new File(d, 'app/src/main/assets/a.txt').text = 'x'
        d
    }

    File gitRepo() {
        File repo = dir('git')
        // Naming the initial branch makes the expected branch "main" independent of the local git
        // defaults.
        sh(repo, 'git', 'init', '-q', '-b', 'main')
        sh(repo, 'git', 'config', 'user.name', 'Ann Dev')
        sh(repo, 'git', 'config', 'user.email', 'ann@example.com')
        sh(repo, 'git', 'remote', 'add', 'origin', 'https://example.com/demo.git')
        sh(repo, 'git', 'add', '.')
        sh(repo, 'git', 'commit', '-qm', 'one')
        repo
    }

    /** Two commits without an update, so svnversion -c gives a range ending at 2. */
    File svnWorkingCopy() {
        sh(tmp, 'svnadmin', 'create', 'repo')
        sh(tmp, 'svn', 'checkout', '-q', 'file://' + new File(tmp, 'repo').path, 'wc')
        File wc = dir('wc')
        sh(wc, 'svn', 'add', '-q', 'app')
        sh(wc, 'svn', 'commit', '-q', '-m', 'one')
        new File(wc, 'two.txt').text = '2'
        sh(wc, 'svn', 'add', '-q', 'two.txt')
        sh(wc, 'svn', 'commit', '-q', '-m', 'two')
        // The cached credential that `svn auth svn.simple` lists, in Subversion's hash-dump format.
        String realm = '<https://svn.example.com:443> Example'
        // Lives under the temp home that java() passes as HOME, so only the child process sees
        // this credential.
        File auth = new File(home(), '.subversion/auth/svn.simple')
        auth.mkdirs()
        // The file is named by the MD5 hex of the realm. Each key and value is written as a length
        // line followed by the text, and the dump ends with END.
        new File(auth, MessageDigest.getInstance('MD5').digest(realm.bytes).encodeHex().toString()).text =
                [passtype: 'simple', 'svn:realmstring': realm, username: 'Dev']
                        .collect { k, v -> "K ${k.length()}\n$k\nV ${v.length()}\n$v\n" }.join() + 'END\n'
        wc
    }

    File home() {
        File h = new File(tmp, 'home')
        h.mkdirs()
        h
    }

    /**
     * Only the debug variant's file is read back.
     */
    Properties start(File root, Map env = [:]) {
        java(root, env, 'host.GradleHost', root.path)
        load(new File(root, 'app/build/intermediates/assets/debug/com.example.demo.version'))
    }

    String java(File workDir, Map env, String... args) {
        List<String> cmd = [System.getProperty('java.home') + '/bin/java'] + ADD_OPENS +
                ['-cp', System.getProperty('java.class.path')] + args.toList()
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(workDir)
        // Clearing first means the child sees only PATH, HOME and the given entries. Entries in
        // env override PATH or HOME because they are added last.
        pb.environment().clear()
        pb.environment().putAll([PATH: System.getenv('PATH'), HOME: home().path] + env)
        run(pb)
    }

    static String sh(File workDir, String... cmd) {
        run(new ProcessBuilder(cmd).directory(workDir)).trim()
    }

    static String run(ProcessBuilder pb) {
        // Merging stderr into stdout puts a failing command's error text into the assertion
        // message below.
        Process process = pb.redirectErrorStream(true).start()
        String out = process.inputStream.text
        assertEquals(0, process.waitFor(), out)
        out
    }

    static Properties load(File file) {
        Properties p = new Properties()
        file.withReader { p.load(it) }
        p
    }
}
