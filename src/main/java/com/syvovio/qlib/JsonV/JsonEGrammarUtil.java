/*
 * Checks strings against named regular-expression rules. checkPattern builds one shared matcher
 * from the name and rule arrays on first use, and isAStoredVar applies the storedVars rule.
 */
package com.syvovio.qlib.JsonV;

import com.syvovio.qlib.util.QStrPatternMatcher;
import com.syvovio.qlib.util.StringUtils;

public class JsonEGrammarUtil {
	
	
	/**
	 * Names and rules pair by position, so both arrays must keep the same order and length.
	 */
	private static final String[] PatNames = {"action","remotetarget","email","storedVars","regtest"};
	private static final String[] PatRexRules = {"^[1-9]\\d{5}$","^[1-9]\\d{4,10}$","^[a-zA-Z_]{1,}[0-9]{0,}@(([a-zA-Z0-9]-*){1,}\\.){1,3}[a-zA-Z\\-]{1,}$",
	    										 "^[A-Za-z][A-Za-z1-9_-]+$","^[A-Za-z]\\$$"};
	
	private static QStrPatternMatcher qpmUtil = null;
	
	public static boolean checkPattern(String patternKey, String str) {
	
		if (StringUtils.isNotValidStr(patternKey) || StringUtils.isNotValidStr(str))
			return false;
		
		if (qpmUtil == null){
			qpmUtil = new QStrPatternMatcher(PatNames,PatRexRules);
		}
		
		return qpmUtil.matchPattern(patternKey, str);
	}

	public static boolean isAStoredVar(String str) {
		return checkPattern("storedVars",str);
	}
	
}
