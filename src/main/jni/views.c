/* Views, sorting, filters, find and quick search: the list's rows are the records that pass the master filters and the
   quick search, in the order of the master sort. A view carries its own columns, sort and filters; making it active
   copies its sort and filters into the master ones. */
#include "handbase.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>

static const char *ranges[] = { "Custom Range", "This Year to Date", "This Month to Date", "This Week to Date",
    "Last Year", "Last Month", "Last Week", "Trailing Week", "Trailing Month", "Trailing Year", "Yesterday", "Today",
    "Tomorrow", "Coming Week", "Coming Month", "Coming Year", "Last X Days", "Last X Months", "Last X Years",
    "Next X Days", "Next X Months", "Next X Years" };

/* the field's type, a calculated field as the type of its result */
static int ftype(DB *db, int f)
{
    static const int as[] = { FT_FLOAT, FT_INT, FT_TIME, FT_DATE, FT_FLOAT, FT_FLOAT, FT_FLOAT };
    if (!db || f < 0 || f >= HB_FIELDS) return FT_UNUSED;
    Field *p = &db->s.field[f];
    return p->type != FT_CALC ? p->type : p->resultformat >= 0 && p->resultformat <= 6 ? as[p->resultformat] : FT_FLOAT;
}

static int textual(int t)
{
    return t == FT_TEXT || t == FT_NOTE || t == FT_DBPOPUP || t == FT_LINKED || t == FT_RELATION || t == FT_COND;
}

static int numeric(int t)
{
    return t == FT_INT || t == FT_FLOAT || t == FT_UNIQUE || t == FT_DATE || t == FT_TIME || t == FT_CHECK || t == FT_POPUP;
}

/* the value of a non-textual field as a number: days, seconds (-1 none), 0/1, popup position (-1 none) */
static double num(DB *db, int recno, int f)
{
    Record *r = &db->rec[recno];
    Field *p = &db->s.field[f];
    const char *v = hb_get(r, f);
    int t = ftype(db, f);
    if (p->type == FT_CALC) {
        char *s = hb_text(db, r, recno, f);
        double d = t == FT_DATE ? hb_parsedate(s) : t == FT_TIME ? hb_parsetime(s) : atof(s);
        free(s);
        return d;
    }
    if (t == FT_UNIQUE) return r->uid;
    if (t == FT_TIME) return *v ? atoi(v) : -1;
    if (t == FT_POPUP) {
        for (int i = 0; i < p->npopups; i++) if (!strcmp(p->popup[i], v)) return i;
        return *v ? p->npopups : -1;
    }
    return atof(v);
}

/* s contains w (or starts with it); case-insensitive unless cs */
static int match(const char *s, const char *w, int cs, int starts)
{
    size_t n = strlen(w);
    for (const char *p = s;; p++) {
        if (!(cs ? strncmp(p, w, n) : strncasecmp(p, w, n))) return 1;
        if (starts || !*p) return 0;
    }
}

static int addmonths(int days, int n)
{
    static const int ml[] = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
    int m, d, y, k;
    hb_mdy(days, &m, &d, &y);
    k = y * 12 + m - 1 + n; y = k / 12; m = k % 12 + 1;
    int last = ml[m - 1] + (m == 2 && y % 4 == 0 && (y % 100 || y % 400 == 0));
    return hb_days(m, d < last ? d : last, y);
}

/* the days a date filter covers, by its range code; periods run back or ahead from today */
static void span(const Filter *p, int *lo, int *hi)
{
    time_t now = time(NULL);
    struct tm *tm = localtime(&now);
    int t = hb_days(tm->tm_mon + 1, tm->tm_mday, tm->tm_year + 1900), d = tm->tm_mday, wd = (t + 5) % 7; /* 0 Sunday */
    int x = atoi(p->xvalue), y = tm->tm_year + 1900;
    *lo = *hi = t;
    switch (p->daterange) {
    case 0: *lo = p->date[0]; *hi = p->date[1]; break;
    case 1: *lo = hb_days(1, 1, y); break;
    case 2: *lo = t - d + 1; break;
    case 3: *lo = t - wd; break;
    case 4: *lo = hb_days(1, 1, y - 1); *hi = hb_days(12, 31, y - 1); break;
    case 5: *lo = addmonths(t - d + 1, -1); *hi = t - d; break;
    case 6: *lo = t - wd - 7; *hi = t - wd - 1; break;
    case 7: *lo = t - 7; break;
    case 8: *lo = addmonths(t, -1); break;
    case 9: *lo = addmonths(t, -12); break;
    case 10: *lo = *hi = t - 1; break;
    case 12: *lo = *hi = t + 1; break;
    case 13: *hi = t + 7; break;
    case 14: *hi = addmonths(t, 1); break;
    case 15: *hi = addmonths(t, 12); break;
    case 16: *lo = t - x; break;
    case 17: *lo = addmonths(t, -x); break;
    case 18: *lo = addmonths(t, -12 * x); break;
    case 19: *hi = t + x; break;
    case 20: *hi = addmonths(t, x); break;
    case 21: *hi = addmonths(t, 12 * x); break;
    }
}

