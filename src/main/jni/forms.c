/* Forms: forms files, forms and their properties, controls, the form wizard (see forms.h). */
#include "handbase.h"
#include "forms.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stddef.h>
#include <dirent.h>
#include <sys/stat.h>
#include <time.h>

typedef struct { int loaded; char dbpath[1024], path[1100]; int n, nextid; Form *f; } FormsSet; /* nextid: app-info */
static FormsSet fs[HB_SLOTS];                  /* forms of the database open in each slot, loaded on first use */

static const char *rscname[] = { "", "Button", "Popup", "Checkbox", "Field", "Label", "List", "Gadget", "Shape", "Tab",
                                 "Image", "Picture" };
/* field types (bit per FT_*) that may feed each control type: the allow-lists of ControlPropertiesView */
static const int compat[12] = { 0, 0x7DFDE, 0x531E, 0x20, 0x500E, 0x7FFFE, 0x131E, 0, 0, 0x7FF5E, 0x80, 0x7DF1E };

static void freeset(FormsSet *s) { free(s->f); memset(s, 0, sizeof *s); }
void hb_forms_close(int slot) { freeset(&fs[slot]); }
void hb_reset_forms(void) { for (int i = 0; i < HB_SLOTS; i++) freeset(&fs[i]); }

static int isforms(const char *path, char name[33])
{
    char t[5], c[5];
    return hb_pdb_type(path, t, c, name) && !strcmp(t, HB_FORMS_TYPE) && !strcmp(c, HB_CREATOR);
}

/* forms file of database `name` (file dbpath) in dir: the newest forms file named so (a received one may sit
   beside the old), else <dir>/<db file>_HDF.pdb; returns 1 if that file exists */
static int formsfile(const char *dir, const char *name, const char *dbpath, char *out, int size)
{
    DIR *d = opendir(dir);
    struct dirent *e;
    struct stat st;
    char p[1100], n[33];
    time_t best = -1;
    while (d && (e = readdir(d))) {
        snprintf(p, sizeof p, "%s/%s", dir, e->d_name);
        if (!stat(p, &st) && S_ISREG(st.st_mode) && st.st_mtime > best && isforms(p, n) && !strcmp(n, name))
            best = st.st_mtime, hb_copy(out, p, size);
    }
    if (d) closedir(d);
    if (best >= 0) return 1;
    const char *b = dbpath && *dbpath ? (strrchr(dbpath, '/') ? strrchr(dbpath, '/') + 1 : dbpath) : name;
    int l = strlen(b);
    if (l > 4 && !strcasecmp(b + l - 4, ".pdb")) l -= 4;
    snprintf(out, size, "%s/%.*s_HDF.pdb", dir, l, b);
    return isforms(out, n);
}

static void readset(FormsSet *s, const char *path)
{
    Pdb p;
    freeset(s);
    hb_copy(s->path, path, sizeof s->path);
    s->loaded = 1;
    if (!isforms(path, NULL) || !hb_pdb_read(path, &p, 1)) return;
    if (p.applen >= (int)sizeof(int)) memcpy(&s->nextid, p.app, sizeof(int));
    s->f = calloc(p.nrec + 1, sizeof(Form));
    for (int i = 0; i < p.nrec; i++) {
        Form *f = &s->f[s->n];
        int l = p.reclen[i] < (int)sizeof(Form) ? p.reclen[i] : (int)sizeof(Form);
        if (l < (int)offsetof(Form, c)) continue;
        memcpy(f, p.rec[i], l);
        int m = (l - offsetof(Form, c)) / sizeof(Control);
        if (f->n > m || f->n < 0) f->n = f->n < 0 ? 0 : m;
        s->n++;
    }
    hb_pdb_free(&p);
}

static int writeset(FormsSet *s, const char *dbname)
{
    Pdb p;
    char dir[1100];
    hb_dirof(s->path, dir, sizeof dir);
    mkdir(dir, 0777);
    memset(&p, 0, sizeof p);
    hb_copy(p.name, dbname, 32);
    strcpy(p.type, HB_FORMS_TYPE); strcpy(p.creator, HB_CREATOR);
    p.app = (unsigned char *)&s->nextid; p.applen = sizeof(int);
    p.nrec = s->n;
    p.rec = calloc(s->n + 1, sizeof *p.rec);
    p.reclen = calloc(s->n + 1, sizeof(int));
    for (int i = 0; i < s->n; i++) {
        p.rec[i] = (unsigned char *)&s->f[i];
        p.reclen[i] = offsetof(Form, c) + s->f[i].n * sizeof(Control);
    }
    int ok = hb_pdb_write(s->path, &p);
    free(p.rec); free(p.reclen);
    return ok;
}

