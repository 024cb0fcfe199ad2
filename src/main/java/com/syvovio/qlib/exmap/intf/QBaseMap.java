/*
 * String-keyed map contract whose put may throw QExceedMapSizeException when the map is full. A
 * handler walk stops as soon as the handler returns false. Values and keys are also exposed as
 * collections.
 */
package com.syvovio.qlib.exmap.intf;

import com.syvovio.qlib.exmap.common.QExceedMapSizeException;

import java.util.Collection;

public interface QBaseMap<T> {
    interface QItemHandler<T>{
        /**
         * 执行Item元素的定制更操作
         * @param type： 数据类型
         * @param dataKey：数据键(key)值
         * @param item：数据元素
         * @return: 返回true 继续遍历， 返回false: 提前退出遍历
         */
        boolean handleItem(String type, String dataKey, T item);
    }

    int Qsize();
    boolean QisEmpty();

    boolean QcontainsKey(String key);

    T Qput(String key, T val) throws QExceedMapSizeException;

    T Qget(String key);

    T Qremove(String key);

    void Qclear();
    void QiteratorItem(QItemHandler<T> handler);

    Collection<T> Qvalues();
    Collection<String> QkeySet();
}
