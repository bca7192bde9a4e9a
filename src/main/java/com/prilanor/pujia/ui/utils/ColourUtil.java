package com.prilanor.pujia.ui.utils;

import java.util.ArrayList;

public class  ColourUtil {

    static ArrayList<Integer> colourArray = new ArrayList<Integer>();

    /**
     * Each call fills the same static list with the ten ids afresh and returns that list. The
     * entries are resource ids, not colour values.
     */
    public static ArrayList<Integer> getColourArray() {
        colourArray.clear();
        colourArray.add(android.R.color.holo_blue_bright);
        colourArray.add(android.R.color.holo_blue_dark);
        colourArray.add(android.R.color.holo_blue_light);
        colourArray.add(android.R.color.holo_green_dark);
        colourArray.add(android.R.color.holo_green_light);
        colourArray.add(android.R.color.holo_orange_dark);
        colourArray.add(android.R.color.holo_orange_light);
        colourArray.add(android.R.color.holo_purple);
        colourArray.add(android.R.color.holo_red_dark);
        colourArray.add(android.R.color.holo_red_light);
        return colourArray;
    }
}
