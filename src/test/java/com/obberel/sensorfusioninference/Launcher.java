/*
 * Turns lines of standard input into taps inside a Robolectric test and prints what the screen
 * shows after each one. tap tries its matches in a fixed order: first a field by hint when the
 * line has "Hint=", then the latest showing dialog, then the drawer's menu titles, then any shown
 * view of the window. The first match acts and the rest are skipped. find and label serve both
 * tapping and printing, so a line copied from the printed screen matches the view it came from.
 */
package com.obberel.sensorfusioninference;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.function.Predicate;

import sessionserver.SessionServer;

/**
 * The start: Robolectric, the Android host here, has no main, so JUnitCore runs this. It starts
 * the session server's stand-in, does Android's part (AppHost), launches the launcher activity
 * and prints its screen as text. Each line on standard input then taps what shows that text (a
 * button, a drawer item, an icon's [description]), or types into a field as "Hint=text"; the
 * sensors report a few events and the screen is printed again; the run ends with its input or
 * when the app closes. Run by the README's start command, not by mvn test.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        // Built from the same session_url string the app reads; stopped after the input loop.
        SessionServer server = new SessionServer(AppHost.app().getString(R.string.session_url));
        AppHost.boot();
        MainActivity activity = AppHost.launch().get();
        printScreen(activity);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            // Echoes the input so the transcript shows each command before its result.
            System.out.println("> " + line);
            tap(activity, line.trim());
            AppHost.settle();
            // Declining the consent dialog, for example, finishes the activity, after which no
            // later line could act on it.
            if (activity.isFinishing()) {
                System.out.println("(the app closed)");
                break;
            }
            SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
            // Ten accelerometer events reading 9.81 on z and ten gyroscope events reading 0.1 on
            // y. Timestamps come from System.nanoTime(), so each is later than the last.
            for (int i = 0; i < 10; i++) {
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(AppHost.accelerometer)
                        .setTimestamp(System.nanoTime()).setValues(new float[]{0, 0, 9.81f}).build(), AppHost.accelerometer);
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(AppHost.gyroscope)
                        .setTimestamp(System.nanoTime()).setValues(new float[]{0, 0.1f, 0}).build(), AppHost.gyroscope);
            }
            AppHost.settle();
            printScreen(activity);
        }
        server.stop();
    }

    private static void tap(MainActivity activity, String text) {
        int typed = text.indexOf('=');
        // A hint needs at least one character before the first '='. "Weight=70" puts "70" into the
        // field hinted "Weight", while "=70" or a line with no '=' leaves hint null, so no field
        // matches.
        String hint = typed > 0 ? text.substring(0, typed) : null;
        TextView field = (TextView) find(activity.getWindow().getDecorView(),
                view -> hint != null && view instanceof TextView && hint.contentEquals(String.valueOf(((TextView) view).getHint())));
        if (field != null) {
            if (field.isEnabled()) {
                field.setText(text.substring(typed + 1));
            } else {
                System.out.println("(" + field.getHint() + " is disabled)");
            }
            return;
        }
        // The dialog is searched before the drawer and the window, so its button wins over the
        // same text behind it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View view = find(dialog.getWindow().getDecorView(), shown -> text.equals(label(shown)));
            if (view != null) {
                click(view);
                return;
            }
        }
        // Drawer items are matched by menu title, not by view, so they work while the drawer is
        // closed.
        NavigationView navigation = activity.findViewById(R.id.navigationView);
        for (int i = 0; i < navigation.getMenu().size(); i++) {
            MenuItem item = navigation.getMenu().getItem(i);
            if (text.contentEquals(item.getTitle())) {
                AppHost.navigate(activity, item.getItemId());
                return;
            }
        }
        // The search is depth-first, so the first shown view in layout order wins.
        View view = find(activity.getWindow().getDecorView(), shown -> text.equals(label(shown)));
        if (view != null) {
            click(view);
        } else {
            System.out.println("(nothing shows \"" + text + "\")");
        }
    }

    /** A label inside a navigation item is tapped through the nearest clickable view holding it. */
    private static void click(View view) {
        // Climbs until a parent is not a View, which ends the loop at the window's root. If
        // nothing on the way is clickable, the found view itself gets the click.
        for (View holder = view; holder != null; holder = holder.getParent() instanceof View ? (View) holder.getParent() : null) {
            if (holder.isClickable()) {
                holder.performClick();
                return;
            }
        }
        view.performClick();
    }

    private static View find(View view, Predicate<View> match) {
        // A hidden view prunes its whole subtree, so nothing inside a hidden container can match.
        if (!view.isShown()) {
            return null;
        }
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String label(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Text wins, then the hint in brackets; a TextView with neither yields "" and never
            // falls back to its content description. Example: an icon described as "Delete" reads
            // "[Delete]".
            return text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "[" + text.getHint() + "]" : "";
        }
        return view.getContentDescription() != null ? "[" + view.getContentDescription() + "]" : "";
    }

    private static void printScreen(MainActivity activity) {
        // Runs main-looper work posted up to 100 ms ahead, so short delayed updates appear in this
        // print.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        System.out.println("== " + activity.getSupportActionBar().getTitle() + " ==");
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog ==");
            print(dialog.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        String label = label(view);
        if (!label.isEmpty()) {
            // Disabled views are marked so a tap that does nothing can be told apart from a
            // missing view.
            System.out.println((view.isEnabled() ? "" : "(disabled) ") + label);
        }
        // A view with an empty label prints nothing, but its children are still walked.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
