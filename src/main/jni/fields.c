/* Fields: definitions, column order and widths, type conversion, popup lists. */
#include "handbase.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

static const char *typenames[] = { "Not-Used", "Text", "Integer", "Float", "Pop-Up", "Check-Box", "Unique", "Signature",
    "Date", "Time", "Link", "Linked", "Note", "Heading", "DB Popup", "Calculated", "Relationship", "Conditional",
    "External" };
static const char *typedescs[] = {
    "This field is not used.",
    "Free text of up to the maximum number of characters.",
    "A whole number.",
    "A number with a fixed number of decimal places.",
    "One value chosen from the field's popup list.",
    "A box that is either checked or not.",
    "A number given automatically to each record.",
    "A drawing or signature of 160 by 100 pixels.",
    "A date.",
    "A time of day.",
    "Shows the records of another database linked to this record.",
    "Ties this record to its parent record in another database.",
    "Long free text.",
    "A heading that separates fields on the record screen.",
    "A value picked from a record of another database.",
    "A value calculated by a formula from other fields.",
    "Shows a value from a matching record of another database.",
    "Shows one of two values depending on a comparison.",
    "Data kept outside this application." };

/* field f of the slot's database, or NULL */
Field *hb_fld(int slot, int f, DB **pdb)
{
    DB *db = hb_slot(slot);
    if (pdb) *pdb = db;
    return db && f >= 0 && f < HB_FIELDS ? &db->s.field[f] : NULL;
}

View *hb_activeview(DB *db)
{
    return db->s.nviews > 0 && db->s.activeview >= 0 && db->s.activeview < db->s.nviews ? &db->s.view[db->s.activeview] : NULL;
}

int *hb_colorder(DB *db)
{
    View *v = hb_activeview(db);
    return v ? v->order : db->s.order;
}

static int colwidth(DB *db, int f)
{
    int t = db->s.field[f].type;
    View *v = hb_activeview(db);
    if (t == FT_UNUSED || t == FT_HEADING || t == FT_EXTERNAL) return 0;
    return v ? v->pixels[f] : db->s.field[f].width;
}

/* ---- int / string field properties ---- */

GETI(getFieldType, type, 0)
GETI(isFieldVisible, visible, 0)
SETI(setFieldVisible, visible)
GETI(isFieldExportable, exportable, 0)
SETI(setFieldExportable, exportable)
GETI(isFieldEncrypted, encrypted, 0)
SETI(setFieldEncrypted, encrypted)
GETI(getFieldMaxChars, maxchars, 0)
SETI(setFieldMaxChars, maxchars)
GETI(popupsAppend, popupsappend, 0)
SETI(setPopupsAppend, popupsappend)
GETI(defaultValueField, deffield, -1)
SETI(setDefaultValueField, deffield)
GETI(defaultValueChecked, defchecked, 0)
SETI(setDefaultValueChecked, defchecked)
GETI(defaultValueDate, defdate, 0)
SETI(setDefaultValueDate, defdate)
GETI(defaultValueTime, deftime, 0)
SETI(setDefaultValueTime, deftime)
GETI(getNumberOfDecimalPlaces, decimals, 2)
SETI(setNumberOfDecimalPlaces, decimals)
GETI(getResultFormat, resultformat, 0)
SETI(setResultFormat, resultformat)
GETI(getDefaultPopupValue, defpopup, -1)
SETI(setDefaultPopupValue, defpopup)
GETS(getFieldName, name)
SETS(setFieldName, name)
GETS(defaultValueString, defstr)
SETS(setDefaultValueString, defstr)

JNIFN(jint, setFieldType)(JARGS, jint slot, jint f, jint t)
{
    LOCK;
    Field *p = hb_fld(slot, f, NULL);
    if (p && t >= 0 && t <= FT_EXTERNAL) p->type = t;
    UNLOCK;
    return p ? 1 : 0;
}

/* the width of the list column: the active view's pixels when a view is active */
JNIFN(jint, getFieldWidth)(JARGS, jint slot, jint f)
{
    LOCK;
    DB *db;
    Field *p = hb_fld(slot, f, &db);
    View *v = p ? hb_activeview(db) : NULL;
    jint r = !p ? 0 : v ? v->pixels[f] : p->width;
    UNLOCK;
    return r;
}


JNIFN(void, setFieldWidth)(JARGS, jint slot, jint f, jint w)
{
    LOCK;
    DB *db;
    Field *p = hb_fld(slot, f, &db);
    if (p) {
        View *v = hb_activeview(db);
        p->width = w;
        if (v) v->pixels[f] = w;
    }
    UNLOCK;
}

