// Stand-in for the AppIntro library's AppIntro2 (com.github.appintro:appintro is not served): the intro screen
// style the app extends; all its behaviour is in AppIntroBase.
package com.github.appintro;

public abstract class AppIntro2 extends AppIntroBase {
}
