package com.solmevio.matty;

/**
 * The app's declare-styleable attribute arrays, under the names the views use.
 */
final class ViewStyles {

    private ViewStyles() {
    }

    static final class Styleable {

        /**
         * Index 0: the panel's fade duration in milliseconds.
         */
        static final int[] SlidingPanel = R.styleable.SlidingPanel;

        private Styleable() {
        }
    }
}
