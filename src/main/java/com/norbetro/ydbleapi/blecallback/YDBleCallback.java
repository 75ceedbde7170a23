/*
 * Groups the callback interfaces for lock operations. Each extends GeneralCallback, so any of them
 * can stand where only success and error are reported. Each sub-interface adds one in-progress
 * hook.
 */
package com.norbetro.ydbleapi.blecallback;

/**
 * 门锁操作的回调接口，由YDBleManager在各个流程结束或进行中调用
 */
public class YDBleCallback {

    /**
     * 普通回调：成功时带回结果，失败时带回错误码和错误信息
     */
    public interface GeneralCallback {
        /**
         * Results arrive as untyped varargs, so their number and types depend on the operation,
         * and the receiver must cast them.
         */
        void onSuccess(Object... params);

        void onError(int errorCode, String errorMsg);
    }

    /**
     * 绑定门锁回调，onProgress报告绑定过程中的各个阶段
     */
    public interface BindLockCallback extends GeneralCallback {
        void onProgress(int stageCode, String stageMsg);
    }

    /**
     * 密码操作回调，onStage报告操作过程中的各个阶段
     */
    public interface OperatePwdCallback extends GeneralCallback {
        void onStage(int stageCode, String stageMsg);
    }

    /**
     * 开门历史记录回调
     */
    public interface HistoryCallback extends GeneralCallback {
        void onStage(int stageCode, String stageMsg);
    }

    /**
     * 门锁匹配回调
     */
    public interface matchLockCallback extends GeneralCallback {
        void onStage(int stageCode, String stageMsg);
    }

    /**
     * 固件升级回调，onProgress报告传输进度（百分比）
     */
    public interface OtaCallback extends GeneralCallback {
        void onProgress(int percent);
    }
}
