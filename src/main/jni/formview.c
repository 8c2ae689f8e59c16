/* FormView's value actions on the record being edited and its first/last record (no other caller).
   ClearValue(slot, field), SetOrAppendValue(slot, field, 0 set / 1 append, text), AdjustFieldValue(slot, field,
   amount, 0) (numbers by amount, dates by days, times by minutes, pop-ups by entries, check boxes toggle) and
   BackspaceValue(slot, field) (drops the last character) return 1, or 0 for a field that cannot take it.
   getFirstRecord / getLastRecord(slot): record number of the first / last row of the list, -1 if none. */
#include "handbase.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static Field *editable(int slot, int f, DB **pdb)
{
    DB *db = hb_slot(slot);
    *pdb = db;
    int t = db && f >= 0 && f < HB_FIELDS ? db->s.field[f].type : FT_UNUSED;
    return hb_stores(t) ? &db->s.field[f] : NULL;
}

JNIFN(jint, ClearValue)(JARGS, jint slot, jint f)
{
    LOCK;
    DB *db;
    Field *p = editable(slot, f, &db);
    if (p) hb_set(&db->edit, f, p->type == FT_CHECK ? "0" : NULL);
    UNLOCK;
    return p != NULL;
}

JNIFN(jint, SetOrAppendValue)(JARGS, jint slot, jint f, jint append, jstring js)
{
    LOCK;
    DB *db;
    Field *p = editable(slot, f, &db);
    char *s = hb_jstr(env, js);
    if (p && p->type != FT_IMAGE) {
        const char *old = append == 1 ? hb_get(&db->edit, f) : "";
        char *v = malloc(strlen(old) + strlen(s) + 1);
        strcat(strcpy(v, old), s);
        hb_store(db, &db->edit, f, v);
        free(v);
    }
    free(s);
    UNLOCK;
    return p && p->type != FT_IMAGE;
}

JNIFN(jint, AdjustFieldValue)(JARGS, jint slot, jint f, jint amount, jint unused)
{
    LOCK;
    DB *db;
    Field *p = editable(slot, f, &db);
    int t = p ? p->type : FT_UNUSED, ok = 1;
    const char *v = p ? hb_get(&db->edit, f) : "";
    char b[64];
    if (t == FT_INT || t == FT_DATE) snprintf(b, sizeof b, "%ld", atol(v) + amount);
    else if (t == FT_FLOAT) snprintf(b, sizeof b, "%.15g", atof(v) + amount);
    else if (t == FT_TIME) snprintf(b, sizeof b, "%d", ((*v ? atoi(v) : 0) / 60 + amount + 1440) % 1440 * 60);
    else if (t == FT_CHECK) strcpy(b, strcmp(v, "1") ? "1" : "0");
    else if (t == FT_POPUP && p->npopups > 0) {
        int i = -1;
        for (int k = 0; *v && i < 0 && k < p->npopups; k++) if (!strcmp(p->popup[k], v)) i = k;
        i = i < 0 ? (amount > 0 ? 0 : p->npopups - 1) : ((i + amount) % p->npopups + p->npopups) % p->npopups;
        hb_copy(b, p->popup[i], sizeof b);
    } else ok = 0;
    if (ok && t == FT_DATE && atol(b) < 1) ok = 0;
    if (ok) hb_set(&db->edit, f, b);
    UNLOCK;
    return ok;
}

JNIFN(jint, BackspaceValue)(JARGS, jint slot, jint f)
{
    LOCK;
    DB *db;
    Field *p = editable(slot, f, &db);
    int t = p ? p->type : FT_UNUSED, ok = t == FT_TEXT || t == FT_INT || t == FT_FLOAT || t == FT_NOTE || t == FT_DBPOPUP;
    if (ok) {
        char *s = strdup(hb_get(&db->edit, f));
        int n = strlen(s);
        while (n > 0 && ((unsigned char)s[--n] & 0xC0) == 0x80) ;
        s[n] = 0;
        hb_store(db, &db->edit, f, s);
        free(s);
    }
    UNLOCK;
    return ok;
}

static jint endrecord(jint slot, int last)
{
    LOCK;
    DB *db = hb_slot(slot);
    jint r = db && db->nrange > 0 ? db->range[last ? db->nrange - 1 : 0] : -1;
    UNLOCK;
    return r;
}

JNIFN(jint, getFirstRecord)(JARGS, jint slot) { return endrecord(slot, 0); }
JNIFN(jint, getLastRecord)(JARGS, jint slot) { return endrecord(slot, 1); }
