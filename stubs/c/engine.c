/*
 * Stand-in for the native CAD engine (the C++ and Qt for Android libraries that the Java front end
 * loads). Built as libc++_shared.so, the first name CFxJNIEntryPoint.LoadQtLibraries loads, so it
 * is in the process before any native call; the later names fail and are only logged.
 *
 * It draws and reads no drawing. It keeps what the front end hands in and gives it back:
 * posted commands run on ProcessPostedEvents, system variables (_SETVARIABLE, setDBMOD,
 * ApplyDraftingParameters) feed getOSMODE/getOrthomode and DIESEL's getvar (as does the GPS
 * position OnGetGPS hands back, kept as LATITUDE and LONGITUDE), _-LAYER and
 * _SHEET_CONTROL change the layer and layout lists, _FLYOUT shows those lists in a flyout (a tapped
 * row becomes CLAYER or CTAB), drags and pinches on the drawing move VIEWCTR and VIEWSIZE, and the
 * BMP preview stored in a DWG file is decoded for the file list. Like the engine it calls back into
 * Java from inside a command: CFxReactor.OnCommandStarted/OnCommandEnded around each one,
 * CFxJNIEntryPoint.getTemplatePath for _SMARTNEW, OnDocumentCreated after _OPEN and the other
 * opening commands, OnDocumentDestroyed after _CLOSE, CFxJNIEntryPoint.ShareFile with the open
 * drawing for _PACKANDSHARE, and CFxJavaDialog.Stop when a dialog is accepted or rejected. Classes are looked up on each call, never cached, because every
 * Robolectric sandbox has its own class loader.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_pelvaria_##name
#define STR(s) (*e)->NewStringUTF(e, s)
#define FAILED ((*e)->ExceptionCheck(e))

static pthread_mutex_t s_Lock = PTHREAD_MUTEX_INITIALIZER;
#define LOCKED(stmt) do { pthread_mutex_lock(&s_Lock); stmt; pthread_mutex_unlock(&s_Lock); } while (0)

/* ---- strings handed in from Java ---- */

static char *dup_jstring(JNIEnv *e, jstring s)
{
    const char *c;
    char *r;
    if (!s)
        return strdup("");
    c = (*e)->GetStringUTFChars(e, s, NULL);
    r = strdup(c ? c : "");
    if (c)
        (*e)->ReleaseStringUTFChars(e, s, c);
    return r;
}

static void copy(char *dst, size_t size, const char *src)
{
    snprintf(dst, size, "%s", src ? src : "");
}

/* Drops surrounding double quotes, as the command line does with a quoted answer. */
static char *unquote(char *s)
{
    size_t n = strlen(s);
    if (n >= 2 && s[0] == '"' && s[n - 1] == '"') {
        s[n - 1] = 0;
        return s + 1;
    }
    return s;
}

/* ---- system variables ---- */

typedef struct { char name[32]; char value[256]; } var_t;
static var_t s_Vars[128];
static int s_VarCount;
static const char *s_VarDefaults[][2] = { { "CLAYER", "0" }, { "CTAB", "Model" }, { "VIEWCTR", "0,0" }, { "VIEWSIZE", "100" } };

static var_t *find_var(const char *name)
{
    int i;
    for (i = 0; i < s_VarCount; i++)
        if (strcasecmp(s_Vars[i].name, name) == 0)
            return &s_Vars[i];
    return NULL;
}

static void get_var(const char *name, char *out, size_t size)
{
    size_t i;
    var_t *v;
    out[0] = 0;
    pthread_mutex_lock(&s_Lock);
    if ((v = find_var(name)) != NULL)
        copy(out, size, v->value);
    else
        for (i = 0; i < sizeof s_VarDefaults / sizeof s_VarDefaults[0]; i++)
            if (strcasecmp(s_VarDefaults[i][0], name) == 0)
                copy(out, size, s_VarDefaults[i][1]);
    pthread_mutex_unlock(&s_Lock);
}

static void set_var(const char *name, const char *value)
{
    var_t *v;
    pthread_mutex_lock(&s_Lock);
    v = find_var(name);
    if (!v && s_VarCount < (int)(sizeof s_Vars / sizeof s_Vars[0])) {
        v = &s_Vars[s_VarCount++];
        copy(v->name, sizeof v->name, name);
    }
    if (v)
        copy(v->value, sizeof v->value, value);
    pthread_mutex_unlock(&s_Lock);
}

static void set_var_int(const char *name, int value)
{
    char text[16];
    snprintf(text, sizeof text, "%d", value);
    set_var(name, text);
}

static int var_int(const char *name)
{
    char text[256];
    get_var(name, text, sizeof text);
    return atoi(text);
}

/* ---- layers and layouts ---- */

typedef struct { char name[64]; jboolean on, frozen; } layer_t;
static layer_t s_Layers[256] = { { "0", JNI_TRUE, JNI_FALSE } };
static int s_LayerCount = 1;
static const char *s_Layouts[] = { "Model", "Layout1" };  /* those of a new drawing */
#define LAYOUT_COUNT ((int)(sizeof s_Layouts / sizeof s_Layouts[0]))

static int find_layer(const char *name)
{
    int i;
    for (i = 0; i < s_LayerCount; i++)
        if (strcasecmp(s_Layers[i].name, name) == 0)
            return i;
    return -1;
}

static int find_layout(const char *name)
{
    int i;
    for (i = 0; i < LAYOUT_COUNT; i++)
        if (name && strcasecmp(s_Layouts[i], name) == 0)
            return i;
    return -1;
}