/* load the forms of the database in slot from dir (its Forms folder) */
static void openset(int slot, const char *dir)
{
    char path[1100];
    formsfile(dir, hb_db[slot].s.name, hb_db[slot].path, path, sizeof path);
    readset(&fs[slot], path);
    hb_copy(fs[slot].dbpath, hb_db[slot].path, sizeof fs[slot].dbpath);
}

static FormsSet *fset(int slot)
{
    DB *db = hb_slot(slot);
    if (!db) return NULL;
    if (!fs[slot].loaded || strcmp(fs[slot].dbpath, db->path)) {
        char dir[1100];
        hb_dirof(db->path, dir, sizeof dir - 8);
        strcat(dir, "/Forms");
        openset(slot, dir);
    }
    return &fs[slot];
}

static Form *form(int slot, int fi)
{
    FormsSet *s = fset(slot);
    return s && fi >= 0 && fi < s->n ? &s->f[fi] : NULL;
}

static Control *control(int slot, int fi, int ci)
{
    Form *f = form(slot, fi);
    return f && ci >= 0 && ci < f->n ? &f->c[ci] : NULL;
}

/* IDs are never reused, so actions naming a deleted form find nothing */
static int newid(FormsSet *s)
{
    for (int i = 0; i < s->n; i++) if (s->f[i].id >= s->nextid) s->nextid = s->f[i].id + 1;
    if (s->nextid < 1) s->nextid = 1;
    return s->nextid++;
}

/* appends a copy of src (or a blank form) with a new ID; returns its index */
static int addform(FormsSet *s, const Form *src)
{
    int id = newid(s);
    Form *c = calloc(1, sizeof *c);           /* src may lie in s->f */
    if (src) *c = *src;
    s->f = realloc(s->f, (s->n + 1) * sizeof(Form));
    Form *f = &s->f[s->n];
    *f = *c;
    free(c);
    f->id = id;
    memset(f->start, 0, sizeof f->start);     /* start forms are one per platform and mode */
    return s->n++;
}

static void blankform(Form *f, const char *name, int w, int h, int r, int g, int b)
{
    hb_copy(f->name, name, sizeof f->name);
    f->w = w; f->h = h; f->rgb[0] = r; f->rgb[1] = g; f->rgb[2] = b;
    f->show[0] = f->show[3] = 1;
    for (int p = 0; p < 4; p++) strcpy(f->scale[p], "1.0");
}

static int newres(Form *f)
{
    int id = 0;
    for (int i = 0; i < f->n; i++) if (f->c[i].r[R_ID] > id) id = f->c[i].r[R_ID];
    return id + 1;
}

/* appends a control of type t at x,y,w,h (text black, background white); returns it or NULL when full */
static Control *additem(Form *f, int t, int x, int y, int w, int h)
{
    if (f->n >= FM_MAXRES) return NULL;
    Control *c = &f->c[f->n];
    memset(c, 0, sizeof *c);
    c->r[R_ID] = newres(f);
    f->n++;
    c->r[R_TYPE] = t; c->r[R_X] = x; c->r[R_Y] = y; c->r[R_W] = w; c->r[R_H] = h;
    c->r[R_BG] = c->r[R_BG + 1] = c->r[R_BG + 2] = 255;
    c->r[R_DATA] = -1; c->r[R_CAPSRC] = 2; c->r[R_EDIT] = 1;
    c->r[R_BORDER] = t == RSC_BUTTON || t == RSC_FIELD;
    c->act[1] = c->act[4] = -1;
    hb_copy(c->caption, rscname[t], sizeof c->caption);
    return c;
}

/* ---- forms files ---- */
JNIFN(jint, openOrCreateForms)(JARGS, jint slot, jstring jdir)
{
    LOCK;
    char *d = hb_jstr(env, jdir), dir[1100];
    jint r = -1;
    if (hb_slot(slot)) { hb_dirof(d, dir, sizeof dir); openset(slot, dir); r = 1; }
    free(d);
    UNLOCK;
    return r;
}

JNIFN(jint, saveForms)(JARGS, jint slot)
{
    LOCK;
    FormsSet *s = fset(slot);
    jint r = s && (!s->n && !isforms(s->path, NULL) ? 1 : writeset(s, hb_db[slot].s.name));
    UNLOCK;
    return r;
}

JNIFN(jint, numForms)(JARGS, jint slot)
{
    LOCK;
    FormsSet *s = fset(slot);
    jint r = s ? s->n : 0;
    UNLOCK;
    return r;
}

