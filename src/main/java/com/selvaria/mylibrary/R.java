package com.selvaria.mylibrary;

public final class R {
    private R() {}

    public static final class string {
        public static final int snpe_name = 2131820706;

        private string() {}
    }

    public static final class raw {
        public static final int convergence_fragment = 2131755008;

        public static final int disp_nn_c075ccc_224_128_mobilenet_v1 = 2131755010;

        public static final int disparity_fragment = 2131755011;

        public static final int go4v_fragment = 2131755016;

        public static final int passthru_fragment = 2131755017;

        public static final int stereo_fragment = 2131755018;

        public static final int texture_download_fragment = 2131755019;

        public static final int vertex = 2131755020;

        private raw() {}
    }
}
