/*
 * Keeps a holder within a maximum entry count by repeatedly asking it for a key to evict and
 * removing that entry until there is enough room. QcheckSize makes room for one new key and lets
 * keys already held pass, while QcheckLeftSize makes room for a given number of entries. Both
 * return false as soon as the holder offers no key to evict.
 */
package com.syvovio.qlib.exmap.expire;

public class QDataExpireChecker<T> {
    public interface QDataExpireHolder<T>{
        int Qsize();
        String findItemToExpired();
        T removeOnExpireCheck(String lastKey);
        boolean QcontainsKey(String key);
    }
    private final QDataExpireHolder<T> mHolder;
    private final int mMaxSize;

    public QDataExpireChecker(QDataExpireHolder<T> expHolder, int maxCount){
        mHolder = expHolder;
        // Limits below 100 are raised, so 20 becomes 100.
        mMaxSize = maxCount < 100 ? 100 : maxCount;
    }

    public boolean QcheckSize(String key) {
        if(mHolder.QcontainsKey(key)){
            return true;
        }
        // A new key needs room: at the limit one entry must be evicted first.
        while(mHolder.Qsize() >= mMaxSize){
            String lastKey = findItemToExpired();
            if(lastKey == null){
                return false;
            }else {
                mHolder.removeOnExpireCheck(lastKey);
            }
        }
        return true;
    }

    public boolean QcheckLeftSize(int typeCnt) {

        while((mMaxSize - mHolder.Qsize()) < typeCnt){
            String lastKey = findItemToExpired();
            if(lastKey == null){
                return false;
            }else {
                mHolder.removeOnExpireCheck(lastKey);
            }
        }
        return true;
    }

    public String findItemToExpired(){
        return mHolder.findItemToExpired();
    }

}