/* "_-LAYER" answers: an option, then a layer name. */
static void layer_command(const char *option, const char *name)
{
    int i;
    pthread_mutex_lock(&s_Lock);
    i = find_layer(name);
    if (i < 0 && (!strcasecmp(option, "_MAKE") || !strcasecmp(option, "_NEW"))
        && s_LayerCount < (int)(sizeof s_Layers / sizeof s_Layers[0])) {
        i = s_LayerCount++;
        copy(s_Layers[i].name, sizeof s_Layers[i].name, name);
        s_Layers[i].on = JNI_TRUE;
        s_Layers[i].frozen = JNI_FALSE;
    }
    if (i >= 0) {
        if (!strcasecmp(option, "_ON") || !strcasecmp(option, "_OFF"))
            s_Layers[i].on = !strcasecmp(option, "_ON");
        else if (!strcasecmp(option, "_FREEZE") || !strcasecmp(option, "_THAW"))
            s_Layers[i].frozen = !strcasecmp(option, "_FREEZE");
    }
    pthread_mutex_unlock(&s_Lock);
    if (i >= 0 && (!strcasecmp(option, "_SET") || !strcasecmp(option, "_MAKE")))
        set_var("CLAYER", s_Layers[i].name);
}

static jboolean layer_flag(int i, int frozen)
{
    jboolean r = JNI_FALSE;
    LOCKED(if (i >= 0 && i < s_LayerCount) r = frozen ? s_Layers[i].frozen : s_Layers[i].on);
    return r;
}

static jstring layer_name(JNIEnv *e, int i)
{
    char name[64] = "";
    LOCKED(if (i >= 0 && i < s_LayerCount) copy(name, sizeof name, s_Layers[i].name));
    return STR(name);
}

static jboolean layer_flag_by_name(JNIEnv *e, jstring name, int frozen)
{
    char *n = dup_jstring(e, name);
    int i;
    LOCKED(i = find_layer(n));
    free(n);
    return layer_flag(i, frozen);
}

/* ---- calls into Java ---- */

/* Calls a static method of cls (obj NULL) or an instance method of obj; returns an object result. */
static jobject call(JNIEnv *e, jobject obj, const char *cls, const char *name, const char *sig, ...)
{
    char type = strchr(sig, ')')[1];
    jclass c = obj ? (*e)->GetObjectClass(e, obj) : (*e)->FindClass(e, cls);
    jmethodID m;
    jobject r = NULL;
    va_list ap;
    if (!c)
        return NULL;
    m = obj ? (*e)->GetMethodID(e, c, name, sig) : (*e)->GetStaticMethodID(e, c, name, sig);
    if (m) {
        va_start(ap, sig);
        if (type == 'V' && obj)
            (*e)->CallVoidMethodV(e, obj, m, ap);
        else if (type == 'V')
            (*e)->CallStaticVoidMethodV(e, c, m, ap);
        else if (type == 'Z' && obj)
            (*e)->CallBooleanMethodV(e, obj, m, ap);
        else if (type == 'Z')
            (*e)->CallStaticBooleanMethodV(e, c, m, ap);
        else
            r = obj ? (*e)->CallObjectMethodV(e, obj, m, ap) : (*e)->CallStaticObjectMethodV(e, c, m, ap);
        va_end(ap);
    }
    (*e)->DeleteLocalRef(e, c);
    return r;
}

#define REACTOR "com/pelvaria/ares/CFxReactor"

/* True when a document screen has registered itself with CFxApplication.SetActiveDocument. */
static int document_screen(JNIEnv *e)
{
    jobject app = call(e, NULL, "com/pelvaria/ares/CFxApplication", "GetApplication", "()Lcom/pelvaria/ares/CFxApplication;");
    jobject doc = app && !FAILED ? call(e, app, NULL, "GetActiveDocument", "()Lcom/pelvaria/ares/CFxDocumentActivity;") : NULL;
    return doc != NULL && !FAILED;
}

/* ---- the view: one-finger drags pan it, pinches zoom it (VIEWCTR, VIEWSIZE) ---- */

static int s_ViewHeight;              /* pixels, from OnSize */

static void view_gesture(jint state, jfloat x, jfloat y, jfloat scale, jboolean oneTouch)
{
    char text[256];
    double cx = 0, cy = 0, size, pixel;
    if (state != 2)                   /* only updates move the view, not start or end */
        return;
    get_var("VIEWCTR", text, sizeof text);
    sscanf(text, "%lf,%lf", &cx, &cy);
    get_var("VIEWSIZE", text, sizeof text);
    size = atof(text);
    pixel = size / (s_ViewHeight > 0 ? s_ViewHeight : 1);
    if (oneTouch) {                   /* x, y: how far the finger moved; the drawing follows it */
        cx -= x * pixel;
        cy += y * pixel;
    } else if (scale > 0) {           /* spreading the fingers (scale > 1) shows less of the drawing */
        size /= scale;
    }
    snprintf(text, sizeof text, "%.8g,%.8g", cx, cy);
    set_var("VIEWCTR", text);
    snprintf(text, sizeof text, "%.8g", size);
    set_var("VIEWSIZE", text);
}

/* ---- flyouts: the layer and sheet lists the ribbon's tools show and hide ---- */

#define LAYER_LIST 1                  /* the list models' addresses handed to CFxListView */
#define SHEET_LIST 2
static jobject s_Flyouts[3];

static jobject new_object(JNIEnv *e, const char *cls)
{
    jclass c = (*e)->FindClass(e, cls);
    jmethodID m = c ? (*e)->GetMethodID(e, c, "<init>", "()V") : NULL;
    jobject o = m ? (*e)->NewObject(e, c, m) : NULL;
    if (c)
        (*e)->DeleteLocalRef(e, c);
    return FAILED ? NULL : o;
}