static jobjectArray names(JNIEnv *env, FormsSet *s)
{
    jobjectArray a = hb_strarr_new(env, s ? s->n : 0);
    for (int i = 0; s && i < s->n; i++) hb_strarr_set(env, a, i, s->f[i].name);
    return a;
}

static jintArray ids(JNIEnv *env, FormsSet *s)
{
    int *v = calloc(s ? s->n + 1 : 1, sizeof(int));
    for (int i = 0; s && i < s->n; i++) v[i] = s->f[i].id;
    jintArray a = hb_intarr(env, v, s ? s->n : 0);
    free(v);
    return a;
}

JNIFN(jobjectArray, getFormNames)(JARGS, jint slot) { LOCK; jobjectArray r = names(env, fset(slot)); UNLOCK; return r; }
JNIFN(jintArray, getFormIDs)(JARGS, jint slot) { LOCK; jintArray r = ids(env, fset(slot)); UNLOCK; return r; }

JNIFN(jobjectArray, getFormNamesForFormsFile)(JARGS, jstring jpath)
{
    LOCK;
    char *path = hb_jstr(env, jpath);
    FormsSet s = { 0 };
    readset(&s, path);
    jobjectArray r = names(env, &s);
    freeset(&s); free(path);
    UNLOCK;
    return r;
}

JNIFN(jintArray, getFormIDsForFormsFile)(JARGS, jstring jpath)
{
    LOCK;
    char *path = hb_jstr(env, jpath);
    FormsSet s = { 0 };
    readset(&s, path);
    jintArray r = ids(env, &s);
    freeset(&s); free(path);
    UNLOCK;
    return r;
}

/* dbname's forms file, looked up in <folder of the glob>/Forms: "" when there is none */
JNIFN(jstring, FindFormsForDatabase)(JARGS, jstring jname, jstring jglob)
{
    LOCK;
    char *name = hb_jstr(env, jname), *glob = hb_jstr(env, jglob), dir[1100], db[1100] = "", out[1100];
    hb_dirof(glob, dir, sizeof dir - 8);
    hb_find_by_name(dir, name, NULL, db, sizeof db);
    strcat(dir, "/Forms");
    jstring r = hb_str(env, formsfile(dir, name, db, out, sizeof out) ? out : "");
    free(name); free(glob);
    UNLOCK;
    return r;
}

/* the database a forms file belongs to (both modes) */
JNIFN(jstring, getFormDatabaseName)(JARGS, jstring jpath, jint mode)
{
    LOCK;
    char *path = hb_jstr(env, jpath), n[33] = "";
    if (!isforms(path, n)) *n = 0;
    jstring r = hb_str(env, n);
    free(path);
    UNLOCK;
    return r;
}

/* stores forms file src as the forms file of database dbname, in the Forms folder beside file dbfile */
JNIFN(jint, saveFormsFileForDatabase)(JARGS, jstring jname, jstring jsrc, jstring jdbfile)
{
    LOCK;
    char *name = hb_jstr(env, jname), *src = hb_jstr(env, jsrc), *dbf = hb_jstr(env, jdbfile), dir[1100], db[1100] = "", out[1100];
    FormsSet s = { 0 };
    jint r = 0;
    hb_dirof(dbf, dir, sizeof dir - 8);
    hb_find_by_name(dir, name, NULL, db, sizeof db);
    strcat(dir, "/Forms");
    if (*name && isforms(src, NULL)) {
        formsfile(dir, name, db, out, sizeof out);
        readset(&s, src);
        hb_copy(s.path, out, sizeof s.path);
        r = writeset(&s, name);
        for (int i = 0; i < HB_SLOTS; i++) if (hb_db[i].open && !strcmp(hb_db[i].s.name, name)) freeset(&fs[i]);
    }
    freeset(&s); free(name); free(src); free(dbf);
    UNLOCK;
    return r;
}

/* ---- the list of forms ---- */
JNIFN(jint, createNewForm)(JARGS, jint slot)
{
    LOCK;
    FormsSet *s = fset(slot);
    jint r = -1;
    if (s) {
        char nm[32];
        snprintf(nm, sizeof nm, "Form %d", s->n + 1);
        r = addform(s, NULL);
        blankform(&s->f[r], nm, 0, 0, 255, 255, 255);
    }
    UNLOCK;
    return r;
}

JNIFN(jint, cloneForm)(JARGS, jint slot, jint fi)
{
    LOCK;
    Form *f = form(slot, fi);
    jint r = f ? addform(&fs[slot], f) : -1;
    UNLOCK;
    return r;
}