/* does record recno pass filter p (lo/hi: its date span) */
static int test(DB *db, int recno, const Filter *p, int lo, int hi)
{
    int t = ftype(db, p->field), ok;
    double v;
    if (textual(t)) {
        char *s = hb_text(db, &db->rec[recno], recno, p->field);
        ok = match(s, p->value[0], 0, 0);
        free(s);
    } else if (t == FT_POPUP) ok = !strcmp(hb_get(&db->rec[recno], p->field), p->value[0]);
    else if (t == FT_CHECK) ok = num(db, recno, p->field) == !!p->checked;
    else if (t == FT_DATE || t == FT_TIME) {
        int none = t == FT_DATE ? 0 : -1;
        if (t == FT_TIME) lo = p->time[0], hi = p->time[1];
        v = num(db, recno, p->field);
        ok = lo <= none && hi <= none ? v <= none : v > none && (lo <= none || v >= lo) && (hi <= none || v <= hi);
    } else if (numeric(t)) {
        v = num(db, recno, p->field);
        ok = (!*p->value[0] || v >= atof(p->value[0])) && (!*p->value[1] || v <= atof(p->value[1]));
    } else return 1;
    return ok ^ !!p->not_;
}

/* the enabled filters as tokens: a filter index, or ( ) AND OR; AND binds before OR */
enum { LP = -1, RP = -2, AND = -3, OR = -4 };
static int tok[32], ntok, pos, *val;

static int expr(void);
static int prim(void)
{
    if (pos < ntok && tok[pos] == LP) {
        pos++;
        int v = expr();
        if (pos < ntok && tok[pos] == RP) pos++;
        return v;
    }
    return pos < ntok ? val[tok[pos++]] : 1;
}
static int terms(void) { int v = prim(); while (pos < ntok && tok[pos] == AND) { pos++; v &= prim(); } return v; }
static int expr(void) { int v = terms(); while (pos < ntok && tok[pos] == OR) { pos++; v |= terms(); } return v; }

/* sort keys of the rows: a text or a number per level, by record number */
static double *skey;
static char **stxt;
static int snlev, sdir[3];

static int cmp(const void *a, const void *b)
{
    int x = *(const int *)a, y = *(const int *)b;
    for (int l = 0; l < snlev; l++) {
        int i = x * 3 + l, j = y * 3 + l;
        int c = stxt[i] ? strcasecmp(stxt[i], stxt[j]) : (skey[i] > skey[j]) - (skey[i] < skey[j]);
        if (c) return sdir[l] ? c : -c;
    }
    return (x > y) - (x < y);
}

static int sortable(DB *db, int f)
{
    int t = ftype(db, f);
    return f == -1 || textual(t) || numeric(t);
}

