/*
 * One deposit: depositAmount, depositAmountCAR, an ssoKey, and front and back DepositImage
 * objects. Their file names are constants, so every new DepositItem uses the same files as any
 * earlier one.
 */
package com.alvetec.model;

public class DepositItem {

    //vars
    public double
            depositAmount,
            depositAmountCAR;

    public String
            ssoKey;

    public final DepositImage
            frontImage,
            backImage;

    private static final String
            FRONT_IMAGE = "front.png",
            BACK_IMAGE = "back.png";

    private static final String
            FRONT_COLOR_IMAGE = "front_color.jpg",
            BACK_COLOR_IMAGE = "back_color.jpg";

    // implementation
    public
    DepositItem() {
        depositAmount = 0d;
        depositAmountCAR = 0d;
        ssoKey = null;
        frontImage = new DepositImage(FRONT_IMAGE, FRONT_COLOR_IMAGE);
        backImage = new DepositImage(BACK_IMAGE, BACK_COLOR_IMAGE);
    }
}
