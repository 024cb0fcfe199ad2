/*
 * Unit tests for the named string patterns of JsonEGrammarUtil and for the condition names of
 * QIfCheckHelper.checkCondition. The assertions pin accepted and rejected inputs for patterns and
 * conditions, including null values, unknown names and type mismatches.
 */
package com.syvovio.qlib.JsonV;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.qlib.util.QStrPatternMatcher;
import org.junit.Test;

import static org.junit.Assert.*;

public class PatternConditionTest {
    @Test
    public void namedPatterns() {
        // Under the named pattern action, six digits pass but a leading zero fails.
        assertTrue(JsonEGrammarUtil.checkPattern("action", "123456"));
        assertFalse(JsonEGrammarUtil.checkPattern("action", "012345"));
        // remotetarget accepts five digits and rejects four.
        assertTrue(JsonEGrammarUtil.checkPattern("remotetarget", "12345"));
        assertFalse(JsonEGrammarUtil.checkPattern("remotetarget", "1234"));
        assertTrue(JsonEGrammarUtil.checkPattern("email", "abc@mail.example.com"));
        // A ^ in the domain fails the email pattern.
        assertFalse(JsonEGrammarUtil.checkPattern("email", "ab@x^y.com"));
        assertTrue(JsonEGrammarUtil.isAStoredVar("a_b-1"));
        // Stored variable names may hold letters, digits, _ and -, but may not begin with a digit
        // or contain @ or dots.
        assertFalse(JsonEGrammarUtil.isAStoredVar("1ab"));
        assertFalse(JsonEGrammarUtil.isAStoredVar("abc@mail.example.com"));
        assertTrue(JsonEGrammarUtil.checkPattern("regtest", "a$"));
        // An unknown pattern name and a null value both give false rather than an exception.
        assertFalse(JsonEGrammarUtil.checkPattern("nosuch", "x"));
        assertFalse(JsonEGrammarUtil.checkPattern("action", null));
        // A matcher built from parallel arrays of names and regular expressions matches by name;
        // the repeated action check after it expects the named patterns to still work.
        assertTrue(new QStrPatternMatcher(new String[]{"x"}, new String[]{"^x$"}).matchPattern("x", "x"));
        assertTrue(JsonEGrammarUtil.checkPattern("action", "123456"));
    }

    @Test
    public void conditions() {
        JSONObject o = JSONObject.parseObject("{\"k\":1}");
        assertTrue(QIfCheckHelper.checkCondition("isPhoneNumber", "13800138000", null));
        // isNotPhoneNumber holds for text containing letters.
        assertTrue(QIfCheckHelper.checkCondition("isNotPhoneNumber", "12a", null));
        // notzero is expected to hold for "1" and not for "2".
        assertTrue(QIfCheckHelper.checkCondition("notzero", "1", null));
        assertFalse(QIfCheckHelper.checkCondition("notzero", "2", null));
        // istrue accepts the text TRUE in any case as well as a Boolean true.
        assertTrue(QIfCheckHelper.checkCondition("istrue", "TRUE", null));
        assertTrue(QIfCheckHelper.checkCondition("istrue", true, null));
        // hasprop works on a JSONObject or on JSON text and checks the key given as the third
        // argument.
        assertTrue(QIfCheckHelper.checkCondition("hasprop", o, "k"));
        assertFalse(QIfCheckHelper.checkCondition("hasprop", o, "z"));
        assertTrue(QIfCheckHelper.checkCondition("hasprop", "{\"k\":1}", "k"));
        assertFalse(QIfCheckHelper.checkCondition("hasprop", "{\"k\":1}", "z"));
        assertTrue(QIfCheckHelper.checkCondition("equals", "a", "a"));
        // equals takes types into account: the Integer 1 does not equal the text "1", and
        // notequeals holds for that pair.
        assertFalse(QIfCheckHelper.checkCondition("equals", 1, "1"));
        assertTrue(QIfCheckHelper.checkCondition("notequeals", 1, "1"));
        assertTrue(QIfCheckHelper.checkCondition("biggerthan", 3, 2));
        // biggerthan holds for 3 over 2, but not when the left side is the text "3".
        assertFalse(QIfCheckHelper.checkCondition("biggerthan", "3", 2));
        assertTrue(QIfCheckHelper.checkCondition("smallthan", 1, 2));
        // empty covers an empty JSONArray and the text {}.
        assertTrue(QIfCheckHelper.checkCondition("empty", new JSONArray(), null));
        assertTrue(QIfCheckHelper.checkCondition("empty", "{}", null));
        assertTrue(QIfCheckHelper.checkCondition("notempty", o, null));
        // isnull accepts both a real null and the text null.
        assertTrue(QIfCheckHelper.checkCondition("isnull", "null", null));
        assertTrue(QIfCheckHelper.checkCondition("isnull", null, null));
        assertTrue(QIfCheckHelper.checkCondition("notnull", "x", null));
        // A null value is not istrue, and an unknown or empty condition name gives false.
        assertFalse(QIfCheckHelper.checkCondition("istrue", null, null));
        assertFalse(QIfCheckHelper.checkCondition("unknown", "x", null));
        assertFalse(QIfCheckHelper.checkCondition("", "x", null));
    }
}