void hb_recompute_range(DB *db)
{
    Filter *fl = db->s.filter;
    int n = 0, k = 0, depth = 0, vals[HB_FILTERS], lo[HB_FILTERS], hi[HB_FILTERS], sf[3];
    int qf = db->s.quickfield, quick = *db->quick && qf >= 0 && qf < HB_FIELDS;
    db->range = realloc(db->range, (db->nrec + 1) * sizeof(int));
    ntok = 0;
    for (int i = 0; i < HB_FILTERS; i++) if (fl[i].enabled) {
        if (k++) tok[ntok++] = fl[i].or_ ? OR : AND;
        if (fl[i].lparen) tok[ntok++] = LP, depth++;
        tok[ntok++] = i;
        if (fl[i].rparen && depth) tok[ntok++] = RP, depth--;
        span(&fl[i], &lo[i], &hi[i]);
    }
    for (int r = 0; r < db->nrec; r++) {
        if (!hb_nest_lists(db, r)) continue;
        for (int i = 0; i < HB_FILTERS; i++) if (fl[i].enabled) vals[i] = test(db, r, &fl[i], lo[i], hi[i]);
        val = vals; pos = 0;
        if (ntok && !expr()) continue;
        if (quick) {
            char *s = hb_text(db, &db->rec[r], r, qf);
            int ok = match(s, db->quick, 0, 0);
            free(s);
            if (!ok) continue;
        }
        db->range[n++] = r;
    }
    db->nrange = n;
    snlev = 0;
    for (int l = 0; l < 3; l++) {
        int f = db->s.sort.field[l];
        if (f >= 0 && f < HB_FIELDS && sortable(db, f)) sf[snlev] = f, sdir[snlev++] = db->s.sort.dir[l] == 1;
    }
    if (!snlev || n < 2) return;
    skey = calloc(db->nrec * 3, sizeof *skey);
    stxt = calloc(db->nrec * 3, sizeof *stxt);
    for (int i = 0; i < n; i++)
        for (int l = 0, r = db->range[i]; l < snlev; l++) {
            if (textual(ftype(db, sf[l]))) stxt[r * 3 + l] = hb_text(db, &db->rec[r], r, sf[l]);
            else skey[r * 3 + l] = num(db, r, sf[l]);
        }
    qsort(db->range, n, sizeof(int), cmp);
    for (int i = 0; i < db->nrec * 3; i++) free(stxt[i]);
    free(stxt); free(skey);
}

/* ---- views ---- */
static View *view(int slot, int v, DB **pdb)
{
    DB *db = hb_slot(slot);
    if (pdb) *pdb = db;
    return db && v >= 0 && v < db->s.nviews ? &db->s.view[v] : NULL;
}

/* appends a view showing what the list shows now: the active view's columns (or the master's), master sort/filters */
static int addview(Settings *s, const View *from, const char *name)
{
    if (s->nviews >= HB_VIEWS) return -1;
    View *a = s->nviews > 0 && s->activeview >= 0 && s->activeview < s->nviews ? &s->view[s->activeview] : NULL;
    View *v = &s->view[s->nviews];
    if (from || a) *v = from ? *from : *a;
    else {
        memset(v, 0, sizeof *v);
        for (int f = 0; f < HB_FIELDS; f++)
            v->order[f] = s->order[f], v->pixels[f] = s->field[f].width, v->visible[f] = v->exportable[f] = 1;
    }
    if (!from) {
        v->action = 0; v->liveupdate = 1; *v->jumpdb = 0;
        v->sort = s->sort;
        memcpy(v->filter, s->filter, sizeof v->filter);
    }
    hb_copy(v->name, name, sizeof v->name);
    return s->nviews++;
}

/* a new database starts with one view */
void hb_views_init(Settings *s) { addview(s, NULL, "Default View"); }

/* the active view's sort and filters become the list's */
static void apply(DB *db)
{
    View *v = hb_activeview(db);
    if (v) {
        db->s.sort = v->sort;
        memcpy(db->s.filter, v->filter, sizeof v->filter);
    }
    hb_recompute_range(db);
}

DGETI(numViews, nviews, 0)
DGETI(getSearchField, findfield, -1)
DGETI(getSearchIsCaseSensitive, findcase, 0)
DGETI(getSearchFieldStartsWith, findstarts, 0)

/* withExtra 1: an "Edit Views..." entry follows the names */
JNIFN(jobjectArray, getViewNames)(JARGS, jint slot, jint extra)
{
    LOCK;
    DB *db = hb_slot(slot);
    int n = db ? db->s.nviews : 0;
    jobjectArray r = hb_strarr_new(env, n + (extra != 0));
    for (int i = 0; i < n; i++) hb_strarr_set(env, r, i, db->s.view[i].name);
    if (extra) hb_strarr_set(env, r, n, "Edit Views...");
    UNLOCK;
    return r;
}

JNIFN(jint, currentActiveView)(JARGS, jint slot)
{
    LOCK;
    DB *db = hb_slot(slot);
    jint r = db && db->s.activeview < db->s.nviews ? db->s.activeview : 0;
    UNLOCK;
    return r;
}

/* 0 switched, 1 the view switches to another database (getViewJumpToDatabaseFileName), -1 no such view */
JNIFN(jint, setActiveView)(JARGS, jint slot, jint vi)
{
    LOCK;
    DB *db;
    View *v = view(slot, vi, &db);
    jint r = !v ? -1 : v->action == 1;
    if (r == 0) { db->s.activeview = vi; apply(db); }
    UNLOCK;
    return r;
}