JNIFN(jstring, getFieldTypeString)(JARGS, jint slot, jint f)
{
    LOCK;
    Field *p = hb_fld(slot, f, NULL);
    jstring r = hb_str(env, p ? typenames[p->type] : "");
    UNLOCK;
    return r;
}

JNIFN(jstring, GetFieldTypeDescriptionString)(JARGS, jint t)
{
    return hb_str(env, t >= 0 && t <= FT_EXTERNAL ? typedescs[t] : "");
}

JNIFN(jstring, getDefaultPopupString)(JARGS, jint slot, jint f)
{
    LOCK;
    Field *p = hb_fld(slot, f, NULL);
    jstring r = hb_str(env, p && p->defpopup >= 0 && p->defpopup < p->npopups ? p->popup[p->defpopup] : "No Value");
    UNLOCK;
    return r;
}

/* a calculated field is treated as the type of its result format */
JNIFN(jint, getFieldTypeTreatCalculatedAs)(JARGS, jint slot, jint f)
{
    static const int as[] = { FT_FLOAT, FT_INT, FT_TIME, FT_DATE, FT_FLOAT, FT_FLOAT, FT_FLOAT };
    LOCK;
    Field *p = hb_fld(slot, f, NULL);
    jint r = !p ? 0 : p->type != FT_CALC ? p->type : p->resultformat >= 0 && p->resultformat <= 6 ? as[p->resultformat] : FT_FLOAT;
    UNLOCK;
    return r;
}

/* ---- field lists ---- */
JNIFN(jintArray, getFieldNums)(JARGS, jint slot)
{
    LOCK;
    DB *db = hb_slot(slot);
    int v[HB_FIELDS] = { 0 };
    if (db) memcpy(v, hb_colorder(db), sizeof v);
    jintArray r = hb_intarr(env, v, HB_FIELDS);
    UNLOCK;
    return r;
}

/* what: 0 types, 1 widths, 2 visible on the record screen, 3 typing limits, all by column */
static jintArray colints(JNIEnv *env, jint slot, int what)
{
    LOCK;
    DB *db = hb_slot(slot);
    int v[HB_FIELDS] = { 0 };
    for (int c = 0; db && c < HB_FIELDS; c++) {
        int f = hb_colorder(db)[c];
        Field *p = &db->s.field[f];
        View *vw = hb_activeview(db);
        if (what == 0) v[c] = p->type;
        else if (what == 1) v[c] = colwidth(db, f);
        else if (what == 2) v[c] = p->type != FT_UNUSED && p->type != FT_EXTERNAL && p->visible && (!vw || vw->visible[f]);
        else v[c] = p->type == FT_TEXT || p->type == FT_DBPOPUP ? p->maxchars : p->type == FT_INT ? 11
                  : p->type == FT_FLOAT ? 20 : p->type == FT_NOTE ? 4000 : 254;
    }
    jintArray r = hb_intarr(env, v, HB_FIELDS);
    UNLOCK;
    return r;
}

JNIFN(jintArray, getFieldTypes)(JARGS, jint slot) { return colints(env, slot, 0); }
JNIFN(jintArray, getFieldWidths)(JARGS, jint slot) { return colints(env, slot, 1); }
JNIFN(jintArray, getFieldsVisible)(JARGS, jint slot) { return colints(env, slot, 2); }
JNIFN(jintArray, getFieldsTextMaxSize)(JARGS, jint slot, jint unused) { return colints(env, slot, 3); }

JNIFN(jint, numberOfVisibleFields)(JARGS, jint slot)
{
    LOCK;
    DB *db = hb_slot(slot);
    int n = 0;
    for (int c = 0; db && c < HB_FIELDS; c++) n += colwidth(db, hb_colorder(db)[c]) > 0;
    UNLOCK;
    return n;
}

/* field names by column (bycol) or by field number, after the entry first if not NULL (position = field + 1) */
static jobjectArray names(JNIEnv *env, jint slot, const char *first, int bycol)
{
    LOCK;
    DB *db = hb_slot(slot);
    int k = first != NULL;
    jobjectArray r = hb_strarr_new(env, HB_FIELDS + k);
    if (k) hb_strarr_set(env, r, 0, first);
    for (int c = 0; db && c < HB_FIELDS; c++) hb_strarr_set(env, r, c + k, db->s.field[bycol ? hb_colorder(db)[c] : c].name);
    UNLOCK;
    return r;
}

