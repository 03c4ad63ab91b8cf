package com.bridelor.rallymaster;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app's launcher screen, Main, under Robolectric, its host here, and prints what the
 * screen shows: its title and the text of its visible views. Run it with the README's start
 * command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Activity screen = TestData.start(Main.class).get();
        System.out.println("== " + screen.getTitle());
        System.out.print(TestData.shown(screen.getWindow().getDecorView()));
    }
}