JNIFN(jint, deleteForm)(JARGS, jint slot, jint fi)
{
    LOCK;
    Form *f = form(slot, fi);
    FormsSet *s = &fs[slot];
    if (f) memmove(f, f + 1, (--s->n - fi) * sizeof(Form));
    UNLOCK;
    return f ? 1 : -1;
}

/* physical field of settings t named like field f of settings s and fit for control type; -1 if none */
static int mapfield(const Settings *s, const Settings *t, int f, int type)
{
    if (f < 0 || f >= HB_FIELDS) return -1;
    for (int i = 0; i < HB_FIELDS; i++)
        if (t->field[i].type && !strcmp(t->field[i].name, s->field[f].name) && (!type || compat[type] >> t->field[i].type & 1)) return i;
    return -1;
}

/* copies form fi to the database in file dbpath, its fields matched by name; the target's forms file (in the
   folder of formsglob) is written at once. Returns the copy's index there or -1. */
JNIFN(jint, cloneFormInOtherDatabase)(JARGS, jint slot, jint fi, jstring jdb, jstring jglob)
{
    LOCK;
    char *dbpath = hb_jstr(env, jdb), *glob = hb_jstr(env, jglob), dir[1100], path[1100];
    Form *f = form(slot, fi);
    Settings *t = malloc(sizeof *t);
    FormsSet tmp = { 0 }, *s = &tmp;
    jint r = -1;
    if (f && hb_read_settings(dbpath, t)) {
        Form c = *f;
        for (int i = 0; i < c.n; i++) {
            int *v = c.c[i].r;
            v[R_DATA] = mapfield(&hb_db[slot].s, t, v[R_DATA], v[R_TYPE]);
            if (v[R_VISIBLE] == 2 && (v[R_CONDFIELD] = mapfield(&hb_db[slot].s, t, v[R_CONDFIELD], 0)) < 0) v[R_VISIBLE] = v[R_CONDFIELD] = 0;
            for (int a = 0; a < FM_ACT && strcmp(dbpath, hb_db[slot].path); a += 3)
                if (c.c[i].act[a] == 1) c.c[i].act[a + 1] = -1;     /* jumps named forms of this database */
        }
        for (int i = 0, cur = hb_cur; i < HB_SLOTS; i++) if (hb_db[i].open && !strcmp(hb_db[i].path, dbpath)) s = fset(i), hb_cur = cur;
        if (s == &tmp) { hb_dirof(glob, dir, sizeof dir); formsfile(dir, t->name, dbpath, path, sizeof path); readset(s, path); }
        r = addform(s, &c);
        if (!writeset(s, t->name)) r = -1;
    }
    freeset(&tmp); free(t); free(dbpath); free(glob);
    UNLOCK;
    return r;
}

/* ---- form properties ---- */
#define FORM_INT(get, set, m) \
JNIFN(jint, get)(JARGS, jint slot, jint fi) { LOCK; Form *f = form(slot, fi); jint r = f ? f->m : 0; UNLOCK; return r; } \
JNIFN(jint, set)(JARGS, jint slot, jint fi, jint v) { LOCK; Form *f = form(slot, fi); if (f) f->m = v; UNLOCK; return f ? 1 : -1; }
#define FORM_STR(get, set, m) \
JNIFN(jstring, get)(JARGS, jint slot, jint fi) { LOCK; Form *f = form(slot, fi); jstring r = hb_str(env, f ? f->m : ""); UNLOCK; return r; } \
JNIFN(jint, set)(JARGS, jint slot, jint fi, jstring js) \
{ LOCK; Form *f = form(slot, fi); char *s = hb_jstr(env, js); if (f) hb_copy(f->m, s, sizeof f->m); free(s); UNLOCK; return f ? 1 : -1; }
/* a start form flag set on one form is cleared on the others */
#define START(get, set, p, m) \
JNIFN(jint, get)(JARGS, jint slot, jint fi) { LOCK; Form *f = form(slot, fi); jint r = f ? f->start[p][m] : 0; UNLOCK; return r; } \
JNIFN(jint, set)(JARGS, jint slot, jint fi, jint v) { LOCK; Form *f = form(slot, fi); \
    for (int i = 0; f && v == 1 && i < fs[slot].n; i++) fs[slot].f[i].start[p][m] = 0; \
    if (f) f->start[p][m] = v; \
    UNLOCK; return f ? 1 : -1; }