/* lead 2 = "All Fields" first and then physical order (FindView) */
JNIFN(jobjectArray, getFieldNames)(JARGS, jint slot, jint unused, jint lead) { return lead == 2 ? names(env, slot, "All Fields", 0) : names(env, slot, NULL, 1); }
/* lead 1 = a "None" entry first */
JNIFN(jobjectArray, getFieldNamesPhysicalOrder)(JARGS, jint slot, jint unused, jint lead) { return names(env, slot, lead == 1 ? "None" : NULL, 0); }

static jint movefield(jint slot, jint pos, int to)
{
    LOCK;
    DB *db = hb_slot(slot);
    int ok = db && pos >= 0 && pos < HB_FIELDS && to >= 0 && to < HB_FIELDS;
    if (ok) { int *o = hb_colorder(db), t = o[pos]; o[pos] = o[to]; o[to] = t; }
    UNLOCK;
    return ok;
}

JNIFN(jint, MoveFieldUp)(JARGS, jint slot, jint pos) { return movefield(slot, pos, pos - 1); }
JNIFN(jint, MoveFieldDown)(JARGS, jint slot, jint pos) { return movefield(slot, pos, pos + 1); }

DGETI(getQuickSearchField, quickfield, -1)

JNIFN(jint, setQuickSearchField)(JARGS, jint slot, jint f)
{
    LOCK;
    DB *db = hb_slot(slot);
    if (db && f >= -1 && f < HB_FIELDS && f != db->s.quickfield) {
        db->s.quickfield = f;
        if (*db->quick) hb_recompute_range(db);
    }
    UNLOCK;
    return db ? 1 : 0;
}

JNIFN(jint, recalcAndResort)(JARGS, jint slot)
{
    LOCK;
    DB *db = hb_slot(slot);
    if (db) hb_recompute_range(db);
    UNLOCK;
    return db ? 1 : 0;
}

/* ---- type conversion ---- */
int hb_stores(int t)   /* types whose values live in the record */
{
    return t == FT_TEXT || t == FT_INT || t == FT_FLOAT || t == FT_POPUP || t == FT_CHECK || t == FT_IMAGE
        || t == FT_DATE || t == FT_TIME || t == FT_NOTE || t == FT_DBPOPUP;
}

/* value of field f (of its current type) as type t: malloc'd stored form (NULL = empty); *lost set when data is lost */
static char *convert(DB *db, Record *r, int recno, int f, int t, int maxchars, int *lost)
{
    Field *p = &db->s.field[f];
    int from = p->type;
    if (from == FT_IMAGE || t == FT_IMAGE) { if (r->v[f].len && from != t) *lost = 1; return NULL; }
    char *s = hb_text(db, r, recno, f), *o = NULL, *e;
    if (!*s || !hb_stores(t)) { if (*s && hb_stores(from)) *lost = 1; free(s); return NULL; }
    switch (t) {
    case FT_TEXT: case FT_DBPOPUP:
        if ((int)strlen(s) > maxchars) { *lost = 1; s[maxchars] = 0; }
        o = strdup(s);
        break;
    case FT_NOTE: o = strdup(s); break;
    case FT_POPUP: {
        int k = 0;
        while (k < p->npopups && strcmp(p->popup[k], s)) k++;
        if (k == p->npopups) *lost = 1; else o = strdup(s);
        break; }
    case FT_INT: case FT_FLOAT: case FT_CHECK: {
        for (e = s; *e; e++) if (*e == ',') *e = '.';
        double d = strtod(s, &e);
        if (e == s || *e || (t != FT_FLOAT && d != (long)d) || (t == FT_CHECK && d != 0 && d != 1)) *lost = 1;
        if (e == s) break;
        o = malloc(32);
        if (t == FT_FLOAT) snprintf(o, 32, "%.15g", d);
        else snprintf(o, 32, "%ld", t == FT_CHECK ? d != 0 : (long)d);
        break; }
    case FT_DATE: {
        int d = hb_parsedate(s);
        if (d <= 0) *lost = 1;
        else { o = malloc(16); snprintf(o, 16, "%d", d); }
        break; }
    case FT_TIME: {
        int d = hb_parsetime(s);
        if (d < 0) *lost = 1;
        else { o = malloc(16); snprintf(o, 16, "%d", d); }
        break; }
    }
    free(s);
    return o;
}

