package com.ixvolia.ello.ui.tutorial;

/**
 * Implemented by the activity that hosts the tutorial screens: moves on to the next screen.
 */
public interface TutorialScreenListener {

    void advanceTutorial();
}
