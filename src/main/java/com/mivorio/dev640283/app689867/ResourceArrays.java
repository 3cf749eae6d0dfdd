package com.mivorio.dev640283.app689867;

/**
 * Styleable arrays under the names the views read them by; they are the generated ones in R.
 */
public final class ResourceArrays {

    private ResourceArrays() {
    }

    public static final class Styleable {
        /** fitMode, parentId, widthRatio, heightRatio (see res/values/attrs.xml). */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