/* 1 same kind (no conversion), 0 data would be lost (ask), 2 convert without loss */
JNIFN(jint, canSwitchToFieldType)(JARGS, jint slot, jint f, jint t)
{
    LOCK;
    DB *db;
    Field *p = hb_fld(slot, f, &db);
    int lost = 0, any = 0;
    for (int i = 0; p && p->type != t && i < db->nrec && !lost; i++) {
        any |= db->rec[i].v[f].len > 0 || p->type == FT_UNIQUE || p->type == FT_CALC || p->type == FT_COND
               || p->type == FT_LINKED || p->type == FT_RELATION;
        free(convert(db, &db->rec[i], i, f, t, p->maxchars, &lost));
    }
    UNLOCK;
    return !p || p->type == t || !any ? 1 : lost ? 0 : 2;
}

JNIFN(jint, convertField)(JARGS, jint slot, jint f, jint t, jint maxchars)
{
    LOCK;
    DB *db;
    Field *p = hb_fld(slot, f, &db);
    int lost = 0;
    for (int i = 0; p && p->type != t && i < db->nrec; i++) {
        char *o = convert(db, &db->rec[i], i, f, t, maxchars, &lost);
        hb_set(&db->rec[i], f, o);
        free(o);
    }
    UNLOCK;
    return p ? 1 : 0;
}

/* a field set to encrypted keeps its type while records are encrypted */
JNIFN(jint, tryingToConvertEncryptedField)(JARGS, jint slot, jint f, jint t)
{
    LOCK;
    DB *db;
    Field *p = hb_fld(slot, f, &db);
    int enc = 0;
    for (int i = 0; p && p->encrypted && p->type != t && i < db->nrec; i++) enc |= db->rec[i].flags & REC_ENCRYPTED;
    UNLOCK;
    return enc ? 1 : 0;
}

/* ---- popup lists: a flat list in display order, a child follows its parent one level deeper ---- */
JNIFN(jobjectArray, getPopupValuesForField)(JARGS, jint slot, jint f)
{
    LOCK;
    Field *p = hb_fld(slot, f, NULL);
    jobjectArray r = hb_strarr_new(env, HB_POPUPS);
    for (int i = 0; p && i < p->npopups; i++) hb_strarr_set(env, r, i, p->popup[i]);
    UNLOCK;
    return r;
}

JNIFN(jintArray, getPopupLevelsForField)(JARGS, jint slot, jint f)
{
    LOCK;
    Field *p = hb_fld(slot, f, NULL);
    int v[HB_POPUPS] = { 0 };
    for (int i = 0; p && i < p->npopups; i++) v[i] = p->popuplevel[i];
    jintArray r = hb_intarr(env, v, HB_POPUPS);
    UNLOCK;
    return r;
}

GETI(getNumPopupsForField, npopups, 0)

static int subtree_end(Field *p, int i)  /* index after entry i and its children */
{
    int j = i + 1;
    while (j < p->npopups && p->popuplevel[j] > p->popuplevel[i]) j++;
    return j;
}

/* the new entry goes after the selected entry and its children, at its level; with no selection at the end */
JNIFN(jint, AddPopup)(JARGS, jint slot, jint f, jint after, jstring text)
{
    LOCK;
    Field *p = hb_fld(slot, f, NULL);
    int at = -1;
    if (p && p->npopups < HB_POPUPS) {
        char *s = hb_jstr(env, text);
        int sel = after >= 0 && after < p->npopups;
        at = sel ? subtree_end(p, after) : p->npopups;
        memmove(p->popup[at + 1], p->popup[at], (p->npopups - at) * HB_POPUPLEN);
        memmove(&p->popuplevel[at + 1], &p->popuplevel[at], p->npopups - at);
        hb_copy(p->popup[at], s, HB_POPUPLEN);
        p->popuplevel[at] = sel ? p->popuplevel[after] : 0;
        p->npopups++;
        free(s);
    }
    UNLOCK;
    return at;
}

JNIFN(jint, UpdatePopup)(JARGS, jint slot, jint f, jint i, jstring text)
{
    LOCK;
    Field *p = hb_fld(slot, f, NULL);
    int ok = p && i >= 0 && i < p->npopups;
    if (ok) { char *s = hb_jstr(env, text); hb_copy(p->popup[i], s, HB_POPUPLEN); free(s); }
    UNLOCK;
    return ok;
}

