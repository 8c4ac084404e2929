/*
 * Builds the start screen as the launcher would and prints the application and activity names with
 * the screen title, then the text of every text view in its window.
 */
package welvenor.filter.camera;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the launcher does, under Robolectric, and prints the start screen.
 * Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        System.out.println("Started " + main.getApplication().getClass().getSimpleName()
                + " and " + main.getLocalClassName() + ": " + main.getTitle());
        print(main.getWindow().getDecorView(), "  ");
    }

    /**
     * Walks the views depth first; the indent is passed on unchanged, so every printed line has
     * the same prefix.
     */
    private static void print(View view, String indent) {
        if (view instanceof TextView) {
            System.out.println(indent + "[" + ((TextView) view).getText() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
