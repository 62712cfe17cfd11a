package com.privalix.mobilegamingonline.mobiledata;

/**
 * Process-wide mobile data state, kept by MobileDataPeriod.
 */
public class MobileDataHelper {
    private static final MobileDataHelper INSTANCE = new MobileDataHelper();

    private volatile boolean mIsChangingConnection;

    public static MobileDataHelper getInstance() {
        return INSTANCE;
    }

    /**
     * True while the process is being switched to mobile data.
     */
    public boolean getIsChangingConnection() {
        return mIsChangingConnection;
    }

    void setIsChangingConnection(boolean isChangingConnection) {
        mIsChangingConnection = isChangingConnection;
    }
}
