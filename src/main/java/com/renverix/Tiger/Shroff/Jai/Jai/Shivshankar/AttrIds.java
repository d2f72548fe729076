package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

class AttrIds {
    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