/* A document's flyouts go with it: opening or closing one forgets those of the one before. */
static void forget_flyouts(JNIEnv *e)
{
    int i;
    for (i = 0; i < 3; i++)
        if (s_Flyouts[i]) {
            (*e)->DeleteGlobalRef(e, s_Flyouts[i]);
            s_Flyouts[i] = NULL;
        }
}

/* "_FLYOUT" answers: the list (_LAYERLIST, _SHEETS), then _SHOW or _HIDE. */
static void flyout_command(JNIEnv *e, const char *name, const char *action)
{
    int list = !strcasecmp(name, "_LAYERLIST") ? LAYER_LIST : !strcasecmp(name, "_SHEETS") ? SHEET_LIST : 0;
    jobject flyout, view;
    if (list && !strcasecmp(action, "_SHOW") && !s_Flyouts[list]) {
        if (!(flyout = new_object(e, "com/pelvaria/ui/CFxFlyout")) || !(view = new_object(e, "com/pelvaria/ui/CFxListView")))
            return;
        call(e, view, NULL, "SetThis", "(J)V", (jlong)list);
        call(e, view, NULL, "UpdateModel", "()V");
        call(e, flyout, NULL, "SetContainer", "(Landroid/view/View;)V", view);
        call(e, flyout, NULL, "SetTitle", "(Ljava/lang/String;)V", STR(list == LAYER_LIST ? "Layers" : "Sheets"));
        call(e, flyout, NULL, "Show", "()V");
        if (!FAILED)
            s_Flyouts[list] = (*e)->NewGlobalRef(e, flyout);
    } else if (list && !strcasecmp(action, "_HIDE") && s_Flyouts[list]) {
        call(e, s_Flyouts[list], NULL, "Hide", "()V");
        (*e)->DeleteGlobalRef(e, s_Flyouts[list]);
        s_Flyouts[list] = NULL;
    }
}

/* ---- commands ---- */

static char s_Drawing[1024];          /* the drawing the last opening command named */
static int s_DocumentOpen;
static int s_PackAndShare;            /* _PACKANDSHARE waits for its drawing to open */
static char s_ActiveCommand[64];      /* set while a command runs */

static int is_any(const char *name, const char *const *list)
{
    for (; *list; list++)
        if (strcasecmp(name, *list) == 0)
            return 1;
    return 0;
}

/* The engine packs the open drawing and hands the package on; the stand-in hands the drawing. */
static void pack_and_share(JNIEnv *e)
{
    char drawing[sizeof s_Drawing];
    s_PackAndShare = 0;
    LOCKED(copy(drawing, sizeof drawing, s_Drawing));
    call(e, NULL, "com/pelvaria/ares/CFxJNIEntryPoint", "ShareFile", "(Ljava/lang/String;)V", STR(drawing));
}

/*
 * Runs one command script: the first line is the command (after any "^C" cancels and a "'" for a
 * transparent command), the other lines answer its prompts.
 */
static jboolean run_script(JNIEnv *e, const char *script)
{
    static const char *const opening[] = { "OPEN", "SMARTNEW", "OPENCLOUD", "NEWCLOUD", "OPENWEB", "OPENPDF", NULL };
    char *text = strdup(script), *line[16] = { text }, *p, *cmd, *arg = NULL;
    int n = 0, transparent = 0;
    jstring jcmd;

    for (p = text; n < 16 && p && *p;) {
        line[n++] = p;
        if ((p = strchr(p, '\n')) != NULL)
            *p++ = 0;
    }
    cmd = line[0];
    while (n > 0 && cmd[0] == '^' && (cmd[1] == 'C' || cmd[1] == 'c'))
        cmd += 2;
    if (n > 0 && (transparent = *cmd == '\''))
        cmd++;
    if (n > 0 && (arg = strchr(cmd, ' ')) != NULL)
        *arg++ = 0;
    if (n == 0 || !*cmd) {
        free(text);
        return JNI_FALSE;
    }
    (*e)->PushLocalFrame(e, 16);
    copy(s_ActiveCommand, sizeof s_ActiveCommand, cmd);
    jcmd = STR(cmd);
    call(e, NULL, REACTOR, "OnCommandStarted", "(Ljava/lang/String;Ljava/lang/String;Z)Z", jcmd,
         STR(cmd + strspn(cmd, "_-")), (jboolean)transparent);
    if (*cmd == '_')
        cmd++;

    if (FAILED) {
        /* OnCommandStarted threw: the command does not run and the caller gets the exception */
    } else if (is_any(cmd, opening)) {
        forget_flyouts(e);
        if (!strcasecmp(cmd, "OPEN") && arg)
            LOCKED(copy(s_Drawing, sizeof s_Drawing, unquote(arg)));
        /* A new drawing starts from the template the front end chose; the stand-in reads no
           drawing, so it only asks for the template's path as the engine does. */
        if (!strcasecmp(cmd, "SMARTNEW"))
            call(e, NULL, "com/pelvaria/ares/CFxJNIEntryPoint", "getTemplatePath", "([I)Ljava/lang/String;",
                 (*e)->NewIntArray(e, 1));
        if (document_screen(e)) {
            s_DocumentOpen = 1;
            call(e, NULL, REACTOR, "OnDocumentCreated", "()V");
            if (s_PackAndShare && !FAILED)
                pack_and_share(e);
        }
    } else if (!strcasecmp(cmd, "REPLACEOPENCLOUD") && n > 2) {
        LOCKED(copy(s_Drawing, sizeof s_Drawing, line[n - 1]));
    } else if (!strcasecmp(cmd, "CLOSE") && s_DocumentOpen) {
        s_DocumentOpen = 0;
        forget_flyouts(e);
        LOCKED(s_Drawing[0] = 0);
        call(e, NULL, REACTOR, "OnDocumentDestroyed", "()V");
    } else if (!strcasecmp(cmd, "PACKANDSHARE")) {
        /* Posted with the open request of its drawing, it waits until that drawing is open. */
        if (s_DocumentOpen)
            pack_and_share(e);
        else
            s_PackAndShare = 1;
    } else if (!strcasecmp(cmd, "FLYOUT") && n > 2) {
        flyout_command(e, line[1], line[2]);
    } else if ((!strcasecmp(cmd, "SETVARIABLE") || !strcasecmp(cmd, "SETVAR")) && n > 2) {
        set_var(unquote(line[1]), unquote(line[2]));
    } else if (!strcasecmp(cmd, "-LAYER") && n > 2) {
        layer_command(line[1], unquote(line[2]));
    } else if (!strcasecmp(cmd, "SHEET_CONTROL") && n > 2 && !strcasecmp(line[1], "_ACTIVATE")
               && find_layout(unquote(line[2])) >= 0) {
        set_var("CTAB", unquote(line[2]));
    }
    if (!FAILED)
        call(e, NULL, REACTOR, "OnCommandEnded", "(Ljava/lang/String;)V", jcmd);
    s_ActiveCommand[0] = 0;
    free(text);
    (*e)->PopLocalFrame(e, NULL);
    return FAILED ? JNI_FALSE : JNI_TRUE;
}

