/*
 * Shared constants: where the server lives, where its category and photo JSON sit, numeric codes
 * for content kinds and seller open or closed state, and the status codes for three order
 * families. Each family numbers its states from 0 on its own, so the same number means different
 * states in different families. Nothing here is computed at runtime, because every URL is joined
 * from its prefix when the class loads.
 */
package com.fenravia.echengma.global;

public class GlobalConstants {
    //服务端路径
    public static final String SERVER_URL = "http://192.168.1.101:8080/zhbj";
    public static final String SERVER_URL_SD = "http://www.server.example/SD/";
    //categories.json的位置
    public static final String CATEGORY_URL = SERVER_URL + "/categories.json";
    public static final String PHOTOS_URL = SERVER_URL + "/photos/photos_1.json";

    public static final int BANNERS = 3;
    public static final int TIPS = 2;
    public static final int OPENBUSINESS = 1;

    public static final int sellerStateOpen = 1;
    public static final int sellerStateClose = 2;

    //订单状态
    public static final int orderCancelNoPay = 0;
    /**
     * Order states run 0 to 9, and 0 is the cancelled-before-payment state.
     */
    public static final int orderSubmit = 1;
    public static final int orderChecked = 2;
    public static final int orderDeliverying = 3;
    public static final int orderSuccessed = 4;
    public static final int orderCommented = 5;
    public static final int orderRefuse = 6;
    public static final int orderCancel = 7;
    public static final int orderProblem = 8;
    public static final int orderComplete = 9;

    public static final int expressCancelNoPay = 0;
    public static final int expressSubmit = 1;
    public static final int expressChecked = 2;
    public static final int expressDeliverying = 3;
    public static final int expressSucessed = 4;
    public static final int expressCommented = 5;
    public static final int expressRefuse = 6;
    public static final int expressCancel = 7;
    public static final int expressProblem = 8;
    public static final int expressComplete = 9;

    /**
     * Card orders use a shorter 0 to 6 scale, so for example 2 here is the success state while 2
     * among orders is the checked state. Never compare codes across families.
     */
    public static final int cardOrderCancelNoPay = 0;
    public static final int cardOrderSubmit = 1;
    public static final int cardOrderSuccessed = 2;
    public static final int cardOrderCommented = 3;
    public static final int cardOrderProblem = 4;
    public static final int cardOrderCancel = 5;
    public static final int cardOrderComplete = 6;

}
