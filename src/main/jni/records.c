/* Records: display text, the list's rows, the record being edited, navigation and deletes. */
#include "handbase.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

char *hb_text(DB *db, const Record *r, int recno, int f)
{
    char b[64] = "";
    const char *v = hb_get(r, f);
    if (f < 0 || f >= HB_FIELDS || ((r->flags & REC_ENCRYPTED) && db->s.field[f].encrypted)) return strdup("");
    switch (db->s.field[f].type) {
    case FT_TEXT: case FT_INT: case FT_POPUP: case FT_NOTE: case FT_DBPOPUP: case FT_UNUSED: return strdup(v);
    case FT_FLOAT: if (*v) snprintf(b, sizeof b, "%.*f", db->s.field[f].decimals, atof(v)); break;
    case FT_CHECK: strcpy(b, strcmp(v, "1") ? "0" : "1"); break;
    case FT_UNIQUE: snprintf(b, sizeof b, "%u", r->uid ? r->uid : db->s.nextuid + 1); break;
    case FT_DATE: hb_fmtdate(b, atoi(v)); break;
    case FT_TIME: hb_fmttime(b, *v ? atoi(v) : -1); break;
    case FT_CALC: case FT_COND: return hb_calc_text(db, r, recno, f);
    case FT_LINKED: case FT_RELATION: return hb_link_text(db, r, recno, f);
    }
    return strdup(b);
}

static int today(int secs)  /* days of today, or seconds of now */
{
    time_t t = time(NULL);
    struct tm *tm = localtime(&t);
    return secs ? hb_secs(tm->tm_hour, tm->tm_min, tm->tm_sec) : hb_days(tm->tm_mon + 1, tm->tm_mday, tm->tm_year + 1900);
}

static void setint(Record *r, int f, int v)
{
    char b[16];
    snprintf(b, sizeof b, "%d", v);
    hb_set(r, f, b);
}

/* typed text into the stored form of the field's type */
void hb_store(DB *db, Record *r, int f, const char *s)
{
    Field *p = &db->s.field[f];
    char b[64], *e, *c;
    switch (p->type) {
    case FT_TEXT: case FT_DBPOPUP: {
        int n = strlen(s);
        if (p->maxchars > 0 && n > p->maxchars) {
            n = p->maxchars;
            while (n > 0 && ((unsigned char)s[n] & 0xC0) == 0x80) n--;
        }
        hb_setbin(r, f, s, n);
        break; }
    case FT_NOTE: case FT_POPUP: case FT_UNUSED: hb_set(r, f, s); break;
    case FT_INT: case FT_FLOAT: {
        hb_copy(b, s, sizeof b);
        for (c = b; *c; c++) if (*c == ',') *c = '.';
        double d = strtod(b, &e);
        if (e == b) { hb_set(r, f, NULL); break; }
        if (p->type == FT_FLOAT) snprintf(b, sizeof b, "%.15g", d); else snprintf(b, sizeof b, "%ld", (long)d);
        hb_set(r, f, b);
        break; }
    case FT_CHECK: hb_set(r, f, strcmp(s, "1") ? "0" : "1"); break;
    case FT_DATE: { int d = hb_parsedate(s); if (d > 0) setint(r, f, d); else hb_set(r, f, NULL); break; }
    case FT_TIME: { int t = hb_parsetime(s); if (t >= 0) setint(r, f, t); else hb_set(r, f, NULL); break; }
    }
}

/* ---- the list ---- */
JNIFN(jint, numberOfRecords)(JARGS, jint slot)
{
    LOCK;
    DB *db = hb_slot(slot);
    jint r = db ? db->nrec : 0;
    UNLOCK;
    return r;
}

JNIFN(jint, numberOfRecordsInRange)(JARGS, jint slot)
{
    LOCK;
    DB *db = hb_slot(slot);
    jint r = db ? db->nrange : 0;
    UNLOCK;
    return r;
}

JNIFN(jint, getRecordNumberForFilteredRecord)(JARGS, jint slot, jint row)
{
    LOCK;
    DB *db = hb_slot(slot);
    jint r = db && row >= 0 && row < db->nrange ? db->range[row] : -1;
    UNLOCK;
    return r;
}

static int rowof(DB *db, int recno)
{
    for (int i = 0; db && recno >= 0 && i < db->nrange; i++) if (db->range[i] == recno) return i;
    return -1;
}

/* a record changed (added: a new record's number, else -1): the list follows at once, but with the active view's live
   update off it keeps its rows until the view is applied again, and only a new record joins it */
