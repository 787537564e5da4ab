package com.lanmetra.thechurchapp.creekroad;

/**
 * Ids of the bindable properties and layout variables, as the binding classes number them.
 */
public class BR {
    /**
     * _all, 0, stands for every property. The names in DataBinderMapper must match these ids.
     */
    public static final int _all = 0;
    public static final int iconRes = 1;
    public static final int hasSubtitle = 2;
    public static final int item = 3;
    public static final int subtitle = 4;
    public static final int textColor = 5;
    public static final int title = 6;
}