FORM_STR(getFormName, setFormName, name)
FORM_STR(getOtherFormTitle, setOtherFormTitle, othertitle)
FORM_INT(getFormTitleMode, setFormTitleMode, titlemode)
FORM_INT(getButtonStyle, setButtonStyle, buttonstyle)
FORM_INT(formShowOKButton, setFormShowOKButton, show[0])
FORM_INT(formShowNewButton, setFormShowNewButton, show[1])
FORM_INT(formShowDeleteButton, setFormShowDeleteButton, show[2])
FORM_INT(formShowCancelButton, setFormShowCancelButton, show[3])
START(startFormiPhoneNewRecord, setStartFormiPhoneNewRecord, PF_IPHONE, 0)
START(startFormiPhoneEditRecord, setStartFormiPhoneEditRecord, PF_IPHONE, 1)
START(startFormDesktopNewRecord, setStartFormDesktopNewRecord, PF_DESKTOP, 0)
START(startFormDesktopEditRecord, setStartFormDesktopEditRecord, PF_DESKTOP, 1)
START(startFormPalmNewRecord, setStartFormPalmNewRecord, PF_PALM, 0)
START(startFormPalmEditRecord, setStartFormPalmEditRecord, PF_PALM, 1)
START(startFormWindowsMobileNewRecord, setStartFormWindowsMobileNewRecord, PF_WINMOBILE, 0)
START(startFormWindowsMobileEditRecord, setStartFormWindowsMobileEditRecord, PF_WINMOBILE, 1)
FORM_STR(getiPhoneScaleFactor, setiPhoneScaleFactor, scale[PF_IPHONE])
FORM_STR(getDesktopScaleFactor, setDesktopScaleFactor, scale[PF_DESKTOP])
FORM_STR(getPalmScaleFactor, setPalmScaleFactor, scale[PF_PALM])
FORM_STR(getWindowsMobileScaleFactor, setWindowsMobileScaleFactor, scale[PF_WINMOBILE])

JNIFN(jstring, getFormTitle)(JARGS, jint slot, jint fi)
{
    LOCK;
    Form *f = form(slot, fi);
    char t[200] = "";
    if (f) switch (f->titlemode) {
        case 0: strcpy(t, f->name); break;
        case 1: strcpy(t, hb_db[slot].s.name); break;
        case 2: snprintf(t, sizeof t, "%s - %s", hb_db[slot].s.name, f->name); break;
        case 4: strcpy(t, f->othertitle);
    }
    jstring r = hb_str(env, t);
    UNLOCK;
    return r;
}

JNIFN(jintArray, getFormDimensions)(JARGS, jint slot, jint fi, jint sw, jint sh)
{
    LOCK;
    Form *f = form(slot, fi);
    int v[2] = { f && f->w ? f->w : sw, f && f->h ? f->h : sh };
    jintArray r = f ? hb_intarr(env, v, 2) : NULL;
    UNLOCK;
    return r;
}

JNIFN(jint, setFormDimensions)(JARGS, jint slot, jint fi, jint w, jint h)
{
    LOCK;
    Form *f = form(slot, fi);
    if (f) f->w = w, f->h = h;
    UNLOCK;
    return f ? 1 : -1;
}

JNIFN(jintArray, getFormColors)(JARGS, jint slot, jint fi)
{
    LOCK;
    Form *f = form(slot, fi);
    jintArray r = f ? hb_intarr(env, f->rgb, 3) : NULL;
    UNLOCK;
    return r;
}

JNIFN(jint, setFormColor)(JARGS, jint slot, jint fi, jint red, jint green, jint blue)
{
    LOCK;
    Form *f = form(slot, fi);
    if (f) f->rgb[0] = red, f->rgb[1] = green, f->rgb[2] = blue;
    UNLOCK;
    return f ? 1 : -1;
}

/* ---- start form, ids ---- */
/* platforms by how near their usual screen (longer side) is to w x h */
static void platforms(int w, int h, int ord[4])
{
    static const int side[4] = { 480, 1024, 160, 320 };
    int l = w > h ? w : h;
    for (int i = 0; i < 4; i++) {
        int j = i;
        for (; j > 0 && abs(side[ord[j - 1]] - l) > abs(side[i] - l); j--) ord[j] = ord[j - 1];
        ord[j] = i;
    }
}

JNIFN(jint, getStartFormID)(JARGS, jint slot, jint isnew, jint w, jint h)
{
    LOCK;
    FormsSet *s = fset(slot);
    int ord[4], r = -1;
    platforms(w, h, ord);
    for (int p = 0; s && p < 4 && r < 0; p++)
        for (int i = 0; i < s->n && r < 0; i++) if (s->f[i].start[ord[p]][!isnew] == 1) r = s->f[i].id;
    UNLOCK;
    return r;
}