static void changed(DB *db, int added)
{
    View *v = hb_activeview(db);
    if (!v || v->liveupdate) hb_recompute_range(db);
    else if (added >= 0) { db->range = realloc(db->range, (db->nrec + 1) * sizeof(int)); db->range[db->nrange++] = added; }
}

JNIFN(jint, getFilteredRecordForRecordNumber)(JARGS, jint slot, jint recno)
{
    LOCK;
    jint r = rowof(hb_slot(slot), recno);
    UNLOCK;
    return r;
}

JNIFN(jstring, getStringValueOfFieldInFilteredRecord)(JARGS, jint slot, jint row, jint f)
{
    LOCK;
    DB *db = hb_slot(slot);
    char *s = db && row >= 0 && row < db->nrange ? hb_text(db, &db->rec[db->range[row]], db->range[row], f) : NULL;
    jstring r = hb_str(env, s);
    free(s);
    UNLOCK;
    return r;
}

/* the highlighted record and the first scrolled column persist with the database */
DGETI(getTopMostRecord, topmost, -1)

JNIFN(jint, setTopMostRecord)(JARGS, jint slot, jint recno)
{
    LOCK;
    DB *db = hb_slot(slot);
    if (db) db->s.topmost = recno;
    UNLOCK;
    return db ? 1 : 0;
}

DGETI(getLeftMostColumn, leftmost, 1)

JNIFN(void, setLeftMostColumn)(JARGS, jint slot, jint col)
{
    LOCK;
    DB *db = hb_slot(slot);
    if (db) db->s.leftmost = col;
    UNLOCK;
}

JNIFN(jint, toggleCheckBox)(JARGS, jint slot, jint recno, jint f)
{
    LOCK;
    DB *db = hb_slot(slot);
    Record *r = hb_rec(db, recno);
    int ok = r && f >= 0 && f < HB_FIELDS && db->s.field[f].type == FT_CHECK;
    if (ok) {
        hb_set(r, f, strcmp(hb_get(r, f), "1") ? "1" : "0");
        changed(db, -1);
    }
    UNLOCK;
    return ok;
}

/* ---- the record being edited ---- */
/* recno -1 starts a new record with the fields' defaults; NORECORD loads none: the record screen was left */
JNIFN(jint, LoadRecordForEditing)(JARGS, jint slot, jint recno)
{
    LOCK;
    DB *db = hb_slot(slot);
    if (db) db->inedit = db->s.inedit = 0;
    if (db && recno != NORECORD) {
        Record *r = hb_rec(db, recno);
        hb_recfree(&db->edit);
        db->editrec = r ? recno : -1;
        db->inedit = 1;
        if (r) hb_reccopy(&db->edit, r);
        else for (int f = 0; f < HB_FIELDS; f++) {
            Field *p = &db->s.field[f];
            Record *prev = hb_rec(db, db->nrec - 1);
            if (p->deffield >= 0 && p->deffield < HB_FIELDS && (p->type == FT_TEXT || p->type == FT_INT || p->type == FT_FLOAT
                || p->type == FT_NOTE || p->type == FT_DBPOPUP || p->type == FT_CHECK)) {
                if (prev) hb_setbin(&db->edit, f, prev->v[p->deffield].s, prev->v[p->deffield].len);
            }
            else if (p->type == FT_CHECK) hb_set(&db->edit, f, p->defchecked ? "1" : "0");
            else if (p->type == FT_POPUP) hb_set(&db->edit, f, p->defpopup >= 0 && p->defpopup < p->npopups ? p->popup[p->defpopup] : NULL);
            else if (p->type == FT_DATE && (p->defdate == 1 || p->defdate == 3)) setint(&db->edit, f, today(0));
            else if (p->type == FT_TIME && (p->deftime == 1 || p->deftime == 3)) setint(&db->edit, f, today(1));
            else if (p->type == FT_TEXT || p->type == FT_INT || p->type == FT_FLOAT || p->type == FT_NOTE || p->type == FT_DBPOPUP)
                hb_store(db, &db->edit, f, p->defstr);
        }
        if (!r) hb_link_newrec(db);
    }
    UNLOCK;
    return db ? 1 : 0;
}