static jboolean on_command(JNIEnv *e, jstring command)
{
    char *script = dup_jstring(e, command);
    jboolean r = run_script(e, script);
    free(script);
    return r;
}

/* Commands posted from other threads wait here until the loop thread asks for them. */
typedef struct posted { struct posted *next; char *script; } posted_t;
static posted_t *s_Posted, **s_PostedTail = &s_Posted;

static jboolean process_posted(JNIEnv *e)
{
    jboolean ran = JNI_FALSE;
    posted_t *first;
    while (!FAILED) {
        LOCKED(if ((first = s_Posted) != NULL && (s_Posted = first->next) == NULL) s_PostedTail = &s_Posted);
        if (!first)
            break;
        run_script(e, first->script);
        free(first->script);
        free(first);
        ran = JNI_TRUE;
    }
    return ran;
}

/* ---- DIESEL ---- */

typedef struct { char *s; size_t n, cap; } buf_t;

static void put(buf_t *b, const char *s, size_t n)
{
    if (b->n + n + 1 > b->cap) {
        b->cap = (b->n + n + 1) * 2;
        b->s = realloc(b->s, b->cap);
    }
    memcpy(b->s + b->n, s, n);
    b->n += n;
    b->s[b->n] = 0;
}

static void put_str(buf_t *b, const char *s) { put(b, s, strlen(s)); }

static void put_num(buf_t *b, double v)
{
    char text[64];
    snprintf(text, sizeof text, "%.8g", v);
    put_str(b, text);
}

static const char *diesel(const char *p, buf_t *out, int nested);

/* Evaluates one $(function,arg,...) whose name starts at p; returns the text after it. */
static const char *diesel_call(const char *p, buf_t *out)
{
    buf_t arg[10] = { { 0 } };
    const char *f;
    int n = 0, i, ok = 0;
    double a, b;
    for (;;) {
        put(&arg[n < 10 ? n : 9], "", 0);
        p = diesel(p, &arg[n < 10 ? n : 9], 1);
        n += n < 10;
        if (*p == ',') { p++; continue; }
        ok = *p == ')';
        p += ok;
        break;
    }
    f = arg[0].s;
    a = n > 1 ? atof(arg[1].s) : 0;
    b = n > 2 ? atof(arg[2].s) : 0;
    if (!ok) {
        put_str(out, "$?");
    } else if (!strcasecmp(f, "getvar") && n > 1) {
        char value[256];
        get_var(arg[1].s, value, sizeof value);
        put_str(out, value);
    } else if (!strcasecmp(f, "if") && n > 2) {
        put_str(out, a != 0 ? arg[2].s : n > 3 ? arg[3].s : "");
    } else if (!strcasecmp(f, "eq") && n > 2) {
        put_str(out, strcmp(arg[1].s, arg[2].s) ? "0" : "1");
    } else if (strchr("+-*/", f[0]) && !f[1] && n > 1) {
        for (i = 2; i < n; i++) {
            b = atof(arg[i].s);
            a = f[0] == '+' ? a + b : f[0] == '-' ? a - b : f[0] == '*' ? a * b : b != 0 ? a / b : 0;
        }
        put_num(out, a);
    } else if (n > 2 && (!strcmp(f, "=") || !strcmp(f, "!=") || !strcmp(f, "<") || !strcmp(f, ">")
                         || !strcmp(f, "<=") || !strcmp(f, ">="))) {
        ok = !strcmp(f, "=") ? a == b : !strcmp(f, "!=") ? a != b : !strcmp(f, "<") ? a < b
           : !strcmp(f, ">") ? a > b : !strcmp(f, "<=") ? a <= b : a >= b;
        put_str(out, ok ? "1" : "0");
    } else if ((!strcasecmp(f, "and") || !strcasecmp(f, "or") || !strcasecmp(f, "xor")) && n > 1) {
        long r = atol(arg[1].s);
        for (i = 2; i < n; i++)
            r = f[0] == 'a' || f[0] == 'A' ? r & atol(arg[i].s) : f[0] == 'o' || f[0] == 'O' ? r | atol(arg[i].s) : r ^ atol(arg[i].s);
        put_num(out, (double)r);
    } else if (!strcasecmp(f, "fix") && n > 1) {
        put_num(out, (double)(long)a);
    } else if (!strcasecmp(f, "strlen") && n > 1) {
        put_num(out, (double)strlen(arg[1].s));
    } else if (!strcasecmp(f, "upper") && n > 1) {
        for (i = 0; arg[1].s[i]; i++)
            arg[1].s[i] = arg[1].s[i] >= 'a' && arg[1].s[i] <= 'z' ? arg[1].s[i] - 32 : arg[1].s[i];
        put_str(out, arg[1].s);
    } else if (!strcasecmp(f, "substr") && n > 2) {
        size_t len = strlen(arg[1].s), from = b >= 1 ? (size_t)b - 1 : 0, count = n > 3 ? (size_t)atol(arg[3].s) : len;
        if (from < len)
            put(out, arg[1].s + from, count < len - from ? count : len - from);
    } else if (!strcasecmp(f, "nth") && n > 1) {
        i = (int)atol(arg[1].s);
        if (i >= 0 && i + 2 < n)
            put_str(out, arg[i + 2].s);
    } else {
        put_str(out, " $(");
        put_str(out, f);
        put_str(out, ",\?\?)");
    }
    for (i = 0; i < 10; i++)
        free(arg[i].s);
    return p;
}