JNIFN(jstring, getScaleFactor)(JARGS, jint slot, jint fi, jint w, jint h)
{
    LOCK;
    Form *f = form(slot, fi);
    int ord[4], p = 0;
    platforms(w, h, ord);
    while (f && p < 3 && !f->start[ord[p]][0] && !f->start[ord[p]][1]) p++;
    if (f && p == 3 && !f->start[ord[3]][0] && !f->start[ord[3]][1]) p = 0;
    jstring r = hb_str(env, f && *f->scale[ord[p]] ? f->scale[ord[p]] : "1");
    UNLOCK;
    return r;
}

JNIFN(jint, getFormIndexForID)(JARGS, jint slot, jint id)
{
    LOCK;
    FormsSet *s = fset(slot);
    int r = -1;
    for (int i = 0; s && i < s->n && r < 0; i++) if (s->f[i].id == id) r = i;
    UNLOCK;
    return r;
}

/* ---- controls ---- */
JNIFN(jint, getNumberOfFormResources)(JARGS, jint slot, jint fi)
{
    LOCK;
    Form *f = form(slot, fi);
    jint r = f ? f->n : 0;
    UNLOCK;
    return r;
}

JNIFN(jstring, getControlDescription)(JARGS, jint slot, jint fi, jint ci, jint mode)
{
    LOCK;
    Control *c = control(slot, fi, ci);
    char t[300] = "";
    if (c) snprintf(t, sizeof t, "%s: %s", c->r[R_TYPE] > 0 && c->r[R_TYPE] < 12 ? rscname[c->r[R_TYPE]] : "?",
                    c->r[R_DATA] >= 0 && c->r[R_DATA] < HB_FIELDS ? hb_db[slot].s.field[c->r[R_DATA]].name : c->caption);
    jstring r = hb_str(env, t);
    UNLOCK;
    return r;
}

static jint move(int slot, int fi, int ci, int to)
{
    Form *f = form(slot, fi);
    if (!f || ci < 0 || ci >= f->n || to < 0 || to >= f->n) return -1;
    Control c = f->c[ci];
    f->c[ci] = f->c[to]; f->c[to] = c;
    return to;
}

JNIFN(jint, MoveControlUp)(JARGS, jint slot, jint fi, jint ci) { LOCK; jint r = move(slot, fi, ci, ci - 1); UNLOCK; return r; }
JNIFN(jint, MoveControlDown)(JARGS, jint slot, jint fi, jint ci) { LOCK; jint r = move(slot, fi, ci, ci + 1); UNLOCK; return r; }

JNIFN(jintArray, getFormResource)(JARGS, jint slot, jint fi, jint ci)
{
    LOCK;
    Control *c = control(slot, fi, ci);
    jintArray r = c ? hb_intarr(env, c->r, FM_RES) : NULL;
    UNLOCK;
    return r;
}

JNIFN(jint, setFormResource)(JARGS, jint slot, jint fi, jint ci, jintArray a)
{
    LOCK;
    Control *c = control(slot, fi, ci);
    if (c) hb_getints(env, a, c->r, FM_RES);
    UNLOCK;
    return c ? 1 : -1;
}

JNIFN(jintArray, getFormResourceActions)(JARGS, jint slot, jint fi, jint ci)
{
    LOCK;
    Control *c = control(slot, fi, ci);
    jintArray r = c ? hb_intarr(env, c->act, FM_ACT) : NULL;
    UNLOCK;
    return r;
}

JNIFN(jint, setFormResourceActions)(JARGS, jint slot, jint fi, jint ci, jintArray a)
{
    LOCK;
    Control *c = control(slot, fi, ci);
    if (c) hb_getints(env, a, c->act, FM_ACT);
    UNLOCK;
    return c ? 1 : -1;
}

JNIFN(jstring, getFormResourceCaption)(JARGS, jint slot, jint fi, jint ci)
{
    LOCK;
    Control *c = control(slot, fi, ci);
    jstring r = hb_str(env, c ? c->caption : "");
    UNLOCK;
    return r;
}

JNIFN(jint, setFormResourceCaption)(JARGS, jint slot, jint fi, jint ci, jstring js)
{
    LOCK;
    Control *c = control(slot, fi, ci);
    char *s = hb_jstr(env, js);
    if (c) hb_copy(c->caption, s, sizeof c->caption);
    free(s);
    UNLOCK;
    return c ? 1 : -1;
}

/* a second action may follow actions that leave the form and record in place */
JNIFN(jint, ActionSupportsFollowup)(JARGS, jint a)
{
    LOCK;
    /* 3 create, 5-8 record navigation, 10-12 clear/set/append, 18 copy to new, 21-24 date/time/add/subtract,
       27-35 popups, clipboard, backspace, focus */
    jint r = a >= 0 && a < 64 && (0xFF9E41DE8ULL >> a & 1);
    UNLOCK;
    return r;
}