/* stores the buffer; returns its record number (a new record gets one), -1 if nothing was stored */
JNIFN(jint, SaveRecord)(JARGS, jint slot)
{
    LOCK;
    DB *db = hb_slot(slot);
    int r = -1;
    if (db) {
        int isnew = !hb_rec(db, db->editrec);
        for (int f = 0; f < HB_FIELDS; f++) {
            Field *p = &db->s.field[f];
            if (p->type == FT_DATE && p->defdate == 2) setint(&db->edit, f, today(0));
            if (p->type == FT_TIME && p->deftime == 2) setint(&db->edit, f, today(1));
        }
        hb_keep_calc(db, &db->edit, db->editrec);
        if (hb_rec(db, db->editrec)) {
            unsigned uid = db->rec[db->editrec].uid;
            hb_reccopy(&db->rec[db->editrec], &db->edit);
            db->rec[db->editrec].uid = uid;
            r = db->editrec;
        } else if ((r = hb_addrec(db, &db->edit)) >= 0) {
            db->edit.uid = db->rec[r].uid;
            db->editrec = r;
        }
        db->inedit = 0;
        changed(db, isnew ? r : -1);
    }
    UNLOCK;
    return r;
}

/* after a save: the buffer becomes an unsaved copy */
JNIFN(jint, copyRecordToNew)(JARGS, jint slot)
{
    LOCK;
    DB *db = hb_slot(slot);
    if (db) { db->editrec = -1; db->edit.uid = 0; db->inedit = 1; }
    UNLOCK;
    return db ? 1 : 0;
}

JNIFN(jint, inEdit)(JARGS, jint slot)
{
    LOCK;
    DB *db = hb_slot(slot);
    jint r = db ? db->inedit || db->s.inedit : 0; /* or the database was saved with a record in edit */
    UNLOCK;
    return r;
}

/* the edit screen shows "No Value" / "No Date" / "No Time" for empty pop-ups, dates and times */
JNIFN(jstring, getStringValueOfFieldBeingEdited)(JARGS, jint slot, jint f)
{
    LOCK;
    DB *db;
    Field *p = hb_fld(slot, f, &db);
    char *s = p ? hb_text(db, &db->edit, db->editrec, f) : NULL;
    const char *none = p && p->type == FT_POPUP ? "No Value" : p && p->type == FT_DATE ? "No Date" : p && p->type == FT_TIME ? "No Time" : "";
    jstring r = hb_str(env, s && *s ? s : none);
    free(s);
    UNLOCK;
    return r;
}

JNIFN(jint, setStringValueOfFieldBeingEdited)(JARGS, jint slot, jint f, jstring v)
{
    LOCK;
    DB *db;
    Field *p = hb_fld(slot, f, &db);
    char *s = hb_jstr(env, v);
    if (p) hb_store(db, &db->edit, f, s);
    free(s);
    UNLOCK;
    return p ? 1 : 0;
}

/* {month, day, year}; 1/1/1904 = no date */
JNIFN(jintArray, getDateValueOfFieldBeingEdited)(JARGS, jint slot, jint f)
{
    LOCK;
    DB *db;
    Field *p = hb_fld(slot, f, &db);
    jintArray r = hb_datearr(env, p ? atoi(hb_get(&db->edit, f)) : 0);
    UNLOCK;
    return r;
}

JNIFN(jint, setDateValueOfFieldBeingEdited)(JARGS, jint slot, jint f, jint m, jint d, jint y)
{
    LOCK;
    DB *db;
    Field *p = hb_fld(slot, f, &db);
    int days = hb_days(m, d, y);
    if (p && days > 0) setint(&db->edit, f, days);
    else if (p) hb_set(&db->edit, f, NULL);
    UNLOCK;
    return p ? 1 : 0;
}

/* {hour, minute, second}; hour -1 = no time */
JNIFN(jintArray, getTimeValueOfFieldBeingEdited)(JARGS, jint slot, jint f)
{
    LOCK;
    DB *db;
    Field *p = hb_fld(slot, f, &db);
    const char *s = p ? hb_get(&db->edit, f) : "";
    jintArray r = hb_timearr(env, *s ? atoi(s) : -1);
    UNLOCK;
    return r;
}

JNIFN(jint, setTimeValueOfFieldBeingEdited)(JARGS, jint slot, jint f, jint h, jint m, jint s)
{
    LOCK;
    DB *db;
    Field *p = hb_fld(slot, f, &db);
    if (p && h >= 0) setint(&db->edit, f, hb_secs(h, m, s));
    else if (p) hb_set(&db->edit, f, NULL);
    UNLOCK;
    return p ? 1 : 0;
}

JNIFN(jbyteArray, getImageValueOfFieldBeingEdited)(JARGS, jint slot, jint f)
{
    LOCK;
    DB *db;
    Field *p = hb_fld(slot, f, &db);
    unsigned char *b = calloc(1, HB_IMAGE);
    if (p && db->edit.v[f].len == HB_IMAGE) memcpy(b, db->edit.v[f].s, HB_IMAGE);
    jbyteArray r = hb_bytearr(env, b, HB_IMAGE);
    free(b);
    UNLOCK;
    return r;
}