/*
 * Copies text to out, replacing each $(...) by its value. Inside an argument (nested) it stops at
 * the ',' or ')' that ends the argument; double quotes there keep commas and parentheses as text.
 */
static const char *diesel(const char *p, buf_t *out, int nested)
{
    int quoted = 0;
    while (*p) {
        if (nested && *p == '"') {
            quoted = !quoted;
            p++;
        } else if (!quoted && p[0] == '$' && p[1] == '(') {
            p = diesel_call(p + 2, out);
        } else if (nested && !quoted && (*p == ',' || *p == ')')) {
            break;
        } else {
            put(out, p++, 1);
        }
    }
    return p;
}

static jstring parse_diesel(JNIEnv *e, jstring expression)
{
    char *in = dup_jstring(e, expression);
    buf_t out = { 0 };
    jstring r;
    put(&out, "", 0);
    diesel(in, &out, 0);
    r = STR(out.s);
    free(out.s);
    free(in);
    return r;
}

/* ---- drawing previews ---- */

static uint32_t le32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24; }

/*
 * A DWG file (R13 and later) names at byte 0x0D where its preview block is. The block lists its
 * images; a BMP one is a device-independent bitmap, which is turned into ARGB pixels here.
 * Returns NULL when there is no such image (PNG previews are not decoded).
 */
static jintArray dwg_preview(JNIEnv *e, const char *path, jintArray outSize)
{
    FILE *f = fopen(path, "rb");
    unsigned char head[0x15], entry[9], *dib = NULL;
    uint32_t start = 0, size = 0, w, h, bpp, colors, stride, x, y, offset;
    int count, i, topDown;
    int32_t height;
    jint *px, dims[2];
    jintArray r = NULL;

    if (!f)
        return NULL;
    if (fread(head, 1, sizeof head, f) == sizeof head && !memcmp(head, "AC10", 4)
        && fseek(f, (long)le32(head + 0x0D) + 20, SEEK_SET) == 0 && (count = fgetc(f)) > 0) {
        for (i = 0; i < count && fread(entry, 1, 9, f) == 9; i++)
            if (entry[0] == 2) {
                start = le32(entry + 1);
                size = le32(entry + 5);
            }
        if (size >= 40 && size < (64u << 20) && (dib = malloc(size)) != NULL
            && (fseek(f, (long)start, SEEK_SET) != 0 || fread(dib, 1, size, f) != size)) {
            free(dib);
            dib = NULL;
        }
    }
    fclose(f);
    if (!dib)
        return NULL;
    w = le32(dib + 4);
    height = (int32_t)le32(dib + 8);
    topDown = height < 0;
    h = topDown ? (uint32_t)-height : (uint32_t)height;
    bpp = dib[14] | dib[15] << 8;
    colors = le32(dib + 32) ? le32(dib + 32) : bpp <= 8 ? 1u << bpp : 0;
    offset = le32(dib) + colors * 4;
    stride = ((w * bpp + 31) / 32) * 4;
    if (w > 0 && h > 0 && w <= 4096 && h <= 4096 && le32(dib + 16) == 0
        && (bpp == 1 || bpp == 4 || bpp == 8 || bpp == 24 || bpp == 32)
        && (uint64_t)offset + (uint64_t)stride * h <= size && (px = malloc(sizeof(jint) * w * h)) != NULL) {
        for (y = 0; y < h; y++) {
            const unsigned char *row = dib + offset + (size_t)stride * (topDown ? y : h - 1 - y);
            for (x = 0; x < w; x++) {
                const unsigned char *c;
                uint32_t index;
                if (bpp >= 24) {
                    c = row + x * (bpp / 8);
                } else {
                    index = (row[x * bpp / 8] >> (8 - bpp - (x * bpp % 8))) & ((1u << bpp) - 1);
                    c = dib + le32(dib) + 4 * (index < colors ? index : 0);
                }
                px[y * w + x] = (jint)(0xFF000000u | (uint32_t)c[2] << 16 | (uint32_t)c[1] << 8 | c[0]);
            }
        }
        if ((r = (*e)->NewIntArray(e, (jsize)(w * h))) != NULL) {
            (*e)->SetIntArrayRegion(e, r, 0, (jsize)(w * h), px);
            dims[0] = (jint)w;
            dims[1] = (jint)h;
            if (outSize && (*e)->GetArrayLength(e, outSize) >= 2)
                (*e)->SetIntArrayRegion(e, outSize, 0, 2, dims);
        }
        free(px);
    }
    free(dib);
    return r;
}