JNIFN(jstring, getViewJumpToDatabaseFileName)(JARGS, jint slot, jint vi)
{
    LOCK;
    DB *db;
    View *v = view(slot, vi, &db);
    char dir[1024], out[1100] = "", *e;
    if (v && *v->jumpdb) {
        hb_copy(dir, db->path, sizeof dir);
        if ((e = strrchr(dir, '/'))) { *e = 0; hb_find_by_name(dir, v->jumpdb, NULL, out, sizeof out); }
    }
    jstring r = hb_str(env, out);
    UNLOCK;
    return r;
}

#define VGETI(name, member) JNIFN(jint, name)(JARGS, jint slot, jint vi) \
    { LOCK; View *v = view(slot, vi, NULL); jint r = v ? v->member : 0; UNLOCK; return r; }
#define VSETI(name, member) JNIFN(jint, name)(JARGS, jint slot, jint vi, jint x) \
    { LOCK; View *v = view(slot, vi, NULL); if (v) v->member = x; UNLOCK; return v != NULL; }
#define VGETS(name, member) JNIFN(jstring, name)(JARGS, jint slot, jint vi) \
    { LOCK; View *v = view(slot, vi, NULL); jstring r = hb_str(env, v ? v->member : ""); UNLOCK; return r; }
#define VSETS(name, member) JNIFN(jint, name)(JARGS, jint slot, jint vi, jstring js) \
    { LOCK; View *v = view(slot, vi, NULL); char *s = hb_jstr(env, js); if (v) hb_copy(v->member, s, sizeof v->member); \
      free(s); UNLOCK; return v != NULL; }
/* by field number */
#define VFGET(name, member) JNIFN(jint, name)(JARGS, jint slot, jint vi, jint f) \
    { LOCK; View *v = view(slot, vi, NULL); jint r = v && f >= 0 && f < HB_FIELDS ? v->member[f] : 0; UNLOCK; return r; }
#define VFSET(name, member) JNIFN(jint, name)(JARGS, jint slot, jint vi, jint f, jint x) \
    { LOCK; View *v = view(slot, vi, NULL); int ok = v && f >= 0 && f < HB_FIELDS; if (ok) v->member[f] = x; \
      UNLOCK; return ok; }

VGETI(getViewAction, action)
VSETI(setViewAction, action)
VGETI(LiveUpdate, liveupdate)
VSETI(setLiveUpdate, liveupdate)
VGETS(getViewName, name)
VSETS(setViewName, name)
VGETS(getViewJumpToDatabase, jumpdb)
VSETS(setViewJumpToDatabase, jumpdb)
VFGET(viewFieldPixelsShown, pixels)
VFSET(setViewFieldPixelsShown, pixels)
VFGET(viewFieldVisible, visible)
VFSET(setViewFieldVisible, visible)
VFGET(viewFieldExport, exportable)
VFSET(setViewFieldExport, exportable)

JNIFN(jint, createNewView)(JARGS, jint slot)
{
    LOCK;
    DB *db = hb_slot(slot);
    jint r = db ? addview(&db->s, NULL, "New View") : -1;
    UNLOCK;
    return r;
}

JNIFN(jint, CloneView)(JARGS, jint slot, jint vi)
{
    LOCK;
    DB *db;
    View *v = view(slot, vi, &db);
    char name[48];
    if (v) snprintf(name, sizeof name, "Copy of %s", v->name);
    jint r = v ? addview(&db->s, v, name) : -1;
    UNLOCK;
    return r;
}

JNIFN(jint, DeleteView)(JARGS, jint slot, jint vi)
{
    LOCK;
    DB *db;
    View *v = view(slot, vi, &db);
    if (v) {
        Settings *s = &db->s;
        memmove(v, v + 1, (s->nviews - vi - 1) * sizeof *v);
        s->nviews--;
        if (vi < s->activeview) s->activeview--;
        else if (vi == s->activeview) {
            if (s->activeview >= s->nviews && s->activeview > 0) s->activeview--;
            apply(db);
        }
    }
    UNLOCK;
    return v != NULL;
}

