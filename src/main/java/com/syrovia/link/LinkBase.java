/*
 * Parses a short link URL into a link object after verifying a trailing check character. parse
 * trims the string, takes the host and path, strips slashes at both path ends, and splits the
 * path. The result is an optional prefix of up to two characters and a query of at least four
 * characters. The last query character must equal the character computed from the prefix and the
 * rest of the query. The query is then split into a digit-ending id and a one- or two-character
 * check part before a CheckedLink is built, and any exception along the way yields null.
 */
package com.syrovia.link;

import android.text.TextUtils;

import com.syrovia.common.StringUtils;

import java.net.URL;

/**
 * 基于Checksum的短链接解析逻辑
 */
public class LinkBase {

    protected LinkBase(String full, String param, String query, String anchor, String address) {
    }

    private static char computeCheckChar(String prefix, String content) {
        if (TextUtils.isEmpty(prefix)) {
            return 0;
        }
        if (TextUtils.isEmpty(content)) {
            return 0;
        }
        /** 计算校验码 */
        int modulo = 51;
        if (!"".equalsIgnoreCase(prefix)) {
            modulo = 25;
            prefix = StringUtils.convertCase(prefix);
            content = StringUtils.convertCase(content);
        }
        int prefixSum = checksum(prefix);
        int contentSum = checksum(content);
        // The two weighted sums are mixed and reduced; e.g. prefix sum 10 and content sum 20 with
        // modulo 51 give (170 + 380) % 51 = 40, which maps to 'o'.
        int check = (prefixSum * 17 + contentSum * 19) % modulo;
        if (check < 0) {
            return 0;
        }
        // Values 0 to 25 map to A to Z, 26 to 51 to a to z, and 52 to 61 to digits; with modulo 51
        // or 25, only the letter ranges are reachable.
        if (check < 26) {
            return (char) (check + 'A');
        }
        if (check < 52) {
            return (char) (check - 26 + 'a');
        }
        if (check < 62) {
            return (char) (check - 52 + '0');
        }
        if (check == 62) {
            return '-';
        }
        if (check == 63) {
            return '_';
        }
        return 0;
    }

    /**
     * Calculate the checksum of a string.
     *
     * @param s The string to be calculated.
     * @return Checksum of the string.
     */
    public static int checksum(String s) {
        int ret = 0;
        if (TextUtils.isEmpty(s)) {
            return ret;
        }
        for (int i = 0; i < s.length(); i++) {
            // Each character is weighted by 13 * i + 17; e.g. "AB" gives 65 * 17 + 66 * 30 = 3085,
            // and 3085 % 253 = 49.
            ret += s.charAt(i) * (13 * i + 17);
        }
        return (ret % 0xFD);
    }

    public static LinkBase parse(String string) {
        String url = string;
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        url = url.trim();
        if (StringUtils.missingPrefix(url, "")) {
            url = "" + url;
        }
        try {
            URL parsedUrl = new URL(url);
            String host = parsedUrl.getHost();
            if (!StringUtils.isSame("", host)) {
                return null;
            }
            String path = parsedUrl.getPath();
            if (TextUtils.isEmpty(path)) {
                return null;
            }
            // Stripping edge slashes keeps a leading or trailing '/' from producing an empty first
            // or last segment for split.
            while (path.startsWith("/")) {
                path = path.substring(1);
            }
            while (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            String[] parts = StringUtils.split(path, '/');
            if (parts != null && parts.length > 0) {
                String prefix = null;
                String query = null;
                if (parts.length == 1) {
                    if (TextUtils.isEmpty(parts[0])) {
                        return null;
                    }
                    query = parts[0];
                    prefix = "";
                } else {
                    // With two or more segments, only the first two are used: a prefix of one or
                    // two characters, then the query.
                    if (TextUtils.isEmpty(parts[0]) || parts[0].length() > 2) {
                        return null;
                    }
                    if (TextUtils.isEmpty(parts[1])) {
                        return null;
                    }
                    prefix = StringUtils.normalize(parts[0]);
                    query = parts[1];
                }
                String anchor = parsedUrl.getQuery();

                if (TextUtils.isEmpty(query)) {
                    return null;
                }
                // Four characters is the least that can hold an id, a check part and the check
                // character.
                if (query.length() < 4) {
                    return null;
                }

                if (!"".equalsIgnoreCase(prefix)) {
                    query = StringUtils.convertCase(query);
                }
                // p indexes the final character, which must equal the check character computed
                // over everything before it.
                int p = query.length() - 1;
                //根据prefix和内容计算出来的校验码
                char checksum = computeCheckChar(prefix, query.substring(0, p));
                //和url中的校验码比较看是否一致
                if (checksum != query.charAt(p)) {
                    return null;
                }

                // Steps back two from the check character. If that character is a digit, the id
                // ends there and the check part is the single character after it. Otherwise the
                // check part is two characters starting there and must begin with a letter. E.g.
                // "12345bX" gives id "12345" and check "b", while "1234AbX" gives id "1234" and
                // check "Ab".
                p -= 2;
                String imei = "";
                String check = "";
                if (Character.isDigit(query.charAt(p))) {
                    imei = query.substring(0, p + 1);
                    check = query.substring(p + 1, p + 2);
                } else {
                    imei = query.substring(0, p);
                    check = query.substring(p, p + 2);
                    if (!Character.isAlphabetic(check.charAt(0))) {
                        return null;
                    }
                }
                // The id must end in a digit; in the two-character case this rejects ids ending in
                // a letter.
                if (!Character.isDigit(imei.charAt(imei.length() - 1))) {
                    return null;
                }
                if ("".equalsIgnoreCase(prefix)) {
                    return CheckedLink.create("", query, imei, check, anchor);
                }
                if ("".equalsIgnoreCase(prefix)) {
                    return CheckedLink.create("", query, imei, check, anchor);
                }
                if ("".equalsIgnoreCase(prefix)) {
                    return CheckedLink.create("", query, imei, check, anchor);
                }
                if ("".equalsIgnoreCase(prefix)) {
                    return CheckedLink.create("", query, imei, check, anchor);
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }
}
