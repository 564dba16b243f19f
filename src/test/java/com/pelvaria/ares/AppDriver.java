package com.pelvaria.ares;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;
import com.pelvaria.licensing.api.bus.BusProvider;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionMenuView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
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
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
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
        /** Results of finished children, delivered when this screen comes back on top. */
        final List<Runnable> pendingResults = new ArrayList<Runnable>();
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
        // Statics outlive a test in this JVM; a new process starts with licensing unfinished and
        // no periodic licence check running.
        LicensingAndroidUtils licensing = LicensingAndroidUtils.getInstance();
        licensing.StopTimer();
        licensing.unFinishLicensing();
        // On a device the launcher's activity comes well after Application.onCreate; here it comes
        // at once, so give the application's message loop thread the moment it needs to start.
        for (int i = 0; i < 500 && CFxApplication.GetApplication().GetMessageLoop() == null; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        // Each start is a new process on a new install: the file provider forgets the folders of an
        // earlier test, the engine's preferences are its defaults, and the earlier process's file
        // observers are closed.
        ShadowFolderWatch.closeAll();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(com.pelvaria.swig.ddkernelJNI.class, "s_Objects")).clear();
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

    /**
     * Hands an intent to the running activity it names, as Android does for a singleTask
     * activity (onNewIntent), e.g. a sign-in page redirecting back to the app.
     */
    public Activity deliver(Intent intent)
    {
        for (Screen s : stack)
            if (s.activity.getClass().getName().equals(intent.getComponent().getClassName()))
                s.controller.newIntent(intent);
        return settle();
    }

    /** Recreates the top screen from its saved state, as Android does on a rotation. */
    public Activity recreateTop()
    {
        Screen s = stack.get(stack.size() - 1);
        s.controller.recreate();
        s.activity = s.controller.get();
        return settle();
    }

    /**
     * Ends the program as the end of its process would: every screen closes (without results to
     * its caller) and the application's licence service leaves the shared bus, which outlives a
     * test in this JVM.
     */
    public void end() throws Exception
    {
        for (int round = 0; round < 5 && !stack.isEmpty(); round++) {
            for (Screen s : stack) {
                s.caller = null;
                s.activity.finish();
            }
            settle();
        }
        CFxApplication app = CFxApplication.GetApplication();
        Field service = CFxApplication.class.getDeclaredField("mApiService");
        service.setAccessible(true);
        BusProvider.getInstance().unregister(service.get(app));
        BusProvider.getInstance().unregister(app);
    }

    /** Runs the main looper and follows started and finished activities until nothing changes. */
    public Activity settle()
    {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 100; round++) {
            idleEngineAndMain();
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
                    int code = child.getResultCode();
                    Intent data = child.getResultIntent();
                    Screen caller = s.caller;
                    caller.pendingResults.add(() -> shadowOf(caller.activity).receiveResult(s.intent, code, data));
                }
                if (i == stack.size() && !stack.isEmpty()) {
                    // Like Android: results reach a screen just before it resumes.
                    Screen back = stack.get(stack.size() - 1);
                    for (Runnable result : back.pendingResults)
                        result.run();
                    back.pendingResults.clear();
                    back.controller.resume();
                }
                changed = true;
            }
            if (!changed)
                changed = finishPageLoads();
            if (!changed)
                changed = drawFrame();
            if (!changed)
                changed = awaitNetworkReplies();
            if (!changed)
                changed = awaitBackgroundWork();
            if (!changed)
                break;
        }
        return top();
    }

    /**
     * Like Android after a change, draws the window on top (the PDF page view renders its page only
     * once drawn); true when that gave the main thread work.
     */
    boolean drawFrame()
    {
        View decor = top() == null ? null : top().getWindow().getDecorView();
        if (decor == null || !decor.isDirty() || decor.getWidth() == 0 || decor.getHeight() == 0)
            return false;
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        return !shadowOf(Looper.getMainLooper()).isIdle();
    }

    /**
     * The licence and cloud requests go out on Retrofit's own threads (named "Retrofit-...") and
     * their callbacks come back through the main looper. Like a device waiting for the answer,
     * wait (at most 10 s) while such a thread still works and the main looper has nothing to run.
     */
    boolean awaitNetworkReplies()
    {
        long end = System.currentTimeMillis() + 10000;
        int quiet = 0;
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            quiet = networkThreadWorking() ? 0 : quiet + 1;
            if (quiet > 2 || System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    static boolean networkThreadWorking()
    {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().startsWith("Retrofit-") && (t.getState() == Thread.State.RUNNABLE || t.getState() == Thread.State.BLOCKED))
                return true;
        return false;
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
     * The engine works on its own message loop thread and hands results to the main thread; runs
     * both until neither has work left (a loop suspended in a prompt is waited for only briefly).
     */
    static void idleEngineAndMain()
    {
        for (int i = 0; i < 20; i++) {
            CFxMessageLoop loop = CFxApplication.GetApplication() == null ? null : CFxApplication.GetApplication().GetMessageLoop();
            if (loop != null && loop.GetHandler() != null) {
                CountDownLatch done = new CountDownLatch(1);
                loop.GetHandler().post(done::countDown);
                try {
                    done.await(300, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            boolean mainIdle = shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            if (mainIdle && (loop == null || CFxApplication.GetApplication().GetMessageQueue().IsEmpty()))
                return;
        }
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
        collectAll(top().getWindow().getDecorView(), all);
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

    /** Every view, shown or not: a page loads in a web view that is still hidden. */
    static void collectAll(View v, List<View> out)
    {
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collectAll(((ViewGroup) v).getChildAt(i), out);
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
                out.add(text(v));
        for (MenuItem item : menuItems())
            out.add("menu: " + item.getTitle());
        return out;
    }

    /** The items of the action bar's menu (what its overflow button opens), submenus included. */
    List<MenuItem> menuItems()
    {
        List<MenuItem> out = new ArrayList<MenuItem>();
        if (showingDialog() == null)
            for (View v : views())
                if (v instanceof ActionMenuView)
                    addItems(((ActionMenuView) v).getMenu(), out);
        return out;
    }

    static void addItems(Menu menu, List<MenuItem> out)
    {
        for (int i = 0; i < menu.size(); i++) {
            if (!menu.getItem(i).isVisible())
                continue;
            out.add(menu.getItem(i));
            if (menu.getItem(i).hasSubMenu())
                addItems(menu.getItem(i).getSubMenu(), out);
        }
    }

    /** A text as it reads: without the invisible word joiners some lists put between letters. */
    static String text(View v)
    {
        return ((TextView) v).getText().toString().replace("\u2060", "");
    }

    public View find(String what)
    {
        for (View v : views())
            if (what.equals(idName(v)))
                return v;
        // A button before a title or label with the same text.
        for (View v : views())
            if (v instanceof TextView && v.isClickable() && what.equalsIgnoreCase(text(v).trim()))
                return v;
        // A finger aims at the text that reacts: an enabled one first (a panel's greyed title may
        // repeat the name of the tool that opened it).
        for (View v : views())
            if (v instanceof TextView && v.isEnabled() && what.equalsIgnoreCase(text(v).trim()))
                return v;
        for (View v : views())
            if (v instanceof TextView && what.equalsIgnoreCase(text(v).trim()))
                return v;
        return null;
    }

    /**
     * One tap: "@back" presses Back, "@pull" pulls the list down to refresh it, "@allow"/"@deny"
     * answers the permission dialog, "name=text" types into the field with that id or hint ("=text"
     * into the first field), any other word clicks the view with that id or visible text (a list row
     * clicks its item), else the action bar's menu item with that title.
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
        if (step.equals("@pull")) {
            // Pulling the list down ends, after the spinner's animation, with the layout calling its
            // refresh listener. Robolectric does not run that animation to its end, so call it here.
            for (View v : views())
                if (v instanceof SwipeRefreshLayout) {
                    try {
                        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
                        listener.setAccessible(true);
                        ((SwipeRefreshLayout.OnRefreshListener) listener.get(v)).onRefresh();
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                    return settle();
                }
            throw new IllegalArgumentException("nothing to pull in " + texts());
        }
        if (step.equals("@allow") || step.equals("@deny")) {
            // The system's permission dialog: answers the last request of the screen on top, as
            // Android does, through the activity's result of that request (which ends the request).
            ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
            int[] results = new int[request.requestedPermissions.length];
            if (step.equals("@allow"))
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            else
                java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
            ReflectionHelpers.callInstanceMethod(Activity.class, top(), "dispatchRequestPermissionsResult",
                    ReflectionHelpers.ClassParameter.from(int.class, request.requestCode), ReflectionHelpers.ClassParameter.from(Intent.class, answer));
            return settle();
        }
        int eq = step.indexOf('=');
        if (eq >= 0) {
            String name = step.substring(0, eq);
            for (View v : views())
                if (v instanceof EditText && (name.isEmpty() || name.equals(idName(v)) || (((EditText) v).getHint() != null
                        && name.equalsIgnoreCase(((EditText) v).getHint().toString())))) {
                    ((EditText) v).setText(step.substring(eq + 1));
                    return settle();
                }
            throw new IllegalArgumentException("no field " + name + " in " + texts());
        }
        View v = find(step);
        if (v == null)
            for (MenuItem item : menuItems())
                if (step.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                    // As a finger on the overflow menu's row: the menu hands the item to the activity.
                    for (View bar : views())
                        if (bar instanceof ActionMenuView)
                            ((MenuBuilder) ((ActionMenuView) bar).getMenu()).performItemAction(item, 0);
                    return settle();
                }
        if (v == null)
            throw new IllegalArgumentException("nothing to tap named " + step + " in " + texts());
        View row = v;
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView))
            row = (View) row.getParent();
        // A button inside a list row takes the tap itself; otherwise the row is the list's item.
        View clickable = v;
        while (!clickable.isClickable() && clickable != row && clickable.getParent() instanceof View)
            clickable = (View) clickable.getParent();
        if (row.getParent() instanceof AdapterView && !clickable.isClickable()) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int pos = list.getPositionForView(row);
            list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        } else {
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
