package com.pelvaria.ares;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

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

    public Activity start()
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(launch);
    }

    /** Another app opens a link: Android resolves the VIEW intent to the program's activity. */
    public Activity view(Uri uri)
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        return start(intent);
    }

    public Activity start(Intent intent)
    {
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
            return; // not one of the program's activities (a browser, a mail app, ...)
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
                changed = awaitBackgroundWork();
            if (!changed)
                break;
        }
        return top();
    }

    /**
     * Like a device, lets the program's background tasks (AsyncTask's threads) run on: waits while
     * one works until all are idle again (true when it waited) or something reaches the main
     * thread or starts an activity (true); gives up when for 500 ms no task runs (each waits on
     * something that does not come).
     */
    static boolean awaitBackgroundWork()
    {
        long start = System.currentTimeMillis(), running = start;
        boolean waited = false;
        int quiet = 0;
        while (System.currentTimeMillis() - start < 60000) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()
                    || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivityForResult() != null)
                return true;
            boolean working = false;
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                if (!t.getKey().getName().startsWith("AsyncTask #"))
                    continue;
                boolean idle = false;
                for (StackTraceElement frame : t.getValue())
                    idle |= frame.getMethodName().equals("getTask") && frame.getClassName().equals(ThreadPoolExecutor.class.getName());
                working |= !idle;
                if (!idle && t.getKey().getState() == Thread.State.RUNNABLE)
                    running = System.currentTimeMillis();
            }
            // All idle three times in a row (a task just handed over still looks idle for a moment).
            if (!working && ++quiet == 3)
                return waited;
            if (working) {
                quiet = 0;
                waited = true;
            }
            if (System.currentTimeMillis() - running > 500)
                return false;
            try { Thread.sleep(5); } catch (InterruptedException e) { return false; }
        }
        return false;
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

    static Dialog showingDialog()
    {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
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