/* the entry goes; its children move up one level */
JNIFN(jint, DeletePopup)(JARGS, jint slot, jint f, jint i)
{
    LOCK;
    Field *p = hb_fld(slot, f, NULL);
    int ok = p && i >= 0 && i < p->npopups;
    if (ok) {
        for (int j = i + 1; j < subtree_end(p, i); j++) p->popuplevel[j]--;
        memmove(p->popup[i], p->popup[i + 1], (p->npopups - i - 1) * HB_POPUPLEN);
        memmove(&p->popuplevel[i], &p->popuplevel[i + 1], p->npopups - i - 1);
        p->npopups--;
        if (p->defpopup == i) p->defpopup = -1; else if (p->defpopup > i) p->defpopup--;
    }
    UNLOCK;
    return ok;
}

/* swap entries i and j, then keep every level at most one deeper than the entry above */
static int swappopups(jint slot, jint f, int i, int j)
{
    LOCK;
    Field *p = hb_fld(slot, f, NULL);
    int ok = p && i >= 0 && j >= 0 && i < p->npopups && j < p->npopups;
    if (ok) {
        char t[HB_POPUPLEN];
        signed char l = p->popuplevel[i];
        memcpy(t, p->popup[i], HB_POPUPLEN); memcpy(p->popup[i], p->popup[j], HB_POPUPLEN); memcpy(p->popup[j], t, HB_POPUPLEN);
        p->popuplevel[i] = p->popuplevel[j]; p->popuplevel[j] = l;
        for (int k = 0; k < p->npopups; k++)
            if (p->popuplevel[k] > (k ? p->popuplevel[k - 1] + 1 : 0)) p->popuplevel[k] = k ? p->popuplevel[k - 1] + 1 : 0;
    }
    UNLOCK;
    return ok;
}

JNIFN(jint, MovePopupUp)(JARGS, jint slot, jint f, jint i) { return swappopups(slot, f, i, i - 1); }
JNIFN(jint, MovePopupDown)(JARGS, jint slot, jint f, jint i) { return swappopups(slot, f, i, i + 1); }

/* indent (d 1) or outdent (d -1) an entry with its children */
static int shiftpopup(jint slot, jint f, int i, int d)
{
    LOCK;
    Field *p = hb_fld(slot, f, NULL);
    int ok = p && i >= 0 && i < p->npopups && p->popuplevel[i] + d >= 0 && p->popuplevel[i] + d <= 4
             && (d < 0 || (i > 0 && p->popuplevel[i] <= p->popuplevel[i - 1]));
    for (int j = i, e = ok ? subtree_end(p, i) : i; j < e; j++) {
        p->popuplevel[j] += d;
        if (p->popuplevel[j] > 4) p->popuplevel[j] = 4;
    }
    UNLOCK;
    return ok;
}

JNIFN(jint, PromotePopupValue)(JARGS, jint slot, jint f, jint i) { return shiftpopup(slot, f, i, 1); }
JNIFN(jint, DemotePopupValue)(JARGS, jint slot, jint f, jint i) { return shiftpopup(slot, f, i, -1); }

/* alphabetical among siblings; children stay under their parent */
static Field *sortp;
static int path(int i, int *out)  /* indices from the top-level ancestor down to i */
{
    int n = sortp->popuplevel[i] + 1;
    for (int k = 0; k < n; k++) out[k] = i;
    for (int k = n - 1, j = i; k >= 0 && j >= 0; j--) if (sortp->popuplevel[j] == k) out[k--] = j;
    return n;
}

static int cmppopup(const void *a, const void *b)
{
    int pa[HB_POPUPS], pb[HB_POPUPS], na = path(*(const int *)a, pa), nb = path(*(const int *)b, pb);
    for (int k = 0; k < na && k < nb; k++) {
        int c = strcasecmp(sortp->popup[pa[k]], sortp->popup[pb[k]]);
        if (!c) c = pa[k] - pb[k];
        if (c) return c;
    }
    return na - nb;
}

JNIFN(jint, SortPopups)(JARGS, jint slot, jint f)
{
    LOCK;
    Field *p = hb_fld(slot, f, NULL);
    if (p) {
        int idx[HB_POPUPS];
        Field *old = malloc(sizeof *old);
        *old = *p;
        for (int i = 0; i < p->npopups; i++) idx[i] = i;
        sortp = old;
        qsort(idx, p->npopups, sizeof *idx, cmppopup);
        for (int i = 0; i < p->npopups; i++) {
            memcpy(p->popup[i], old->popup[idx[i]], HB_POPUPLEN);
            p->popuplevel[i] = old->popuplevel[idx[i]];
            if (old->defpopup == idx[i]) p->defpopup = i;
        }
        free(old);
    }
    UNLOCK;
    return p ? 1 : 0;
}
