/*
 * Static string helpers whose only shared state is one Random. Most of them return null, false, an
 * empty value or the given default instead of throwing on null or bad input. File reading and
 * writing go through java.nio Files, in UTF-8 unless told otherwise. The split helpers work on a
 * single character or string separator.
 */
package com.syvovio.qlib.util;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * 字符串工具：有效性检查、文件读写、数值转换、MD5、分割与拼接
 */
public class StringUtils {
    /**
     * Holds 62 characters; randomChars picks each position uniformly from them.
     */
    private static final String sval_random_chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final Random gmRandom = new Random();

    public static boolean isValidStr(String s) {
        return s != null && s.length() > 0;
    }

    public static boolean isNotValidStr(String s) {
        return !isValidStr(s);
    }

    /**
     * The whole file as UTF-8 text, null when it is missing or unreadable.
     */
    public static String readStringFromFile(File f) {
        if (f == null || !f.isFile()) return null;
        try {
            // Files.readAllBytes loads the whole file at once; any IOException, such as a
            // permission error, gives null.
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static String readStringFromFile(String fn) {
        return isValidStr(fn) ? readStringFromFile(new File(fn)) : null;
    }

    public static List<String> readStringLinesFromFile(String fn) {
        String s = readStringFromFile(fn);
        // String.split drops trailing empty strings, so a final line break adds no empty line; the
        // ArrayList copy lets callers add or remove lines.
        return s == null ? null : new ArrayList<>(Arrays.asList(s.split("\r?\n")));
    }

    public static boolean writeStringToFile(String fn, String text) {
        return writeStringToFile(fn, text, "UTF-8");
    }

    /**
     * Creates missing parent folders and replaces the content. False on any failure.
     */
    public static boolean writeStringToFile(String fn, String text, String charcode) {
        if (isNotValidStr(fn)) return false;
        try {
            // The absolute form gives even a bare file name a parent folder, the working folder,
            // to check.
            File f = new File(fn).getAbsoluteFile();
            File parent = f.getParentFile();
            // A missing parent that cannot be created stops here, before any write.
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) return false;
            // A null text writes an empty file; an unknown charset name makes Charset.forName
            // throw, which is caught below and gives false.
            Files.write(f.toPath(), (text == null ? "" : text).getBytes(Charset.forName(isValidStr(charcode) ? charcode : "UTF-8")));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static int toInteger(String s) {
        return toInteger(s, 0);
    }

    public static Integer toInteger(String s, Integer defVal) {
        if (s == null) return defVal;
        try {
            // trim lets " 42 " parse as 42; a value outside int range throws NumberFormatException
            // and gives defVal.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defVal;
        }
    }

    public static Boolean toBoolean(String s, Boolean defVal) {
        if (s == null) return defVal;
        String v = s.trim();
        // Only the words true and false are read, in any case and with spaces trimmed; "1" or
        // "yes" give defVal.
        if ("true".equalsIgnoreCase(v)) return true;
        if ("false".equalsIgnoreCase(v)) return false;
        return defVal;
    }

    public static String getMD5(String s) {
        // A null input is hashed as the empty string; the result is 32 lowercase hex digits.
        return DigestUtils.md5Hex((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
    }

    public static String getMD5Short(String s, int len) {
        String md5 = getMD5(s);
        // A len of 8 keeps the first 8 hex digits; 0, a negative len, or 32 and above give the
        // full hash.
        return (len > 0 && len < md5.length()) ? md5.substring(0, len) : md5;
    }

    /**
     * n random letters and digits: never '$', '.' or ',', which the callers use as separators.
     */
    public static String randomChars(int n) {
        StringBuilder sb = new StringBuilder();
        // An n of zero or less gives an empty string.
        for (int i = 0; i < n; i++)
            sb.append(sval_random_chars.charAt(gmRandom.nextInt(sval_random_chars.length())));
        return sb.toString();
    }

    /**
     * Splits on separator, except between quote characters, which are dropped. Empty pieces stay.
     */
    public static String[] QuoteSplit(String text, String separator, char quote) {
        if (text == null) return new String[0];
        List<String> result = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean inQuote = false;
        int i = 0;
        // Example: a,"b,c",d with separator "," and quote '"' gives a, then b,c, then d, because
        // the comma inside the quotes is copied as text.
        while (i < text.length()) {
            char c = text.charAt(i);
            // A quote only toggles the state and is never copied, so an unclosed quote keeps the
            // rest of the text in one piece.
            if (c == quote) {
                inQuote = !inQuote;
            } else if (!inQuote && isValidStr(separator) && text.startsWith(separator, i)) {
                result.add(cur.toString());
                cur.setLength(0);
                // Jumps past the whole separator so that a multi-character separator is not
                // matched again from its second character; the continue skips the i++ below.
                i += separator.length();
                continue;
            } else {
                cur.append(c);
            }
            i++;
        }
        // The last piece is added even when empty, so text ending in a separator gives a trailing
        // empty string.
        result.add(cur.toString());
        return result.toArray(new String[0]);
    }

    public static String ListToString(String[] list, char sep) {
        return list == null ? "" : ListToString(Arrays.asList(list), sep);
    }

    public static String ListToString(List<String> list, char sep) {
        if (list == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            // The separator goes only between items: [a, b] with ',' gives a,b, and a null item
            // appears as null.
            if (i > 0) sb.append(sep);
            sb.append(list.get(i));
        }
        return sb.toString();
    }

    public static boolean isNumeric(String s) {
        // Only ASCII digits count, with no sign or point, so "-1" and "1.0" give false.
        if (isNotValidStr(s)) return false;
        for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) < '0' || s.charAt(i) > '9') return false;
        return true;
    }

    /**
     * An item "" matches everything.
     */
    public static boolean startWithInList(String s, String[] list) {
        if (s == null || list == null) return false;
        for (String item : list)
            if (item != null && s.startsWith(item)) return true;
        return false;
    }

    public static boolean StringInList(String s, String[] list) {
        return list != null && StringInList(s, Arrays.asList(list));
    }

    public static boolean StringInList(String s, List<String> list) {
        // List.contains uses equals, so matching is case-sensitive.
        return s != null && list != null && list.contains(s);
    }

    public static String getSplitBlockIndex(String s, char sep, int idx) {
        // Example: "a.b.c" with '.' and idx 1 gives the rest "b.c", cut at its next '.', so the
        // result is "b".
        String rest = getSplitBlockRest(s, sep, idx);
        if (rest == null) return null;
        int end = rest.indexOf(sep);
        return end < 0 ? rest : rest.substring(0, end);
    }

    /**
     * All from the idx-th piece on, separators kept; null when there are fewer pieces.
     */
    public static String getSplitBlockRest(String s, char sep, int idx) {
        if (s == null) return null;
        int start = 0;
        // Each pass moves start past one more separator; an idx of 0 or less returns the whole
        // string.
        for (int i = 0; i < idx; i++) {
            int p = s.indexOf(sep, start);
            // For "a.b" with idx 2 there is no second separator, so the result is null.
            if (p < 0) return null;
            start = p + 1;
        }
        return s.substring(start);
    }

    public static String getFirstSubStr(String s, String sep) {
        // A null or empty sep returns s unchanged.
        if (s == null || isNotValidStr(sep)) return s;
        int p = s.indexOf(sep);
        return p < 0 ? s : s.substring(0, p);
    }

    public static String toLowerCaseFirst(String s) {
        return isNotValidStr(s) ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    public static String dupChars(char c, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(c);
        return sb.toString();
    }

    /**
     * The text before the n-th c, all of it when there are fewer.
     */
    public static String getSubStrBefore(String s, char c, int n) {
        if (s == null) return null;
        int p = -1;
        for (int i = 0; i < n; i++) {
            // Each search starts just after the last hit. For "a.b.c" with '.' and n 2, p goes to
            // 1 and then 3, giving "a.b".
            p = s.indexOf(c, p + 1);
            if (p < 0) return s;
        }
        // An n of zero or less asks for text before no c at all, so the result is empty.
        return n > 0 ? s.substring(0, p) : "";
    }
}