JNIFN(jint, IsFormObjectCompatibleWithFieldType)(JARGS, jint type, jint ft)
{
    LOCK;
    jint r = type > 0 && type < 12 && ft > 0 && ft < 19 && (compat[type] >> ft & 1);
    UNLOCK;
    return r;
}

JNIFN(jint, createFormItem)(JARGS, jint slot, jint fi, jint type)
{
    LOCK;
    Form *f = form(slot, fi);
    Control *c = f && type > 0 && type < 12 ? additem(f, type, 10, 10, 50, type == RSC_SHAPE ? 60 : 12) : NULL;
    if (c && type == RSC_SHAPE) c->r[R_W] = 60, c->r[R_BG] = c->r[R_BG + 1] = c->r[R_BG + 2] = 0;
    UNLOCK;
    return c ? f->n - 1 : -1;
}

JNIFN(jint, cloneFormItem)(JARGS, jint slot, jint fi, jint ci)
{
    LOCK;
    Form *f = form(slot, fi);
    Control *c = control(slot, fi, ci), *d = c ? additem(f, RSC_LABEL, 0, 0, 0, 0) : NULL;
    if (d) {
        int id = d->r[R_ID];
        *d = *c;
        d->r[R_ID] = id;
        d->r[R_X] += 5; d->r[R_Y] += 5;
        if (d->r[R_TYPE] == RSC_SHAPE) d->r[R_W] += 5, d->r[R_H] += 5;
    }
    UNLOCK;
    return d ? f->n - 1 : -1;
}

JNIFN(jint, deleteFormItem)(JARGS, jint slot, jint fi, jint ci)
{
    LOCK;
    Form *f = form(slot, fi);
    Control *c = control(slot, fi, ci);
    if (c) memmove(c, c + 1, (--f->n - ci) * sizeof(Control));
    UNLOCK;
    return c ? 1 : -1;
}

JNIFN(jint, setFormControlLayout)(JARGS, jint slot, jint fi, jint ci, jint x, jint y, jint w, jint h)
{
    LOCK;
    Control *c = control(slot, fi, ci);
    if (c) c->r[R_X] = x, c->r[R_Y] = y, c->r[R_W] = w, c->r[R_H] = h;
    UNLOCK;
    return c ? 1 : -1;
}

JNIFN(jint, getIndexFromResourceID)(JARGS, jint slot, jint fi, jint id)
{
    LOCK;
    Form *f = form(slot, fi);
    int r = -1;
    for (int i = 0; f && i < f->n && r < 0; i++) if (f->c[i].r[R_ID] == id) r = i;
    UNLOCK;
    return r;
}

/* display text of field fld of the record being edited, calculated values included (free it) */
static char *editvalue(int slot, int fld)
{
    DB *db = &hb_db[slot];
    return fld >= 0 && fld < HB_FIELDS ? hb_text(db, &db->edit, db->editrec, fld) : strdup("");
}

JNIFN(jint, shouldShowControl)(JARGS, jint slot, jint fi, jint ci)
{
    LOCK;
    Control *c = control(slot, fi, ci);
    char *v = editvalue(slot, c && c->r[R_VISIBLE] == 2 ? c->r[R_CONDFIELD] : -1);
    jint r = c && (!c->r[R_VISIBLE] || (c->r[R_VISIBLE] == 2 && *v && strcmp(v, "0")));
    free(v);
    UNLOCK;
    return r;
}

JNIFN(jint, loadLabelsWithText)(JARGS, jint slot, jint fi)
{
    LOCK;
    Form *f = form(slot, fi);
    int r = 0;
    for (int i = 0; f && i < f->n; i++) {
        Control *c = &f->c[i];
        int d = c->r[R_DATA];
        if (d < 0 || d >= HB_FIELDS || c->r[R_CAPSRC] > 1 || c->r[R_TYPE] == RSC_SHAPE) continue;
        char *v = c->r[R_CAPSRC] ? editvalue(slot, d) : strdup(hb_db[slot].s.field[d].name);
        hb_copy(c->caption, v, sizeof c->caption);
        free(v);
        r++;
    }
    UNLOCK;
    return r;
}

/* ---- the form wizard ---- */
#define RH 13   /* row height of the standard font, form units */

/* control type the wizard gives a field of type t */
static int wizardtype(int t)
{
    static const int pref[] = { RSC_FIELD, RSC_POPUP, RSC_CHECK, RSC_IMAGE };
    for (int i = 0; i < 4; i++) if (compat[pref[i]] >> t & 1) return pref[i];
    return t == FT_LINK || t == FT_LINKED || t == FT_RELATION ? RSC_BUTTON : RSC_LABEL;
}

