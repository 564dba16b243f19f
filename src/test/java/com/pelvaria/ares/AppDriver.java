package com.pelvaria.ares;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the program under Robolectric: starts the launcher activity from the
 * manifest, starts every activity the program starts, hands results back to their callers, and
 * taps views like a finger. Used by the start command (StartApp) and the tests.
 */
public class AppDriver
{
    static class Screen
    {
        ActivityController<? extends Activity> controller;
        Activity activity;
        Screen caller;
        Intent intent;
        int requestCode;
    }

    final List<Screen> stack = new ArrayList<Screen>();
    final Map<WebView, String> finishedPages = new IdentityHashMap<WebView, String>();
    /** Intents the program started for other apps (a browser, a chooser, the camera, ...). */
    public final List<Intent> outside = new ArrayList<Intent>();

    public Activity start()
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(launch);
    }

    public Activity start(Intent intent)
    {
        // Each start is a new process: the file provider forgets the folders of an earlier test.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        launch(intent, null, -1);
        return settle();
    }

    public Activity top()
    {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity;
    }

    @SuppressWarnings("unchecked")
    void launch(Intent intent, Screen caller, int requestCode)
    {
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (Exception e) {
            outside.add(intent); // not one of the program's activities (a browser, a mail app, ...)
            return;
        }
        if (!stack.isEmpty())
            stack.get(stack.size() - 1).controller.pause();
        Screen s = new Screen();
        s.caller = caller;
        s.intent = intent;
        s.requestCode = requestCode;
        stack.add(s);
        s.controller = Robolectric.buildActivity(cls, intent);
        s.activity = s.controller.get();
        s.controller.setup();
    }

    /** Runs the main looper and follows started and finished activities until nothing changes. */
    public Activity settle()
    {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
            if (started != null) {
                shadowOf(app).getNextStartedActivity();
                launch(started.intent, stack.isEmpty() ? null : stack.get(stack.size() - 1), started.requestCode);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Screen s = stack.get(i);
                if (!s.activity.isFinishing() && !s.activity.isDestroyed())
                    continue;
                stack.remove(i);
                if (!s.activity.isDestroyed())
                    s.controller.pause().stop().destroy();
                if (s.caller != null && s.requestCode >= 0 && stack.contains(s.caller)) {
                    ShadowActivity child = shadowOf(s.activity);
                    shadowOf(s.caller.activity).receiveResult(s.intent, child.getResultCode(), child.getResultIntent());
                }
                if (i == stack.size() && !stack.isEmpty())
                    stack.get(stack.size() - 1).controller.resume();
                changed = true;
            }
            if (!changed)
                changed = finishPageLoads();
            if (!changed)
                break;
        }
        return top();
    }

    /**
     * Calls into the program on the engine's thread (the application message loop), as the engine
     * calls its Java entries; the screens go on while the call waits for them.
     */
    public <T> Future<T> onEngine(Callable<T> call)
    {
        FutureTask<T> task = new FutureTask<T>(call);
        CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();
        queue.PostMessage(queue.new CFxWorkingThreadAction(task));
        return task;
    }

    /** Settles the screens until the condition holds or 10 seconds have passed. */
    public Activity settleUntil(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            settle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                break;
            }
        }
        return settle();
    }

    /** The result of an engine call, once the screens have let it finish. */
    public <T> T result(Future<T> call) throws Exception
    {
        settleUntil(call::isDone);
        return call.get(0, java.util.concurrent.TimeUnit.SECONDS);
    }

    /**
     * Robolectric's WebView loads nothing; like a browser engine, tell each web view's client
     * that the page it was given has finished loading.
     */
    boolean finishPageLoads()
    {
        if (top() == null)
            return false;
        List<View> all = new ArrayList<View>();
        collect(top().getWindow().getDecorView(), all);
        boolean changed = false;
        for (View v : all) {
            if (!(v instanceof WebView))
                continue;
            ShadowWebView web = shadowOf((WebView) v);
            String url = web.getLastLoadedUrl();
            WebViewClient client = web.getWebViewClient();
            if (url != null && client != null && !url.equals(finishedPages.get(v))) {
                finishedPages.put((WebView) v, url);
                client.onPageFinished((WebView) v, url);
                changed = true;
            }
        }
        return changed;
    }

    /** The dialog showing over the screen on top; a dialog of a screen behind it is hidden. */
    Dialog showingDialog()
    {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing())
            return null;
        Context owner = d.getContext();
        while (owner instanceof ContextWrapper && !(owner instanceof Activity))
            owner = ((ContextWrapper) owner).getBaseContext();
        return !(owner instanceof Activity) || owner == top() ? d : null;
    }

    View root()
    {
        Dialog d = showingDialog();
        return d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    static String idName(View v)
    {
        if (v.getId() == View.NO_ID || v.getId() == 0)
            return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    static void collect(View v, List<View> out)
    {
        if (!v.isShown())
            return;
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** The views of the screen on top (a showing dialog first), in drawing order. */
    public List<View> views()
    {
        List<View> out = new ArrayList<View>();
        collect(root(), out);
        return out;
    }

    public List<String> texts()
    {
        List<String> out = new ArrayList<String>();
        for (View v : views())
            if (v instanceof TextView && ((TextView) v).getText().length() > 0)
                out.add(((TextView) v).getText().toString());
        return out;
    }

    public View find(String what)
    {
        for (View v : views())
            if (what.equals(idName(v)))
                return v;
        for (View v : views())
            if (v instanceof TextView && what.equalsIgnoreCase(((TextView) v).getText().toString().trim()))
                return v;
        return null;
    }

    /**
     * One tap: "@back" presses Back, "@allow"/"@deny" answers the permission dialog, "name=text" types into the field with that id or hint, any
     * other word clicks the view with that id or visible text (a list row clicks its item).
     */
    public Activity tap(String step)
    {
        if (step.equals("@back")) {
            Dialog d = showingDialog();
            if (d != null)
                d.onBackPressed();
            else {
                top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
            return settle();
        }
        if (step.equals("@allow") || step.equals("@deny")) {
            // The system's permission dialog: answers the last request of the screen on top.
            ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
            int[] results = new int[request.requestedPermissions.length];
            if (step.equals("@allow"))
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            else
                java.util.Arrays.fill(results, android.content.pm.PackageManager.PERMISSION_DENIED);
            top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            return settle();
        }
        int eq = step.indexOf('=');
        if (eq > 0) {
            String name = step.substring(0, eq);
            for (View v : views())
                if (v instanceof EditText && (name.equals(idName(v)) || (((EditText) v).getHint() != null
                        && name.equalsIgnoreCase(((EditText) v).getHint().toString())))) {
                    ((EditText) v).setText(step.substring(eq + 1));
                    return settle();
                }
            throw new IllegalArgumentException("no field " + name + " in " + texts());
        }
        View v = find(step);
        if (v == null)
            throw new IllegalArgumentException("nothing to tap named " + step + " in " + texts());
        View row = v;
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView))
            row = (View) row.getParent();
        if (row.getParent() instanceof AdapterView && !v.hasOnClickListeners()) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int pos = list.getPositionForView(row);
            list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        } else {
            View clickable = v;
            while (!clickable.isClickable() && clickable.getParent() instanceof View)
                clickable = (View) clickable.getParent();
            clickable.performClick();
        }
        return settle();
    }

    /** Draws the screen on top, with a showing dialog over it, into a PNG file. */
    public void screenshot(File file) throws Exception
    {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        Dialog d = showingDialog();
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            canvas.save();
            canvas.translate(Math.max(0, (bitmap.getWidth() - dv.getWidth()) / 2f), Math.max(0, (bitmap.getHeight() - dv.getHeight()) / 2f));
            dv.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