static jint moveview(jint slot, jint vi, int to)
{
    LOCK;
    DB *db;
    View *v = view(slot, vi, &db), *w = view(slot, to, NULL);
    if (v && w) {
        View t = *v; *v = *w; *w = t;
        if (db->s.activeview == vi) db->s.activeview = to;
        else if (db->s.activeview == to) db->s.activeview = vi;
    }
    UNLOCK;
    return v && w;
}

JNIFN(jint, MoveViewUp)(JARGS, jint slot, jint vi) { return moveview(slot, vi, vi - 1); }
JNIFN(jint, MoveViewDown)(JARGS, jint slot, jint vi) { return moveview(slot, vi, vi + 1); }

JNIFN(jobjectArray, getViewFieldsList)(JARGS, jint slot, jint vi)
{
    LOCK;
    DB *db;
    View *v = view(slot, vi, &db);
    jobjectArray r = hb_strarr_new(env, HB_FIELDS);
    for (int i = 0; v && i < HB_FIELDS; i++) hb_strarr_set(env, r, i, db->s.field[v->order[i]].name);
    UNLOCK;
    return r;
}

JNIFN(jintArray, getViewFieldNums)(JARGS, jint slot, jint vi)
{
    LOCK;
    View *v = view(slot, vi, NULL);
    int o[HB_FIELDS] = { 0 };
    if (v) memcpy(o, v->order, sizeof o);
    jintArray r = hb_intarr(env, o, HB_FIELDS);
    UNLOCK;
    return r;
}

/* direction 0 up, 1 down */
JNIFN(jint, MoveViewField)(JARGS, jint slot, jint vi, jint p, jint dir)
{
    LOCK;
    View *v = view(slot, vi, NULL);
    int to = dir ? p + 1 : p - 1, ok = v && p >= 0 && p < HB_FIELDS && to >= 0 && to < HB_FIELDS;
    if (ok) { int t = v->order[p]; v->order[p] = v->order[to]; v->order[to] = t; }
    UNLOCK;
    return ok;
}

/* ---- sorting ---- */
static void setsort(Sort *s, jint f1, jint d1, jint f2, jint d2, jint f3, jint d3)
{
    s->field[0] = f1; s->dir[0] = d1; s->field[1] = f2; s->dir[1] = d2; s->field[2] = f3; s->dir[2] = d3;
}

JNIFN(jint, getSortField)(JARGS, jint slot, jint l)
{
    LOCK;
    DB *db = hb_slot(slot);
    jint r = db && l >= 0 && l < 3 ? db->s.sort.field[l] : -1;
    UNLOCK;
    return r;
}

JNIFN(jint, getSortDirection)(JARGS, jint slot, jint l)
{
    LOCK;
    DB *db = hb_slot(slot);
    jint r = db && l >= 0 && l < 3 ? db->s.sort.dir[l] : 1;
    UNLOCK;
    return r;
}

JNIFN(jint, setSorting)(JARGS, jint slot, jint f1, jint d1, jint f2, jint d2, jint f3, jint d3)
{
    LOCK;
    DB *db = hb_slot(slot);
    if (db) { setsort(&db->s.sort, f1, d1, f2, d2, f3, d3); hb_recompute_range(db); }
    UNLOCK;
    return db != NULL;
}

JNIFN(jint, getViewSortField)(JARGS, jint slot, jint vi, jint l)
{
    LOCK;
    View *v = view(slot, vi, NULL);
    jint r = v && l >= 0 && l < 3 ? v->sort.field[l] : -1;
    UNLOCK;
    return r;
}

JNIFN(jint, getViewSortDirection)(JARGS, jint slot, jint vi, jint l)
{
    LOCK;
    View *v = view(slot, vi, NULL);
    jint r = v && l >= 0 && l < 3 ? v->sort.dir[l] : 1;
    UNLOCK;
    return r;
}

/* the active view's sort applies at once */
JNIFN(jint, setViewSorting)(JARGS, jint slot, jint vi, jint f1, jint d1, jint f2, jint d2, jint f3, jint d3)
{
    LOCK;
    DB *db;
    View *v = view(slot, vi, &db);
    if (v) {
        setsort(&v->sort, f1, d1, f2, d2, f3, d3);
        if (vi == db->s.activeview) { db->s.sort = v->sort; hb_recompute_range(db); }
    }
    UNLOCK;
    return v != NULL;
}

/* -1 (no field) is sortable; images, links, headings and external fields are not */
JNIFN(jint, isSortable)(JARGS, jint slot, jint f)
{
    LOCK;
    DB *db = hb_slot(slot);
    jint r = db && sortable(db, f);
    UNLOCK;
    return r;
}