/* height of the row of field f in a form w wide */
static int rowheight(const Field *fd, int w)
{
    int iw = w - 4 < 160 ? w - 4 : 160;
    return fd->type == FT_IMAGE ? RH + iw * 100 / 160 + 2 : fd->type == FT_NOTE ? 3 * RH : RH;
}

/* forms named base, base 2, ... from the fields of view vi, w x h in colour r,g,b; style 0 labels left of the
   fields, 1 fields only. Pages are joined by "<" / ">" buttons. Returns the number of forms made. */
JNIFN(jint, formWizardCreateForm)(JARGS, jint slot, jstring jbase, jint w, jint h, jint red, jint green, jint blue,
                                  jint style, jint vi)
{
    LOCK;
    DB *db = hb_slot(slot);
    FormsSet *s = fset(slot);
    char *base = hb_jstr(env, jbase);
    int fl[HB_FIELDS], nf = 0, total = 4, made = 0, first = s ? s->n : 0;
    if (db) {
        Settings *st = &db->s;
        View *v = vi >= 0 && vi < st->nviews ? &st->view[vi] : NULL;
        for (int col = 0; col < HB_FIELDS; col++) {
            int f = v ? v->order[col] : st->order[col];
            if (f >= 0 && f < HB_FIELDS && st->field[f].type && st->field[f].visible && (!v || v->visible[f])) {
                fl[nf++] = f;
                total += rowheight(&st->field[f], w);
            }
        }
    }
    int paged = total > h, avail = h - (paged ? RH + 4 : 2), i = 0;
    while (db && w > 0 && h > 0 && i < nf) {
        char nm[40];
        if (made) snprintf(nm, sizeof nm, "%.26s %d", *base ? base : "Form", made + 1);
        else hb_copy(nm, *base ? base : "Form", 30);
        int k = addform(s, NULL);
        Form *f = &s->f[k];
        blankform(f, nm, w, h, red, green, blue);
        made++;
        for (int y = 2; i < nf && f->n <= FM_MAXRES - 4 && (y + rowheight(&db->s.field[fl[i]], w) <= avail || y == 2); i++) {
            Field *fd = &db->s.field[fl[i]];
            int t = wizardtype(fd->type), x = 2, rh = rowheight(fd, w), lw = style ? 0 : (w - 4) * 2 / 5;
            Control *c;
            if ((!style || fd->type == FT_IMAGE || fd->type == FT_HEADING) && (c = additem(f, RSC_LABEL, 2, y,
                    fd->type == FT_HEADING || fd->type == FT_IMAGE ? w - 4 : lw, RH - 1))) {
                c->r[R_DATA] = fl[i]; c->r[R_CAPSRC] = 0; c->r[R_EDIT] = 0; c->r[R_FONT] = 1;
                c->r[R_JUST] = fd->type == FT_HEADING || fd->type == FT_IMAGE ? 0 : 2;
                memcpy(&c->r[R_BG], f->rgb, sizeof f->rgb);
                if (fd->type != FT_HEADING && fd->type != FT_IMAGE) x += lw + 2;
            }
            if (fd->type == FT_IMAGE) { y += RH; rh -= RH; }
            if (fd->type != FT_HEADING && (c = additem(f, t, x, y, fd->type == FT_IMAGE && w - 4 > 160 ? 160 : w - 2 - x, rh - 1))) {
                c->r[R_DATA] = fl[i];
                c->r[R_CAPSRC] = t == RSC_CHECK && style ? 0 : t == RSC_LABEL ? 1 : t == RSC_BUTTON ? 0 : 2;
                if (t == RSC_CHECK && !style) *c->caption = 0;
                if (t == RSC_BUTTON) c->act[0] = 9;     /* FOLLOW_LINK */
            }
            y += rh;
        }
    }
    for (int p = first; paged && p < first + made; p++) {   /* page buttons */
        Control *c;
        if (p > first && (c = additem(&s->f[p], RSC_BUTTON, 2, h - RH - 2, 20, RH))) c->act[0] = 1, c->act[1] = s->f[p - 1].id, strcpy(c->caption, "<");
        if (p + 1 < first + made && (c = additem(&s->f[p], RSC_BUTTON, w - 22, h - RH - 2, 20, RH))) c->act[0] = 1, c->act[1] = s->f[p + 1].id, strcpy(c->caption, ">");
    }
    free(base);
    UNLOCK;
    return made;
}
