package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A theme change is applied to an activity before it is created. */
@RunWith(RobolectricTestRunner.class)
public class ThemeManagerTest {
    /** Applies the selected theme before super.onCreate, as the app's activities do. */
    public static class ThemedActivity extends Activity {
        final ThemeState state = new ThemeState();
        boolean changed;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            changed = ThemeManager.applyThemeIfChanged(this, state);
            super.onCreate(savedInstanceState);
        }
    }

    @After
    public void reset() {
        ThemeManager.setTheme(0);
    }

    @Test
    public void darkThemeAppliedBeforeCreate() {
        ThemeManager.setTheme(ThemeManager.indexOfThemeName("Dark"));
        ThemedActivity activity = Robolectric.buildActivity(ThemedActivity.class).setup().get();

        assertTrue(activity.changed);
        assertEquals(1, activity.state.appliedIndex);
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] { R.attr.myColorOwned });
        assertEquals(0xFF81C784, a.getColor(0, 0));
        a.recycle();
        assertFalse(ThemeManager.applyThemeIfChanged(activity, activity.state));
    }
}