/* ---- quick search and find ---- */
JNIFN(jint, setQuickSearchText)(JARGS, jint slot, jstring js)
{
    LOCK;
    DB *db = hb_slot(slot);
    char *s = hb_jstr(env, js);
    if (db) { hb_copy(db->quick, s, sizeof db->quick); hb_recompute_range(db); }
    free(s);
    UNLOCK;
    return db ? 1 : -1;
}

GETSTR(getSearchFieldText, findtext)

/* field -1 = all fields */
JNIFN(jint, setSearchParams)(JARGS, jint slot, jstring js, jint f, jint cs, jint starts)
{
    LOCK;
    DB *db = hb_slot(slot);
    char *s = hb_jstr(env, js);
    if (db) {
        hb_copy(db->s.findtext, s, sizeof db->s.findtext);
        db->s.findfield = f >= 0 && f < HB_FIELDS ? f : -1;
        db->s.findcase = cs; db->s.findstarts = starts;
    }
    free(s);
    UNLOCK;
    return db != NULL;
}

/* the first row from start on whose find field (or any field) matches, or -1 */
JNIFN(jint, performSearch)(JARGS, jint slot, jint start)
{
    LOCK;
    DB *db = hb_slot(slot);
    jint r = -1;
    for (int row = start > 0 ? start : 0; db && r < 0 && row < db->nrange; row++) {
        int rec = db->range[row], f0 = db->s.findfield, all = f0 < 0;
        for (int f = all ? 0 : f0; r < 0 && f < (all ? HB_FIELDS : f0 + 1); f++) {
            int t = ftype(db, f);
            if (!textual(t) && !numeric(t)) continue;
            char *s = hb_text(db, &db->rec[rec], rec, f);
            if (match(s, db->s.findtext, db->s.findcase == 1, db->s.findstarts == 1)) r = row;
            free(s);
        }
    }
    UNLOCK;
    return r;
}

/* ---- filters: the working set of the database hb_filterdb ---- */
static void setfield(Filter *p, int f);
static Filter *flt(int i) { return i >= 0 && i < HB_FILTERS ? &hb_filter[i] : NULL; }
static DB *fdb(void) { return hb_filterdb >= 0 && hb_filterdb < HB_SLOTS && hb_db[hb_filterdb].open ? &hb_db[hb_filterdb] : NULL; }

JNIFN(jint, setValuesFromMasterRecord)(JARGS, jint slot)
{
    LOCK;
    DB *db = hb_slot(slot);
    if (db) { hb_filterdb = slot; memcpy(hb_filter, db->s.filter, sizeof hb_filter); }
    UNLOCK;
    return db != NULL;
}

JNIFN(jint, setValuesFromView)(JARGS, jint slot, jint vi)
{
    LOCK;
    View *v = view(slot, vi, NULL);
    if (v) { hb_filterdb = slot; memcpy(hb_filter, v->filter, sizeof hb_filter); }
    UNLOCK;
    return v != NULL;
}

JNIFN(jint, saveValuesToMasterRecord)(JARGS, jint slot)
{
    LOCK;
    DB *db = hb_slot(slot);
    if (db) { memcpy(db->s.filter, hb_filter, sizeof hb_filter); hb_recompute_range(db); }
    UNLOCK;
    return db != NULL;
}

/* the active view's filters apply at once */
JNIFN(jint, saveValuesToView)(JARGS, jint slot, jint vi)
{
    LOCK;
    DB *db;
    View *v = view(slot, vi, &db);
    if (v) {
        memcpy(v->filter, hb_filter, sizeof hb_filter);
        if (vi == db->s.activeview) { memcpy(db->s.filter, hb_filter, sizeof hb_filter); hb_recompute_range(db); }
    }
    UNLOCK;
    return v != NULL;
}

JNIFN(jint, saveCopyOfFilter)(JARGS, jint i)
{
    LOCK;
    Filter *p = flt(i);
    if (p) hb_filterbak = *p, hb_filterbakidx = i;
    UNLOCK;
    return p != NULL;
}

JNIFN(jint, restoreCopyOfFilter)(JARGS)
{
    LOCK;
    hb_filter[hb_filterbakidx] = hb_filterbak;
    UNLOCK;
    return 1;
}

#define FGET(name, member, dflt) JNIFN(jint, name)(JARGS, jint i) \
    { LOCK; Filter *p = flt(i); jint r = p ? p->member : dflt; UNLOCK; return r; }
