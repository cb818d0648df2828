/*
 * Opens a transaction that runs apart from any surrounding one and hands its handle to the caller,
 * who must close it.
 */
package kd.imsc.cc.business.helper;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * 事务帮助类
 */
public class TXHelper {

    private TXHelper() {
    }

    /**
     * 开启一个新的独立事务，调用方负责关闭
     *
     * @return 事务句柄
     */
    public static TXHandle getRequiresNewTxHandle() {
        return TX.requiresNew();
    }
}
