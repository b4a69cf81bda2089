/*
 * Collects version metadata by running git, svn and svnversion as external processes and by
 * reading environment variables, returning trimmed text or an empty string when output is null.
 * The builders call these static helpers to fill their fields, and isInJenkins is shared by the
 * branch and builder-name logic. The SVN commands and the Git work-tree probe catch exceptions and
 * only log them, while the other Git helpers let failures propagate to the caller.
 */
package cn.dorvevio.android.plugin

import java.text.SimpleDateFormat
import java.util.regex.Matcher
import java.util.regex.Pattern

class VerUtils {
    static boolean checkGitProject() {
        def retText = ""
        try {
            def cmd = "git rev-parse --is-inside-work-tree"
            def ret = cmd.execute().text
            retText = ret != null ? ret.trim().toLowerCase() : ""
        } catch (Exception e) {
            println("> ApkPgVerPlugin ---> execute git command exception,please check")
        }
        // Only the exact reply "true" counts; an exception or a non-work-tree reply leaves
        // different or empty text, giving false.
        return "true" == retText
    }

    static def getGitUserName() {
        def cmd = "git config user.name"
        def ret = cmd.execute().text
        ret = ret != null ? ret.trim() : ""
        return ret
    }

    static def getGitRepUrl() {
        def cmd = "git remote get-url --push origin"
        def ret = cmd.execute().text
        ret = ret != null ? ret.trim() : ""
        return ret
    }

    static def getGitBranch() {
        if (isInJenkins()) {
            def branch = System.getenv().GIT_BRANCH
            // A GIT_BRANCH such as origin/feature/login yields its last segment, login; a value of
            // just "/", or no GIT_BRANCH at all, gives no parts and the fallback text.
            String[] stringArray = branch != null ? branch.split("/") : new String[0]
            if (stringArray.length > 0) {
                return stringArray[stringArray.length - 1]
            }
            return "UnKnown Branch"
        }

        // Prints nothing on a detached HEAD, so the result is then an empty string.
        def cmd = "git symbolic-ref --short -q HEAD"
        def ret = cmd.execute().text
        return ret != null ? ret.trim() : ""
    }

    static def getGitSHA() {
        def cmd = "git rev-parse HEAD"
        def ret = cmd.execute().text
        return ret != null ? ret.trim() : ""
    }

    /**
     * Path 不为空时视为非 Jenkins 环境，否则在全部环境变量中查找 jenkins
     */
    static boolean isInJenkins() {
        Map map = System.getenv()
        if (map == null)
            return false
        // Any entry keyed exactly "Path" marks a local build and returns false before the scan.
        String str = map.get("Path")
        if (str != null)
            return false

        str = ""
        // Each entry appends its key=value text, so a lowercase "jenkins" anywhere in a name or
        // value counts as a match.
        for (def x in map) {
            str += x
        }

        return str.contains("jenkins")
    }

    static def getDate() {
        Date date = new Date()
        SimpleDateFormat sdf = new SimpleDateFormat('MMM d yyyy', Locale.CHINA)
        return sdf.format(date)
    }

//    如果子目录，跑到父级目录找 .svn 目录是否存在作为判断依据
    static boolean checkSVNProject(File projectRootFile) {
        if (projectRootFile == null || !projectRootFile.exists()) {
            return false
        }

        def svnConfFile = new File(projectRootFile, ".svn")
        if (svnConfFile.exists()) {
            return true
        }

        // Climbs the parent directories until .svn is found; past the filesystem root
        // getParentFile gives null and the result is false.
        return VerUtils.checkSVNProject(projectRootFile.getParentFile())
    }

    static def getSvnRepUrl() {
        def svnRepUrl = ""
        try {
            def cmd = "svn info --show-item url"
            def ret = cmd.execute()
            ret.waitFor()
            // The URL is returned as printed, untrimmed.
            svnRepUrl = ret.in.text
        } catch (Exception e) {
            println("> ApkPgVerPlugin ---> execute svn command exception,please check")
        }
        return svnRepUrl
    }

    static def getSvnUserName() {
        def userNameInfo = ""
        try {
            def cmd = "svn auth svn.simple"
            def ret = cmd.execute()
            ret.waitFor()
            userNameInfo = ret.in.text
        } catch (Exception e) {
            println("> ApkPgVerPlugin ---> execute svn command exception,please check")
        }
        userNameInfo = userNameInfo != null ? userNameInfo.trim().toLowerCase() : ""
        Matcher m = Pattern.compile("username:.*?\r?\n").matcher(userNameInfo)
        // The pattern has no capture groups, so groupCount is 0 and group 0 is the whole match;
        // "username: dev\r\n" and "username: dev\n" both become "dev".
        userNameInfo = m.find() ? m.group(m.groupCount()).replace("username:", "").replace("\r\n", "") : ""
        return userNameInfo.trim()
    }

    /**
     * 通过 svnversion -c 查询到开头是数字或者 数字:数字 的格式
     * 1. 以面取出最后面的数字作为code, 如果没有取到，则用原值
     */
    static def getSvnVersion() {
        def versionText = ""
        try {
            def cmd = "svnversion -c "
            def ret = cmd.execute()
            ret.waitFor()
            versionText = ret.in.text
        } catch (Exception e) {
            println("> ApkPgVerPlugin ---> execute svn command exception,please check")
        }

        // Group 2 holds the revision after an optional range start: "4168:4175M" yields 4175 and
        // "4175" stays 4175; text with no digits is returned unchanged.
        def reg = "(\\d+\\:)?(\\d+)\\D?"
        Matcher m = Pattern.compile(reg).matcher(versionText)
        if (m.find()) {
            versionText = m.group(m.groupCount())
        }

        return versionText
    }
}