#define FSET(name, member) JNIFN(jint, name)(JARGS, jint i, jint x) \
    { LOCK; Filter *p = flt(i); if (p) p->member = x; UNLOCK; return p != NULL; }

FGET(isFilterEnabled, enabled, 0)
FGET(getFilterNot, not_, 0)
FSET(setFilterNot, not_)
FGET(getAndOrValue, or_, 0)
FSET(setAndOrValue, or_)
FGET(getCheckBoxValueOfFilter, checked, 0)
FSET(setFilterCheckBoxValue, checked)
FGET(getDateRangeOfFilter, daterange, 0)
FGET(getLeftParensValue, lparen, 0)
FGET(getRightParensValue, rparen, 0)
FGET(getFilterField, field, -1)

/* a filter enabled without a field gets the first column's, as the editor's field list shows first */
JNIFN(jint, setFilterEnabled)(JARGS, jint i, jint on)
{
    LOCK;
    Filter *p = flt(i);
    DB *db = fdb();
    if (p) p->enabled = on;
    if (p && on && p->field < 0 && db) setfield(p, hb_colorder(db)[0]);
    UNLOCK;
    return p != NULL;
}

JNIFN(jint, setFilterDateRange)(JARGS, jint i, jint code)
{
    LOCK;
    Filter *p = flt(i);
    int ok = p && code >= 0 && code <= 21;
    if (ok) p->daterange = code;
    UNLOCK;
    return ok;
}

JNIFN(jint, leftParensToggle)(JARGS, jint i)
{
    LOCK;
    Filter *p = flt(i);
    if (p) p->lparen = !p->lparen;
    UNLOCK;
    return p != NULL;
}

JNIFN(jint, rightParensToggle)(JARGS, jint i)
{
    LOCK;
    Filter *p = flt(i);
    if (p) p->rparen = !p->rparen;
    UNLOCK;
    return p != NULL;
}

/* another field starts with empty values */
static void setfield(Filter *p, int f)
{
    if (p->field == f) return;
    p->field = f;
    memset(p->value, 0, sizeof p->value); memset(p->xvalue, 0, sizeof p->xvalue);
    p->checked = p->daterange = p->date[0] = p->date[1] = 0;
    p->popup = p->time[0] = p->time[1] = -1;
}

JNIFN(jint, setFilterField)(JARGS, jint i, jint f)
{
    LOCK;
    Filter *p = flt(i);
    if (p) setfield(p, f);
    UNLOCK;
    return p != NULL;
}

/* text/bounds; for dates and times the button labels; for popups the entry */
JNIFN(jstring, getStringValueOfFilter)(JARGS, jint slot, jint i, jint k)
{
    LOCK;
    DB *db = hb_slot(slot);
    Filter *p = flt(i);
    char b[48] = "";
    if (p && k >= 0 && k < 2) {
        int t = ftype(db, p->field);
        if (t == FT_DATE) { hb_fmtdate(b, p->date[k]); if (!*b) strcpy(b, "No Date"); }
        else if (t == FT_TIME) { hb_fmttime(b, p->time[k]); if (!*b) strcpy(b, "No Time"); }
        else if (t == FT_POPUP && !*p->value[0]) strcpy(b, "No Value");
        else strcpy(b, p->value[k]);
    }
    jstring r = hb_str(env, b);
    UNLOCK;
    return r;
}

JNIFN(jint, setFilterValue)(JARGS, jint slot, jint i, jint k, jstring js)
{
    LOCK;
    Filter *p = flt(i);
    char *s = hb_jstr(env, js);
    int ok = p && k >= 0 && k < 2;
    if (ok) hb_copy(p->value[k], s, sizeof p->value[k]);
    free(s);
    UNLOCK;
    return ok;
}

/* popup index, -1 = No Value */
JNIFN(jint, setPopupValueOfFilter)(JARGS, jint slot, jint i, jint lh, jint f, jint idx)
{
    LOCK;
    DB *db = hb_slot(slot);
    Filter *p = flt(i);
    Field *fp = db && f >= 0 && f < HB_FIELDS ? &db->s.field[f] : NULL;
    if (p) {
        p->popup = fp && idx >= 0 && idx < fp->npopups ? idx : -1;
        hb_copy(p->value[0], p->popup >= 0 ? fp->popup[idx] : "", sizeof p->value[0]);
    }
    UNLOCK;
    return p != NULL;
}

