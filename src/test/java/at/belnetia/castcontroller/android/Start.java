package at.belnetia.castcontroller.android;

import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test (its name keeps it out of the default run): opens MainActivity as Android
 * would, lets the start page load and prints what the screen holds.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() {
        Screen s = Screen.start();
        s.page(s.loaded(), "Get started");

        System.out.println("Title:         " + s.activity.getTitle());
        System.out.println("Address field: " + ((TextView) s.activity.findViewById(R.id.inputField)).getText());
        System.out.println("Loaded URL:    " + s.loaded());
        Menu menu = ((android.support.v7.widget.Toolbar) s.activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu item:     " + menu.getItem(i).getTitle()
                    + (menu.getItem(i).isVisible() ? "" : " (hidden)") + (menu.getItem(i).isEnabled() ? "" : " (disabled)"));
        }
        System.out.println("Controls:      " + (s.controlsShown() ? "shown" : "hidden"));
    }
}
