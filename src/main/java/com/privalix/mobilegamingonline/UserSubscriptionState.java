package com.privalix.mobilegamingonline;

/**
 * Int codes returned by User.getSubscriptionState. They are compared by value, so each must stay
 * distinct.
 */
public abstract class UserSubscriptionState {
    public static final int SUBSCRIBED = 1;
    public static final int SUBSCRIBABLE = 2;
    public static final int NOT_SUBSCRIBABLE = 3;
    public static final int NO_INFO_YET = 4;
}
