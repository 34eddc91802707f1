package com.lordevel.checkcapture.core.micr;

import org.opencv.core.Rect;

/**
 * One read symbol: its box, its character (0-9, A-F, '?' when unread) and how well it matched.
 */
public class MicrSymbol extends Rect {

    public char symbol;
    public double correlation;

    public MicrSymbol(char symbol, Rect box, double correlation) {
        super(box.x, box.y, box.width, box.height);
        this.symbol = symbol;
        this.correlation = correlation;
    }
}
