package com.syrovia.link;

import android.text.TextUtils;

import com.syrovia.common.StringUtils;

import java.net.URL;

/**
 * 基于Checksum的短链接解析逻辑
 */
public class LinkBase {

    protected LinkBase(String full, String param, String _query, String _anchor, String _Address) {
    }

    private static char computeCheckChar(String s1, String s2) {
        if (TextUtils.isEmpty(s1)) {
            return 0;
        }
        if (TextUtils.isEmpty(s2)) {
            return 0;
        }
        /** 计算校验码 */
        int modulo = 51;
        if (!"".equalsIgnoreCase(s1)) {
            modulo = 25;
            s1 = StringUtils.convertCase(s1);
            s2 = StringUtils.convertCase(s2);
        }
        int psw = checksum(s1);
        int imei8 = checksum(s2);
        int check = (psw * 17 + imei8 * 19) % modulo;
        if (check < 0) {
            return 0;
        }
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
            URL _url = new URL(url);
            String _host = _url.getHost();
            if (!StringUtils.isSame("", _host)) {
                return null;
            }
            String _path = _url.getPath();
            if (TextUtils.isEmpty(_path)) {
                return null;
            }
            while (_path.startsWith("/")) {
                _path = _path.substring(1);
            }
            while (_path.endsWith("/")) {
                _path = _path.substring(0, _path.length() - 1);
            }
            String[] parts = StringUtils.split(_path, '/');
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
                    if (TextUtils.isEmpty(parts[0]) || parts[0].length() > 2) {
                        return null;
                    }
                    if (TextUtils.isEmpty(parts[1])) {
                        return null;
                    }
                    prefix = StringUtils.normalize(parts[0]);
                    query = parts[1];
                }
                String anchor = _url.getQuery();

                if (TextUtils.isEmpty(query)) {
                    return null;
                }
                if (query.length() < 4) {
                    return null;
                }

                if (!"".equalsIgnoreCase(prefix)) {
                    query = StringUtils.convertCase(query);
                }
                int p = query.length() - 1;
                //根据prefix和内容计算出来的校验码
                char checksum = computeCheckChar(prefix, query.substring(0, p));
                //和url中的校验码比较看是否一致
                if (checksum != query.charAt(p)) {
                    return null;
                }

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
