// Stand-in for the AppIntro library's resource ids (com.github.appintro:appintro is not served). AppIntroBase
// builds its views in code and gives its buttons these ids; they lie outside the ranges aapt and
// View.generateViewId() hand out.
package com.github.appintro;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int skip = 0x0ae00001;
        public static final int next = 0x0ae00002;
        public static final int done = 0x0ae00003;

        private id() {
        }
    }
}
