/*
 * Callback used by handleVars to resolve a '$'-prefixed key; a null result means not found.
 */
package com.syvovio.qlib.JsonV;

/**
 * <p>用于处理非结构化的复合json字符串</p>
 */
public interface QStringVarHandler {

    Object findTargetVar(String strKey);

}
