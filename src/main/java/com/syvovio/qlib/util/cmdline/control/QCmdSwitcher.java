/*
 * Keeps a two-level table of switches: a switch key maps to an item, and the item maps value keys
 * to invokers that the handler builds from command strings. addSwitch registers one command under
 * a switch key and a value key. doSwitcher looks up the switch named by param 1 and fires the
 * entry for param 2, using the default value key when param 2 is missing or has no entry. After
 * firing, the whole switch is dropped unless the "k" flag is given. Every public method does
 * nothing when the handler is null.
 */
package com.syvovio.qlib.util.cmdline.control;

import com.syvovio.qlib.intf.QIData;
import com.syvovio.qlib.util.StringUtils;
import com.syvovio.qlib.util.cmdline.ArgUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QCmdSwitcher {

    /**
     * One switch's value table; it is created lazily by addSwitch and discarded whole by
     * clearSwitch.
     */
    private static class QCmdSwitcherItem {
        private final Map<String, QCmdSwitcherInvoker> mSwitchMap = new HashMap<>();

        public void handleSwitch(QCmdSwitcherHandler handler, String value, List<String> resultLog) {
            if (StringUtils.isValidStr(value)) {
                QCmdSwitcherInvoker ivkr;
                synchronized (mSwitchMap) {
                    ivkr = mSwitchMap.get(value);
                    // An unregistered value falls back to the "@#" entry, and if that is absent
                    // too nothing runs. The invoker is called after the lock is released, so a
                    // command it triggers can change this table without blocking on it.
                    if (ivkr == null)
                        ivkr = mSwitchMap.get(sval_switch_val_default);
                }

                if (ivkr == null) return;
                ivkr.doSwitchInvoke(resultLog);
            }
        }

        public void addHandler(String valueKey, QCmdSwitcherInvoker newSwitchHandler) {
            if (newSwitchHandler != null) {
                synchronized (mSwitchMap) {
                    mSwitchMap.put(valueKey, newSwitchHandler);
                }
            }
        }
    }

    private final Map<String, QCmdSwitcherItem> mSwitchMap = new HashMap<>();

    private QCmdSwitcherHandler mHandler;

    public QCmdSwitcher(QCmdSwitcherHandler handler) {
        mHandler = handler;
    }

    /**
     * An entry registered under this value key catches every value that has no entry of its own.
     */
    public static final String sval_switch_val_default = "@#";
    public void doSwitcher(QIData param, List<String> resultLog) {
        if (mHandler == null) return;

        String switchKey = ArgUtils.getArgParam(param, 1, null);
        String switchTarget = ArgUtils.getArgParam(param, 2, null);
        // A call without a value, such as "sw mode", fires the default entry.
        if (StringUtils.isNotValidStr(switchTarget))
            switchTarget = sval_switch_val_default;

        if (StringUtils.isValidStr(switchKey)) {
            QCmdSwitcherItem item;
            synchronized (mSwitchMap) {
                item = mSwitchMap.get(switchKey);
            }

            if (item != null) {
                item.handleSwitch(mHandler, switchTarget, resultLog);
                // Switches are one-shot by default: clearSwitch reads the same param 1, so every
                // value registered under this switch key is removed, not only the one that fired.
                if (!ArgUtils.getArgBool(param, "k", false)) {
                    clearSwitch(param);
                }
            }
        }
    }

    public void addSwitch(QIData param) {
        if (mHandler == null) return;

        String switchKey = ArgUtils.getArgParam(param, 1, null);
        String valueKey = ArgUtils.getArgParam(param, 2, null);
        // Three removals at index 0 drop params 0, 1 and 2, which are the two keys read above and
        // the param before them. What remains is joined back into the target command.
        ArgUtils.removeParam(param, 0);
        ArgUtils.removeParam(param, 0);
        ArgUtils.removeParam(param, 0);
        String targetCmd = ArgUtils.paramToCommandStr(param);

        if (StringUtils.isValidStr(switchKey) && StringUtils.isValidStr(valueKey) && StringUtils.isValidStr(targetCmd)) {

            QCmdSwitcherItem targetItem;
            synchronized (mSwitchMap) {
                targetItem = mSwitchMap.get(switchKey);
                // The item is created under the same lock as the lookup, so two concurrent adds
                // for a new key share one item.
                if (targetItem == null) {
                    targetItem = new QCmdSwitcherItem();
                    mSwitchMap.put(switchKey, targetItem);
                }
            }

            // The handler runs outside the lock. Re-adding an existing value key replaces its
            // invoker, and a null invoker from the handler is ignored by addHandler.
            targetItem.addHandler(valueKey, mHandler.getNewSwitchHandler(targetCmd));
        }
    }

    public void clearSwitch(QIData param) {
        if (mHandler == null) return;

        String switchKey = ArgUtils.getArgParam(param, 1, null);
        if (StringUtils.isValidStr(switchKey)) {
            synchronized (mSwitchMap) {
                mSwitchMap.remove(switchKey);
            }
        }
    }
}
