/*
 * Compiles named regular expressions once at construction and tests by name whether a whole string
 * matches; an unknown name gives false.
 */
package com.syvovio.qlib.util;

import java.util.HashMap;
import java.util.regex.Pattern;

public class QStrPatternMatcher {
	
	/**
	 * Each instance keeps its own patterns.
	 */
	private HashMap<String, Pattern> patternsMap ;
    
	/**
	 * PatRexRules[i] pairs with PatNames[i]. Any exception during the loop ends it silently, so
	 * names registered before it stay, and later names are absent and match false.
	 */
	public QStrPatternMatcher(String[] PatNames,String[] PatRexRules){
		Pattern pat;
		if(patternsMap==null){
			patternsMap = new HashMap<String, Pattern>();
		}
		else{
			patternsMap.clear();
		}
		try{
			for(int i=0;i<PatNames.length;i++){
				String rules = PatRexRules[i];
				pat = Pattern.compile(rules);                    
				patternsMap.put(PatNames[i], pat);
			}	
		}
		catch(Exception e){
		}
	}

	public boolean matchPattern(String patternKey, String str){
		Pattern pattern = patternsMap.get(patternKey);
		if(pattern==null){
			return false;
		}
		return pattern.matcher(str).matches();
	}
	

}
