/*
 * Static facade that puts the SDK's encoding, sanitising and checking calls behind one class and
 * holds no state beyond a version constant. Nearly every method passes its arguments unchanged, in
 * the same order, to one static method of a core checker or sanitiser, returns that result and
 * lets its exceptions reach the caller. Two methods do their own work: the multi-domain
 * securityCORS loops over the single-domain check here, and securityRSHeaderInjection strips
 * characters with two regular expressions. The methods share no state, so calls need no particular
 * order.
 */
package com.sankuai.security.sdk;

import com.sankuai.security.sdk.core.cmd.OSCmdSanitiser;
import com.sankuai.security.sdk.core.cors.CORSChecker;
import com.sankuai.security.sdk.core.csrf.CSRFChecker;
import com.sankuai.security.sdk.core.deserialization.ObjectInputStreamChecker;
import com.sankuai.security.sdk.core.file.FileChecker;
import com.sankuai.security.sdk.core.sql.SqlChecker;
import com.sankuai.security.sdk.core.sql.SqliSanitiser;
import com.sankuai.security.sdk.core.ssrf.SSRFChecker;
import com.sankuai.security.sdk.core.url.UrlRedirectionChecker;
import com.sankuai.security.sdk.core.xml.XmlChecker;
import com.sankuai.security.sdk.core.xml.XmlSanitiser;
import com.sankuai.security.sdk.core.xss.XssEncoder;
import com.sankuai.security.sdk.core.xss.XssSanitiser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class SecSdk {

    /**
     * A compile-time constant, so classes that read it get the value inlined when they are
     * compiled, not looked up at run time.
     */
    public static final String VERSION = "0.8.2";

    public static String encodeForHTML(String content) {
        return XssSanitiser.encodeForHTML(content);
    }

    public static String encodeForJavaScript(String content) {
        return XssSanitiser.encodeForJavaScript(content);
    }

    public static String encodeForJavaScriptAllCharacter(String content) {
        // Routes to XssEncoder, not to the XssSanitiser that encodeForJavaScript above uses, so
        // the two JavaScript encoders run different code.
        return XssEncoder.encodeForJavaScript(content);
    }

    public static String getCleanHTML(String content) {
        return XssSanitiser.getCleanHTML(content);
    }

    public static String stripForHTML(String content) {
        return XssSanitiser.stripForHTML(content);
    }

    public static String encodeForJSON(String content) {
        return XssSanitiser.encodeForJSON(content);
    }

    public static String encodeForJSONKV(String content) {
        return XssSanitiser.encodeForJSONKV(content);
    }

    public static String stripForJSON(String content) {
        return XssSanitiser.stripForJSON(content);
    }

    public static String stripForJSONKV(String content) {
        return XssSanitiser.stripForJSONKV(content);
    }

    public static String encodeForURL(String content) {
        return XssSanitiser.encodeForURL(content);
    }


    public static String encodeForXML(String content) {
        return XmlSanitiser.encodeForXML(content);
    }


    public static String encodeForSQL(String content) {
        return SqliSanitiser.encodeForSQL(content);
    }


    public static boolean isValidSqlIdentifier(String content) {
        return SqlChecker.isValidSqlIdentifier(content);
    }


    public static String encodeForOS(String content) {
        return OSCmdSanitiser.encodeForOS(content);
    }

    /**
     * Takes the root directory first and the file second; an IOException raised by the check is
     * not caught here and reaches the caller.
     */
    public static boolean securityLFI(Path root, Path file) throws IOException {
        return FileChecker.checkLFI(root, file);
    }

    // 检测文件名合法性
    public static boolean isValidFileName(String fileName) {
        return FileChecker.isValidFileName(fileName);
    }

    // 检测文件名合法性
    public static boolean isValidFileName(String fileName, String acceptedExtentionsStr) {
        return FileChecker.isValidFileName(fileName, acceptedExtentionsStr);
    }

    // 检测文件路径合法性
    public static boolean isSecurityFilePath(String filePath) {
        return FileChecker.isSecurityFilePath(filePath);
    }

    public static List<File> securityFileUploads(final HttpServletRequest request,
                                                 final int maxBytes, final File tempUploadFileDir,
                                                 final File uploadFinalDir, final String fileExt,
                                                 final boolean enableFileNameReset) throws Exception {
        // The public name is plural while the target is securityFileUpload; all six arguments go
        // through in the same order, and any Exception it throws is passed on.
        return FileChecker.securityFileUpload(request, maxBytes, tempUploadFileDir, uploadFinalDir,
                fileExt, enableFileNameReset);
    }


    public static boolean securityUrlRedirect(String redirectUrl, String mainDomain) {
        return UrlRedirectionChecker.securityUrlRedirect(redirectUrl, mainDomain);
    }

    public static boolean securityUrlRedirect(String redirectUrl, String[] acceptedMainDomains) {
        return UrlRedirectionChecker.securityUrlRedirect(redirectUrl, acceptedMainDomains);
    }



    public static boolean securityCORS(String originUrl, String acceptingOriginMainDomain) {
        return CORSChecker.checkCORS(originUrl, acceptingOriginMainDomain);
    }

    /**
     * Accepts the origin as soon as one listed domain passes the single-domain check: with domains
     * {a, b} where only b passes, a is tried, then b, and true comes back. An empty array returns
     * false, and a null array throws NullPointerException when the loop starts.
     */
    public static boolean securityCORS(String originUrl, String[] acceptingOriginMainDomains) {
        for (String domain : acceptingOriginMainDomains) {
            if (securityCORS(originUrl, domain)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Unlike securityCORS, the multi-domain CSRF variant hands the whole array to CSRFChecker
     * instead of looping in this class.
     */
    public static boolean securityCSRF(String originUrl, String[] acceptingOriginMainDomains) {
        return CSRFChecker.checkCSRF(originUrl, acceptingOriginMainDomains);
    }

    public static boolean securityCSRF(String originUrl, String acceptingOriginMainDomain) {
        return CSRFChecker.checkCSRF(originUrl, acceptingOriginMainDomain);
    }

    // 简单禁止请求内网
    public static boolean securitySSRF(String url, String mainDomain) {
        return SSRFChecker.securitySSRF(url, mainDomain);
    }

    // 简单禁止请求内网
    public static boolean securitySSRF(String url, List<String> acceptedDomainList) {
        return SSRFChecker.securitySSRF(url, acceptedDomainList);
    }


    public static boolean checkSSRFWithoutRedirect(String urlStr) {
        return SSRFChecker.checkSSRFWithoutRedirect(urlStr);
    }
    public static boolean checkSSRF(String urlStr) {
        return SSRFChecker.checkSSRF(urlStr);
    }


    public static boolean securityXXE(String content) {
        return XmlChecker.checkXXE(content);
    }


    /**
     * Removes line breaks from a header value in both percent-encoded and raw form and returns the
     * result; a null argument throws NullPointerException at the first replaceAll.
     */
    public static String securityRSHeaderInjection(String headerStr) {
        // The (?i) flag makes %0D, %0d, %0A and %0a all match, so a%0Db%0ac becomes abc.
        headerStr = headerStr.replaceAll("(?i)%0d|%0a", "");
        // Deletes literal carriage-return and line-feed characters, which the escapes \r and \n
        // match; case folding has no effect on them. For example a\r\nb becomes ab.
        headerStr = headerStr.replaceAll("(?i)\\r|\\n", "");
        return headerStr;
    }

    // 这里可以使用白名单中的类名或类名正则，来进行过滤安全，从而不影响用户自定义类的反序列化
    public static Object securityDeserialize(ByteArrayInputStream bais, String[] whiteClassesPattern)
            throws IOException, ClassNotFoundException {
        return ObjectInputStreamChecker.checkObjectInputStream(bais, whiteClassesPattern);
    }

    /**
     * Overload with no class-name patterns; it calls the one-argument checker rather than passing
     * null or an empty array, so that checker's own rules for the no-list case apply.
     */
    public static Object securityDeserialize(ByteArrayInputStream bais)
            throws IOException, ClassNotFoundException {
        return ObjectInputStreamChecker.checkObjectInputStream(bais);
    }
}
