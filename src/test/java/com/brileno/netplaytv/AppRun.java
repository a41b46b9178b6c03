/*
 * Keeps the activity back stack and the running services by hand, because Robolectric records
 * start requests rather than acting on them. Each 20 ms tick advances the main looper and drains
 * started services and activities from the shadow application. It then pops finished activities
 * and restarts the one below, plays the next scripted step once a second, and prints the screen
 * whenever its text changes. stack holds the back stack with the visible activity last. services
 * keeps one controller per class name, so repeated starts reach the same instance.
 */
package com.brileno.netplaytv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: runs the app under Robolectric as a TV box would, for run.seconds (default 60).
 * Launches VideoActivity from the launcher, starts what the app asks for, plays the steps of
 * run.steps ("click X" on a view whose id name or text is X, "key NAME" for KEYCODE_NAME), one a
 * second, prints the log and each new screen, and writes the last one to target/screen.png.
 * Left out of the test run: mvn -q test -Dtest=AppRun -Drun.seconds=120 -Drun.steps="click Accept"
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Back stack, bottom first; top() returns its last entry.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Rises with every start, so each startCommand gets a new id.
     */
    private int startId;

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to the console.
        ShadowLog.stream = System.out;
        ShadowApplication system = shadowOf(app);
        open(new Intent(Intent.ACTION_MAIN).addCategory("android.intent.category.LEANBACK_LAUNCHER")
                .setClass(app, VideoActivity.class));

        // Steps are split on ';', so "click Accept;key DPAD_DOWN" gives two; a blank entry still
        // uses up its second.
        String[] steps = System.getProperty("run.steps", "").split(";");
        long now = System.currentTimeMillis();
        // run.seconds is read as a long system property; 120 sets the end two minutes after now.
        long end = now + Long.getLong("run.seconds", 60) * 1000;
        long nextStep = now + 1000;
        int step = 0;
        String shown = "";
        while (System.currentTimeMillis() < end) {
            // Real time passes as well as looper time, so the app's own threads can make progress
            // between ticks.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent intent;
            // Services are drained before activities, so a service requested in this tick exists
            // before any new activity starts.
            while ((intent = system.getNextStartedService()) != null)
                startService(intent);
            while ((intent = system.getNextStartedActivity()) != null)
                open(intent);
            // Finished activities come off the top one by one, and each pop brings the new top
            // back through restart and resume, as going back does.
            while (!stack.isEmpty() && top().isFinishing()) {
                stack.remove(stack.size() - 1).pause().stop().destroy();
                if (!stack.isEmpty())
                    stack.get(stack.size() - 1).restart().resume();
            }
            // An empty stack means the app has closed, so the run ends early.
            if (stack.isEmpty())
                break;
            // nextStep advances by a fixed 1000 from its start, so a late tick does not push later
            // steps back; a step played at 1040 ms still leaves the next one due at 2000 ms.
            if (step < steps.length && System.currentTimeMillis() >= nextStep) {
                if (!steps[step].isBlank())
                    play(steps[step].trim());
                step++;
                nextStep += 1000;
            }
            // Only the text of visible TextViews goes into the line, so a screen is printed again
            // only when its activity or its shown text changes.
            String screen = top().getClass().getSimpleName() + ": " + texts(top().getWindow().getDecorView());
            if (!screen.equals(shown)) {
                System.out.println("SCREEN " + screen);
                shown = screen;
            }
        }

        // The screen is written only if an activity is still open.
        if (!stack.isEmpty())
            writeScreen(top().getWindow().getDecorView());
        // Services are destroyed at the end so that their onDestroy runs, for example TVService
        // closing its agent.
        for (ServiceController<? extends Service> service : services.values())
            service.destroy();
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /**
     * As Android does: a running singleTask activity (and the ones above it go), a singleTop one
     * on top or one reordered to the front gets the intent; otherwise a new instance starts.
     */
    private void open(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        // Implicit intents are resolved through the package manager and ignored unless they point
        // into this app.
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
                System.out.println("RUN no activity here for " + intent);
                return;
            }
            component = new ComponentName(app, info.activityInfo.name);
        }
        int mode = app.getPackageManager().getActivityInfo(component, 0).launchMode;
        int found = -1;
        // The loop keeps the last match, which is the instance nearest the top.
        for (int i = 0; i < stack.size(); i++) {
            if (stack.get(i).get().getComponentName().equals(component))
                found = i;
        }
        // Reuse needs an existing instance plus one of three conditions: singleTask, singleTop
        // already on top, or FLAG_ACTIVITY_REORDER_TO_FRONT, which BaseDrawerActivity sets.
        boolean reuse = found >= 0 && (mode == ActivityInfo.LAUNCH_SINGLE_TASK
                || (mode == ActivityInfo.LAUNCH_SINGLE_TOP && found == stack.size() - 1)
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        // An instance already on top only gets newIntent, with no lifecycle change.
        if (reuse && found == stack.size() - 1) {
            stack.get(found).newIntent(intent);
            return;
        }
        // The current top is paused and stopped before another activity comes up.
        if (!stack.isEmpty())
            stack.get(stack.size() - 1).pause().stop();
        if (reuse) {
            ActivityController<? extends Activity> controller = stack.remove(found);
            // Only singleTask clears the activities that were above it. After the removal, index
            // found holds the first of them, so the loop destroys them from the top down. A
            // reordered activity leaves the others in place.
            if (mode == ActivityInfo.LAUNCH_SINGLE_TASK) {
                while (stack.size() > found)
                    stack.remove(stack.size() - 1).destroy();
            }
            stack.add(controller);
            // It returns through restart and gets the intent before resume, so onNewIntent comes
            // before onResume.
            controller.restart().newIntent(intent).resume();
        } else {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
            // setup runs the lifecycle from create through resume and visible.
            stack.add(Robolectric.buildActivity(cls, intent).setup());
        }
    }

    private void startService(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
            // create runs only for the first intent of a class; onStartCommand then runs for every
            // intent.
            service = Robolectric.buildService(cls, intent).create();
            services.put(name, service);
        }
        service.withIntent(intent).startCommand(0, ++startId);
    }

    private void play(String step) {
        System.out.println("STEP " + step);
        if (step.startsWith("key ")) {
            // "key DPAD_CENTER" looks up KEYCODE_DPAD_CENTER; an unknown name gives
            // KEYCODE_UNKNOWN.
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + step.substring(4).trim());
            // Down then up, as a remote control sends.
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        } else if (step.startsWith("click ")) {
            View view = find(top().getWindow().getDecorView(), step.substring(6).trim());
            if (view == null)
                System.out.println("RUN nothing to click for " + step);
            else if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
            } else
                view.performClick();
        }
    }

    private View find(View view, String name) {
        // Searches depth first in child order, and the first match wins; text matches ignore case,
        // while id names must match exactly.
        if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(name))
            return view;
        if (view.getId() != View.NO_ID) {
            try {
                // getResourceEntryName throws for ids that have no resource name, and the catch
                // skips those views.
                if (view.getResources().getResourceEntryName(view.getId()).equals(name))
                    return view;
            } catch (Exception e) {
                // an id made at run time has no name
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), name);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private String texts(View view) {
        StringBuilder text = new StringBuilder();
        // An invisible or gone view hides its whole subtree from the text.
        if (view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append(" [").append(((TextView) view).getText()).append("]");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                text.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    private void writeScreen(View view) throws Exception {
        // Uses the decor view's current size, so the view must already be laid out; a width or
        // height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The target directory must already exist, because FileOutputStream does not create it.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("RUN wrote target/screen.png");
    }
}