static jintArray preview(JNIEnv *e, jstring path, jintArray outSize)
{
    char *p = dup_jstring(e, path);
    jintArray r = dwg_preview(e, p, outSize);
    free(p);
    return r;
}

/* ---- state kept for the front end ---- */

static char s_Paths[6][1024];         /* the six paths OnApplicationStarted hands in */
static char s_InitialDirs[8][1024];
static jboolean s_TouchMode, s_ManualTransferDistance;
static char *s_SymbioticKey, *s_SymbioticData;
static char s_PreferencesRoot;        /* its address is the preferences object's address */

static void store(JNIEnv *e, char **slot, jstring value)
{
    char *v = value ? dup_jstring(e, value) : NULL;
    LOCKED(free(*slot); *slot = v);
}

static jstring stored(JNIEnv *e, char **slot)
{
    char value[1024];
    LOCKED(copy(value, sizeof value, *slot));
    return STR(value);
}

/* The CAD colour index (ACI) palette: 1-9 named colours, 10-249 24 hues x 5 shades x full/pale, 250-255 greys. */
static jint aci_color(int index)
{
    static const uint32_t named[] = { 0xFF0000, 0xFFFF00, 0x00FF00, 0x00FFFF, 0x0000FF, 0xFF00FF, 0xFFFFFF, 0x808080, 0xC0C0C0 };
    static const int greys[] = { 51, 91, 132, 173, 214, 255 }, shades[] = { 255, 165, 127, 76, 38 };
    double hue, v, rgb[3];
    int i;
    if (index >= 1 && index <= 9)
        return (jint)(0xFF000000u | named[index - 1]);
    if (index >= 250 && index <= 255)
        return (jint)(0xFF000000u | (uint32_t)greys[index - 250] * 0x010101u);
    if (index < 10 || index > 249)
        return (jint)0xFFFFFFFFu;
    hue = (index - 10) / 10 * 15.0;
    v = shades[(index % 10) / 2];
    for (i = 0; i < 3; i++) {
        double h = hue - i * 120.0;           /* red, green, blue peak at 0, 120, 240 degrees */
        h = h < -180 ? h + 360 : h > 180 ? h - 360 : h;
        h = h < 0 ? -h : h;
        rgb[i] = h <= 60 ? v : h >= 120 ? 0 : v * (120 - h) / 60;
        if (index % 2)
            rgb[i] = (rgb[i] + v) / 2;
    }
    return (jint)(0xFF000000u | (uint32_t)rgb[0] << 16 | (uint32_t)rgb[1] << 8 | (uint32_t)rgb[2]);
}

/* ---- com.pelvaria.ares.CFxJNIEntryPoint ---- */

JNI(jboolean, ares_CFxJNIEntryPoint_OnApplicationStarted)(JNIEnv *e, jclass c, jstring a, jstring b, jstring d, jstring f, jstring g, jstring h)
{
    jstring in[6] = { a, b, d, f, g, h };
    int i;
    for (i = 0; i < 6; i++) {
        char *v = dup_jstring(e, in[i]);
        LOCKED(copy(s_Paths[i], sizeof s_Paths[i], v));
        free(v);
    }
    /* A started engine has no drawing and no initial folders yet (the library outlives a
       Robolectric test, the engine does not outlive its process). */
    LOCKED(s_Drawing[0] = 0; s_DocumentOpen = s_PackAndShare = 0; memset(s_InitialDirs, 0, sizeof s_InitialDirs));
    return JNI_TRUE;
}
JNI(jlong, ares_CFxJNIEntryPoint_GetPreferences)(JNIEnv *e, jclass c) { return (jlong)(intptr_t)&s_PreferencesRoot; }
JNI(jboolean, ares_CFxJNIEntryPoint_OnCommand)(JNIEnv *e, jclass c, jstring a) { return on_command(e, a); }
/* The position GetGPS hands back: kept as LATITUDE and LONGITUDE; a failure (null) changes nothing. */
JNI(void, ares_CFxJNIEntryPoint_OnGetGPS)(JNIEnv *e, jclass c, jlong callback, jstring coordinates)
{
    char *json = coordinates ? dup_jstring(e, coordinates) : NULL, text[32];
    double latitude, longitude;
    if (json && sscanf(json, "{\"lat\":%lf,\"lon\":%lf}", &latitude, &longitude) == 2) {
        snprintf(text, sizeof text, "%.6f", latitude);
        set_var("LATITUDE", text);
        snprintf(text, sizeof text, "%.6f", longitude);
        set_var("LONGITUDE", text);
    }
    free(json);
}

