package com.syvovio.qlib;

/**
 * 支持排序顺序的数据结构
 */
public class QOrderedData extends QData {
}