/* an all-white image is stored as no value */
JNIFN(jint, setImageValueOfFieldBeingEdited)(JARGS, jint slot, jint f, jbyteArray bits)
{
    LOCK;
    DB *db;
    Field *p = hb_fld(slot, f, &db);
    unsigned char *b = calloc(1, HB_IMAGE);
    int n = hb_getbytes(env, bits, b, HB_IMAGE), any = 0;
    for (int i = 0; i < n; i++) any |= b[i] = b[i] != 0;
    if (p) hb_setbin(&db->edit, f, any ? b : NULL, HB_IMAGE);
    free(b);
    UNLOCK;
    return p ? 1 : 0;
}

/* flat popup index of the pop-up's value, -1 if none */
JNIFN(jint, getPopupIndexOfFieldBeingEdited)(JARGS, jint slot, jint f)
{
    LOCK;
    DB *db;
    Field *p = hb_fld(slot, f, &db);
    int i = -1;
    const char *v = p ? hb_get(&db->edit, f) : "";
    for (int k = 0; *v && i < 0 && k < p->npopups; k++) if (!strcmp(p->popup[k], v)) i = k;
    UNLOCK;
    return i;
}

/* pop-up: the entry (-1 none); text-like fields: the entry replaces the text or is appended to it */
JNIFN(jint, setPopupValueOfFieldBeingEdited)(JARGS, jint slot, jint f, jint i)
{
    LOCK;
    DB *db;
    Field *p = hb_fld(slot, f, &db);
    if (p) {
        const char *e = i >= 0 && i < p->npopups ? p->popup[i] : NULL, *old = hb_get(&db->edit, f);
        if (p->type == FT_POPUP || !e) { if (p->type == FT_POPUP) hb_set(&db->edit, f, e); }
        else if (p->popupsappend == 1 && *old) {
            char *s = malloc(strlen(old) + strlen(e) + 2);
            sprintf(s, p->type == FT_INT || p->type == FT_FLOAT ? "%s%s" : "%s %s", old, e);
            hb_store(db, &db->edit, f, s);
            free(s);
        } else hb_store(db, &db->edit, f, e);
    }
    UNLOCK;
    return p ? 1 : 0;
}

/* ---- navigation in list order ---- */
static int neighbour(jint slot, jint recno, int d)
{
    LOCK;
    DB *db = hb_slot(slot);
    int row = rowof(db, recno), r = row >= 0 && row + d >= 0 && row + d < db->nrange ? db->range[row + d] : -1;
    UNLOCK;
    return r;
}

JNIFN(jint, getNextRecord)(JARGS, jint slot, jint recno) { return neighbour(slot, recno, 1); }
JNIFN(jint, getPrevRecord)(JARGS, jint slot, jint recno) { return neighbour(slot, recno, -1); }
JNIFN(jint, isNextRecord)(JARGS, jint slot, jint recno) { return neighbour(slot, recno, 1) >= 0; }
JNIFN(jint, isPrevRecord)(JARGS, jint slot, jint recno) { return neighbour(slot, recno, -1) >= 0; }

/* ---- deletes: later record numbers move down ---- */
static void delrec(DB *db, int recno, int linked)
{
    if (linked == 1) hb_delete_linked(db, recno);
    hb_delrec(db, recno);
    if (db->s.topmost == recno) db->s.topmost = -1; else if (db->s.topmost > recno) db->s.topmost--;
}

JNIFN(jint, DeleteRecord)(JARGS, jint slot, jint recno, jint linked)
{
    LOCK;
    DB *db = hb_slot(slot);
    int ok = hb_rec(db, recno) != NULL;
    if (ok) { delrec(db, recno, linked); hb_recompute_range(db); }
    UNLOCK;
    return ok;
}

/* which: 0 the records in the list's range, 1 those outside it, 2 all */
JNIFN(jint, DeleteRecords)(JARGS, jint slot, jint which, jint linked)
{
    LOCK;
    DB *db = hb_slot(slot);
    int n = 0;
    if (db) {
        char *in = calloc(db->nrec + 1, 1);
        for (int i = 0; i < db->nrange; i++) in[db->range[i]] = 1;
        for (int i = db->nrec - 1; i >= 0; i--)
            if (which == 2 || in[i] == (which == 0)) { delrec(db, i, linked); n++; }
        free(in);
        hb_recompute_range(db);
    }
    UNLOCK;
    return n;
}