JNI(void, ares_CFxJNIEntryPoint_PostCommand)(JNIEnv *e, jclass c, jstring a)
{
    posted_t *p = calloc(1, sizeof *p);
    p->script = dup_jstring(e, a);
    LOCKED(*s_PostedTail = p; s_PostedTail = &p->next);
}
JNI(jboolean, ares_CFxJNIEntryPoint_ProcessPostedEvents)(JNIEnv *e, jclass c) { return process_posted(e); }
JNI(jboolean, ares_CFxJNIEntryPoint_IsInsideCommand)(JNIEnv *e, jclass c) { return s_ActiveCommand[0] != 0; }
JNI(jstring, ares_CFxJNIEntryPoint_GetActiveCommandName)(JNIEnv *e, jclass c) { return STR(s_ActiveCommand); }
JNI(jstring, ares_CFxJNIEntryPoint_ParseDIESEL)(JNIEnv *e, jclass c, jstring a) { return parse_diesel(e, a); }
JNI(jintArray, ares_CFxJNIEntryPoint_GetPreviewBitmap)(JNIEnv *e, jclass c, jstring a, jintArray b) { return preview(e, a, b); }
JNI(jint, ares_CFxJNIEntryPoint_getOrthomode)(JNIEnv *e, jclass c) { return var_int("ORTHOMODE"); }
JNI(void, ares_CFxJNIEntryPoint_setDBMOD)(JNIEnv *e, jclass c, jint a) { set_var_int("DBMOD", a); }
JNI(void, ares_CFxJNIEntryPoint_ApplyDraftingParameters)(JNIEnv *e, jclass c, jboolean overwrite, jint aperture, jint pickbox, jint grip, jint dynsnap, jint loupe)
{
    const char *names[] = { "APERTURE", "PICKBOX", "GRIPSIZE" };
    jint values[] = { aperture, pickbox, grip };
    int i;
    var_t *v;
    for (i = 0; i < 3; i++) {
        LOCKED(v = find_var(names[i]));
        if (overwrite || !v)
            set_var_int(names[i], values[i]);
    }
}
JNI(jboolean, ares_CFxJNIEntryPoint_GetTouchMode)(JNIEnv *e, jclass c) { return s_TouchMode; }
JNI(void, ares_CFxJNIEntryPoint_SetTouchMode)(JNIEnv *e, jclass c, jboolean a) { s_TouchMode = a; }
JNI(void, ares_CFxJNIEntryPoint_SetInitialDirPath)(JNIEnv *e, jclass c, jint type, jstring path)
{
    char *v = dup_jstring(e, path);
    if (type >= 0 && type < 8)
        LOCKED(copy(s_InitialDirs[type], sizeof s_InitialDirs[type], v));
    free(v);
}
/* What SetInitialDirPath stored, else the open drawing, else a file in the default folder. */
JNI(jstring, ares_CFxJNIEntryPoint_GetInitialDirPath)(JNIEnv *e, jclass c, jint type)
{
    char path[1100] = "";
    LOCKED(if (type >= 0 && type < 8 && s_InitialDirs[type][0]) copy(path, sizeof path, s_InitialDirs[type]);
           else if (s_Drawing[0]) copy(path, sizeof path, s_Drawing);
           else snprintf(path, sizeof path, "%s/", s_Paths[3]));
    return STR(path);
}
JNI(jboolean, ares_CFxJNIEntryPoint_isMainSelectionSetEmpty)(JNIEnv *e, jclass c) { return JNI_TRUE; }
JNI(jstring, ares_CFxJNIEntryPoint_GetPickedPoints)(JNIEnv *e, jclass c) { return STR(""); }

/* ---- com.pelvaria.ares.CFxAresJni (the older bridge: same work) ---- */

JNI(jboolean, ares_CFxAresJni_onCommand)(JNIEnv *e, jclass c, jstring a) { return on_command(e, a); }
JNI(jboolean, ares_CFxAresJni_processPostedEvents)(JNIEnv *e, jclass c) { return process_posted(e); }
JNI(jboolean, ares_CFxAresJni_IsInsideCommand)(JNIEnv *e, jclass c) { return s_ActiveCommand[0] != 0; }
JNI(jstring, ares_CFxAresJni_ParseDIESEL)(JNIEnv *e, jclass c, jstring a) { return parse_diesel(e, a); }
JNI(jintArray, ares_CFxAresJni_getPreviewBitmap)(JNIEnv *e, jclass c, jstring a, jintArray b) { return preview(e, a, b); }
JNI(jlong, ares_CFxAresJni_getPreferences)(JNIEnv *e, jclass c) { return (jlong)(intptr_t)&s_PreferencesRoot; }
JNI(jint, ares_CFxAresJni_getOSMODE)(JNIEnv *e, jclass c) { return var_int("OSMODE"); }
JNI(jint, ares_CFxAresJni_getOrthomode)(JNIEnv *e, jclass c) { return var_int("ORTHOMODE"); }

/* ---- layers and layouts ---- */