JNIFN(jobjectArray, getDateRangeOptions)(JARGS)
{
    return hb_strarr(env, ranges, 22);
}

JNIFN(jstring, getXValueForDateFilter)(JARGS, jint i)
{
    LOCK;
    Filter *p = flt(i);
    jstring r = hb_str(env, p ? p->xvalue : "");
    UNLOCK;
    return r;
}

JNIFN(jint, setFilterDateXValue)(JARGS, jint i, jstring js)
{
    LOCK;
    Filter *p = flt(i);
    char *s = hb_jstr(env, js);
    if (p) hb_copy(p->xvalue, s, sizeof p->xvalue);
    free(s);
    UNLOCK;
    return p != NULL;
}

/* {month, day, year}; 1/1/1904 = No Date */
JNIFN(jintArray, getDateValueOfFilter)(JARGS, jint i, jint lh)
{
    LOCK;
    Filter *p = flt(i);
    jintArray r = hb_datearr(env, p && lh >= 0 && lh < 2 ? p->date[lh] : 0);
    UNLOCK;
    return r;
}

JNIFN(jint, setDateFilterValue)(JARGS, jint i, jint lh, jint m, jint d, jint y)
{
    LOCK;
    Filter *p = flt(i);
    int ok = p && lh >= 0 && lh < 2;
    if (ok) p->date[lh] = hb_days(m, d, y);
    UNLOCK;
    return ok;
}

/* {hour, minute, second}; hour -1 = No Time */
JNIFN(jintArray, getTimeValueOfFilter)(JARGS, jint i, jint lh)
{
    LOCK;
    Filter *p = flt(i);
    jintArray r = hb_timearr(env, p && lh >= 0 && lh < 2 ? p->time[lh] : -1);
    UNLOCK;
    return r;
}

JNIFN(jint, setTimeFilterValue)(JARGS, jint i, jint lh, jint h, jint m, jint s)
{
    LOCK;
    Filter *p = flt(i);
    int ok = p && lh >= 0 && lh < 2;
    if (ok) p->time[lh] = hb_secs(h, m, s);
    UNLOCK;
    return ok;
}

/* e.g. Name Contains "ab", Age Is Between 1 and 5, Due Is Last 7 Days */
JNIFN(jstring, GetFilterDescription)(JARGS, jint i)
{
    LOCK;
    DB *db = fdb();
    Filter *p = flt(i);
    char b[256] = "Not Enabled", lo[48], hi[48], rg[32], *x;
    if (p && db && p->field >= 0 && p->field < HB_FIELDS) {
        const char *n = db->s.field[p->field].name, *is = p->not_ ? "Is Not" : "Is";
        int t = ftype(db, p->field);
        if (textual(t)) snprintf(b, sizeof b, "%s %s \"%s\"", n, p->not_ ? "Does Not Contain" : "Contains", p->value[0]);
        else if (t == FT_CHECK) snprintf(b, sizeof b, "%s %s %s", n, is, p->checked ? "Checked" : "Unchecked");
        else if (t == FT_POPUP)
            snprintf(b, sizeof b, "%s %s Equal To \"%s\"", n, is, *p->value[0] ? p->value[0] : "No Value");
        else if (t == FT_DATE && p->daterange > 0 && p->daterange <= 21) {
            hb_copy(rg, ranges[p->daterange], sizeof rg);
            if ((x = strchr(rg, 'X'))) { *x = 0; snprintf(lo, sizeof lo, "%s%s%s", rg, p->xvalue, x + 1); hb_copy(rg, lo, sizeof rg); }
            snprintf(b, sizeof b, "%s %s %s", n, is, rg);
        } else if (t == FT_DATE || t == FT_TIME) {
            if (t == FT_DATE) hb_fmtdate(lo, p->date[0]), hb_fmtdate(hi, p->date[1]);
            else hb_fmttime(lo, p->time[0]), hb_fmttime(hi, p->time[1]);
            const char *none = t == FT_DATE ? "No Date" : "No Time";
            snprintf(b, sizeof b, "%s %s Between %s and %s", n, is, *lo ? lo : none, *hi ? hi : none);
        } else if (numeric(t)) snprintf(b, sizeof b, "%s %s Between %s and %s", n, is, p->value[0], p->value[1]);
        else hb_copy(b, n, sizeof b);
    }
    jstring r = hb_str(env, b);
    UNLOCK;
    return r;
}
