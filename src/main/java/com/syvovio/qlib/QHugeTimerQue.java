/*
 * Keeps items under timeout checks, grouping them by timeout value into blocks and splitting each
 * block into groups of at most mDataBlockCount items. invokeTimeoutItem is called repeatedly, and
 * each call picks at most one group whose check is due. It runs every item's onItemTimeoutCheck
 * through TriggerUtil, applies the removals queued by addRemoveItem before and after, and drops
 * the group and then its block once they are empty. Each item decides whether it has timed out and
 * requests its own removal through addRemoveItem. mTargetPool is the lock shared by adding,
 * checking and clearing.
 */
package com.syvovio.qlib;

import com.syvovio.qlib.util.trigger.TriggerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QHugeTimerQue<T extends QHugeTimerQue.QHugeTimerItem> {

    /**
     * Timeout in ms to the block holding every group for that timeout.
     */
    private final Map<Integer, QHugeItemBlock> mTargetPool = new HashMap<>();
    /**
     * Numbers blocks in creation order; it is only advanced inside addToCheckList under
     * mTargetPool.
     */
    private int mCurrentBlockNumber = 0;
    protected final int mDataBlockCount;
    final static String logKey = "qtimeout";
    /**
     * Removals queued by addRemoveItem, guarded by their own lock and applied in batches by
     * tryRemoveItems around each group check.
     */
    private final List<QTimerRemoveItem> mRemoveList = new ArrayList<>();

    /**
     * @param queDataBlockCnt 一次处理的数量，超过后分组,
     */
    public QHugeTimerQue(int queDataBlockCnt) {
        // A count of zero or less makes every group count as full, so each add creates a new group
        // holding just that item.
        mDataBlockCount = queDataBlockCnt;
    }

    public void addToCheckList(int timeOutMs, T item) {
        QHugeItemBlock targets;
        // mTargetPool is held throughout, as the checks and removals hold it, so an item never
        // joins a block or group that is being dropped or walked.
        synchronized (mTargetPool) {
            targets = mTargetPool.get(timeOutMs);
            if (null == targets) {
                targets = new QHugeItemBlock(getCurrentBlockIndexNumber());
                mTargetPool.put(timeOutMs, targets);
            }
            synchronized (targets) {
                // Groups are scanned in order and the item joins the first one with room. With a
                // count of 100 and groups holding 100 and 40 items, it joins the second.
                for (QHugeItemGroup group : targets.mHugeItemGroups) {
                    synchronized (group) {
                        if (group.mActList.size() >= mDataBlockCount) {
                            //已经满了
                            continue;
                        }
                        item.appendToList(group.mActList);
                    }
                    // Reached only after the item was appended.
                    return;
                }
                //没有满的, 创建一个
                QHugeItemGroup newl = new QHugeItemGroup(targets.getCurrentGroupIndexNumber(), timeOutMs);
                item.appendToList(newl.mActList);
                targets.mHugeItemGroups.add(newl);
            }
        }
    }

    private int getCurrentBlockIndexNumber() {
        return mCurrentBlockNumber++;
    }

    /**
     * Each item gets a forced check (forcequit true) before the lists are emptied. Removals queued
     * in mRemoveList are not applied here.
     */
    public void clear() {
        synchronized (mTargetPool) {
            List<QHugeItemBlock> itemls = new ArrayList<>(mTargetPool.values());
            for (QHugeItemBlock block : itemls) {
                ArrayList<QHugeItemGroup> groupLst = new ArrayList<>(block.mHugeItemGroups);
                for (QHugeItemGroup group : groupLst) {
                    synchronized (group.mActList) {
                        List<T> actList = new ArrayList<>(group.mActList);
                        for (T item : actList) {
                            tryTimeoutCheck(this, group, item, true);
                        }
                    }
                    group.mActList.clear();
                }
                block.mHugeItemGroups.clear();
            }
            mTargetPool.clear();
        }
    }

    /**
     * Runs one item's check through TriggerUtil.trigEvent; an exception from the item is printed
     * and does not affect the other items.
     */
    protected void tryTimeoutCheck(final QHugeTimerQue<T> htmQue, final QHugeItemGroup<T> group, final T item, final boolean forcequit) {

        TriggerUtil.trigEvent(() -> {
            try {
                if (null != item) {
                    item.onItemTimeoutCheck(htmQue, group, forcequit);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * With groupTimeGapCheck, a chosen group checked less than its timeout ago is skipped. A 5000
     * ms group last checked at 10000 is still chosen at 14000 (4000 > 2500 with one group), but it
     * is not run, because 4000 < 5000.
     */
    public void invokeTimeoutItem(long currentTime, boolean groupTimeGapCheck) {
        synchronized (mTargetPool) {
            QHugeItemGroup<T> group = findProperGroup(currentTime);
            if (null != group && groupTimeGapCheck) {
                if (currentTime - group.mLastCheck < group.mTimeoutMs) {
                    return;
                }
            }
            if (null != group) {
                // Resetting the weight moves this group to the back of the priority order while
                // other groups keep gaining weight.
                group.mWeight = 0;
                group.mLastCheck = currentTime;
                // Removals queued since the last call are applied first, so removed items are not
                // checked again.
                tryRemoveItems();
                synchronized (group.mActList) {
                    ArrayList<T> checkList = new ArrayList<>(group.mActList);
                    for (T item : checkList) {
                        tryTimeoutCheck(this, group, item, false);
                    }
                }
                // Applies the removals the checks just queued, so an emptied group can be dropped
                // below.
                tryRemoveItems();
                // An emptied group leaves its block and an empty block leaves the pool; a later
                // add for that timeout then creates a fresh block.
                if (group.mActList.isEmpty()) {
                    QHugeItemBlock block = mTargetPool.get(group.mTimeoutMs);
                    if (null != block) {
                        block.mHugeItemGroups.remove(group);
                        if (block.mHugeItemGroups.isEmpty()) {
                            mTargetPool.remove(group.mTimeoutMs);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only queues the removal; the item stays in the group's list until the next tryRemoveItems.
     */
    public void addRemoveItem(QHugeItemGroup<T> group, T rmvItem) {
        synchronized (mRemoveList) {
            mRemoveList.add(new QTimerRemoveItem(group, rmvItem));
        }
    }

    private void tryRemoveItems() {
        synchronized (mRemoveList) {
            for (QTimerRemoveItem item : mRemoveList) {
                try {
                    // A null group passes null to removeFromList. An exception is ignored, and the
                    // entry is still discarded when the list is cleared.
                    item.mItem.removeFromList(null == item.mGroup ? null : item.mGroup.mActList);
                    TriggerUtil.trigEvent(() -> {
                        item.mItem.onCheckRemoved();
                    });
                } catch (Exception e) {
                }
            }
            mRemoveList.clear();
        }
    }

    protected String getHolderName() {
        return "Global";
    }


    /**
     * Every call adds 1000/timeout to the weight of each group, so a 5000 ms group gains 0.2 per
     * call and a 1000 ms group gains 1, and short timeouts rise faster. A group becomes a
     * candidate once the time since its last check exceeds its timeout divided by its block's
     * group count plus one. With two groups that is 5000 / 3 = 1666 ms in integer division. The
     * heaviest candidate wins, and on a tie the first one found is kept.
     */
    private QHugeItemGroup<T> findProperGroup(long currentTime) {
        QHugeItemGroup<T> group = null;
        for (QHugeItemBlock block : mTargetPool.values()) {
            int groupSize = block.mHugeItemGroups.size();
            for (QHugeItemGroup grp : block.mHugeItemGroups) {
                //每秒的权重
                grp.mWeight += 1000f / grp.mTimeoutMs;
                if (currentTime - grp.mLastCheck > grp.mTimeoutMs / (groupSize + 1)) {
                    //已经接近超时了
                    if (null == group) {
                        group = grp;
                    } else if (group.mWeight < grp.mWeight) {
                        group = grp;
                    }
                }
            }
        }
        return group;
    }

    public static class QHugeItemGroup<T extends QHugeTimerItem> {
        final int mGroupIndexNumber;
        /**
         * 0 for a new group, so it becomes a candidate as soon as currentTime passes its
         * threshold.
         */
        public long mLastCheck = 0;
        /**
         * Priority built up by findProperGroup and reset to 0 when the group is checked.
         */
        double mWeight = 0;
        final int mTimeoutMs; // 超时时间ms
        final List<T> mActList = new ArrayList<>();

        public QHugeItemGroup(int gIndexNumber, int timeoutms) {
            mGroupIndexNumber = gIndexNumber;
            mTimeoutMs = timeoutms;
        }
    }

    private static class QHugeItemBlock {
        final int mBlockIndexNumber;
        int mCurrentGroupNumber = 0;

        private QHugeItemBlock(int bIndexNumber) {
            mBlockIndexNumber = bIndexNumber;
        }

        List<QHugeItemGroup> mHugeItemGroups = new ArrayList<>();

        int getCurrentGroupIndexNumber() {
            return mCurrentGroupNumber++;
        }
    }


    /**
     * Adding and deferred removal go through appendToList and removeFromList on a group's list, so
     * each item controls its own membership.
     */
    public interface QHugeTimerItem<T extends QHugeTimerItem> {

        /**
         * 添加到列表进行管理
         *
         * @param list
         */
        void appendToList(List<T> list);

        /**
         * 超时检查
         *
         * @param queue
         * @param group
         * @param forceQuit
         */
        void onItemTimeoutCheck(QHugeTimerQue<T> queue, QHugeItemGroup<T> group, boolean forceQuit);

        void removeFromList(List<T> list);

        void onCheckRemoved();
    }

    /**
     * Pairs an item with the group it is to be taken out of, for the deferred removal.
     */
    private class QTimerRemoveItem {
        private final QHugeItemGroup mGroup;
        private final T mItem;

        public QTimerRemoveItem(QHugeItemGroup<T> group, T rmvItem) {
            mGroup = group;
            mItem = rmvItem;
        }
    }

    /**
     * For each timeout key, lists the group count of every block in the pool.
     */
    public String getTimeoutQueueInfo() {
        String info = "";
        int size = 0;
        for (Integer key : mTargetPool.keySet()) {
            info += " Key :=> " + key + ":\n ";
            for (QHugeItemBlock block : mTargetPool.values()) {
                info += " Block gourps : " + block.mHugeItemGroups.size() + " \n ";
                for (QHugeItemGroup group : block.mHugeItemGroups) {
                    size += group.mActList.size();
                }
                info += "---\n";
            }
            info += "===[End0]\n";
        }
        return info;
    }
}