JNI(jint, ares_CFxLayerManagerJni_getCount)(JNIEnv *e, jclass c) { return s_LayerCount; }
JNI(jint, ares_CFxLayerManagerJni_GetCount)(JNIEnv *e, jobject o) { return s_LayerCount; }
JNI(jstring, ares_CFxLayerManagerJni_getName)(JNIEnv *e, jclass c, jint i) { return layer_name(e, i); }
JNI(jstring, ares_CFxLayerManagerJni_GetName)(JNIEnv *e, jobject o, jint i) { return layer_name(e, i); }
JNI(jboolean, ares_CFxLayerManagerJni_getState)(JNIEnv *e, jclass c, jint i) { return layer_flag(i, 0); }
JNI(jboolean, ares_CFxLayerManagerJni_GetState)(JNIEnv *e, jobject o, jint i) { return layer_flag(i, 0); }
JNI(jboolean, ares_CFxLayerManagerJni_GetFreezeState)(JNIEnv *e, jobject o, jint i) { return layer_flag(i, 1); }
JNI(jboolean, ares_CFxLayerManagerJni_getStateByName)(JNIEnv *e, jclass c, jstring a) { return layer_flag_by_name(e, a, 0); }
JNI(jboolean, ares_CFxLayerManagerJni_getFreezeStateByName)(JNIEnv *e, jclass c, jstring a) { return layer_flag_by_name(e, a, 1); }
JNI(jstring, ares_CFxLayerManagerJni_GetActiveName)(JNIEnv *e, jobject o)
{
    char name[256];
    get_var("CLAYER", name, sizeof name);
    return STR(name);
}
JNI(jint, ares_CFxLayoutManagerJni_getCount)(JNIEnv *e, jclass c) { return LAYOUT_COUNT; }
JNI(jstring, ares_CFxLayoutManagerJni_getName)(JNIEnv *e, jclass c, jint i) { return STR(i >= 0 && i < LAYOUT_COUNT ? s_Layouts[i] : ""); }
JNI(jint, ares_CFxLayoutManagerJni_getTabOrder)(JNIEnv *e, jclass c, jstring a)
{
    char *name = dup_jstring(e, a);
    int i = find_layout(name);
    free(name);
    return i;
}
JNI(jstring, ares_CFxLayoutManagerJni_getActive)(JNIEnv *e, jclass c)
{
    char name[256];
    get_var("CTAB", name, sizeof name);
    return STR(name);
}

/* ---- the rest with state or a call-in ---- */

JNI(void, ares_CFxJavaDialog_accepted)(JNIEnv *e, jobject o, jlong a) { if (a) call(e, o, NULL, "Stop", "()V"); }
JNI(void, ares_CFxJavaDialog_rejected)(JNIEnv *e, jobject o, jlong a) { if (a) call(e, o, NULL, "Stop", "()V"); }
JNI(jboolean, ares_CFxJNIEntryPoint_OnSize)(JNIEnv *e, jclass c, jint w, jint h) { s_ViewHeight = h; return JNI_TRUE; }
JNI(jboolean, ares_CFxJNIEntryPoint_OnGesturePinch)(JNIEnv *e, jclass c, jint state, jfloat x, jfloat y, jfloat scale, jfloat angle, jboolean oneTouch)
{
    view_gesture(state, x, y, scale, oneTouch);
    return JNI_TRUE;
}
/* The lists flyout_command shows: every row enabled and selectable, no own colours (-1). */
JNI(jint, ui_CFxListView_getItemsCount)(JNIEnv *e, jobject o, jlong list) { return list == LAYER_LIST ? s_LayerCount : list == SHEET_LIST ? LAYOUT_COUNT : 0; }
JNI(jint, ui_CFxListView_getItemFlags)(JNIEnv *e, jobject o, jlong list, jint i) { return 0x21; }
JNI(jlong, ui_CFxListView_getItemColor)(JNIEnv *e, jobject o, jlong list, jint i) { return -1; }
JNI(jlong, ui_CFxListView_getBackgroundColor)(JNIEnv *e, jobject o, jlong list, jint i) { return -1; }
JNI(jstring, ui_CFxListView_getItemDisplayRole)(JNIEnv *e, jobject o, jlong list, jint i)
{
    return list == LAYER_LIST ? layer_name(e, i) : STR(list == SHEET_LIST && i >= 0 && i < LAYOUT_COUNT ? s_Layouts[i] : "");
}
/* A tapped layer becomes the current layer, a tapped sheet the current layout. */
JNI(void, ui_CFxListView_onItemClicked)(JNIEnv *e, jobject o, jlong list, jint i)
{
    char name[64] = "";
    if (list == LAYER_LIST)
        LOCKED(if (i >= 0 && i < s_LayerCount) copy(name, sizeof name, s_Layers[i].name));
    else if (list == SHEET_LIST && i >= 0 && i < LAYOUT_COUNT)
        copy(name, sizeof name, s_Layouts[i]);
    if (name[0])
        set_var(list == LAYER_LIST ? "CLAYER" : "CTAB", name);
}
JNI(jint, ui_CFxColorPickerColorField_GetTrueColor)(JNIEnv *e, jclass c, jint a) { return aci_color(a); }
JNI(jboolean, smtouch_CSmJNIEntryPoint_IsManualTransferDistanceMode)(JNIEnv *e, jclass c) { return s_ManualTransferDistance; }
JNI(void, smtouch_CSmJNIEntryPoint_SetManualTransferDistanceMode)(JNIEnv *e, jclass c, jboolean a) { s_ManualTransferDistance = a; }
JNI(void, symbiotic_CFxSymbiotic_SetSymbioticKey)(JNIEnv *e, jclass c, jstring a) { store(e, &s_SymbioticKey, a); }
JNI(jstring, symbiotic_CFxSymbiotic_GetSymbioticKey)(JNIEnv *e, jclass c) { return stored(e, &s_SymbioticKey); }
JNI(void, symbiotic_CFxSymbiotic_SetSymbioticData)(JNIEnv *e, jclass c, jstring a) { store(e, &s_SymbioticData, a); }
/* The engine writes no result without a drawing session, so the result is empty. */
JNI(jstring, symbiotic_CFxSymbiotic_GetSymbioticResult)(JNIEnv *e, jclass c) { return STR(""); }
JNI(void, symbiotic_CFxSymbiotic_Finish)(JNIEnv *e, jclass c) { store(e, &s_SymbioticKey, NULL); store(e, &s_SymbioticData, NULL); }
JNI(jstring, filebrowser_CFxKPSMaxStorage_GetOrderFilter)(JNIEnv *e, jclass c) { return STR(""); }
