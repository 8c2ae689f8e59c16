/* Calculated and conditional fields (the formula editor, evaluation, display), set value to, date/time conversions.
   A formula is a list of items kept in Field.formula as space-separated tokens: numbers, + - * / ( ), f<n> (field n),
   p<n> (field n of the previous record, by record number), F<n> (function n of EditFormulaView's list). */
#include "handbase.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <math.h>

enum { I_NUM, I_OP, I_LP, I_RP, I_FIELD, I_PREV, I_FUNC };
typedef struct { int kind, v; char num[24]; } Item;   /* I_OP: v = '+' '-' '*' '/'; I_FUNC: v = 0..21 */
#define MAXITEMS 128

static const char *fnames[] = { "Floor", "Ceil", "Sqrt", "Sin", "Cos", "Ln", "Log", "Power", "Min", "Max", "Avg", "Mod",
    "<", ">", "<=", ">=", "!=", "==", "AND", "OR", "XOR", "NOT" };
#define UNARY(f) ((f) <= 6 || (f) == 21)

/* the formula under construction: items, current item (-1 = before the first), its database */
static Item fm[MAXITEMS];
static int fn, fcur = -1, fslot = -1;

void hb_reset_formula(void) { fn = 0; fcur = fslot = -1; }

static int parseitems(const char *s, Item *it)
{
    int n = 0;
    char tok[32];
    for (const char *p = s; n < MAXITEMS;) {
        while (*p == ' ') p++;
        int k = 0;
        while (p[k] && p[k] != ' ') k++;
        if (!k) break;
        hb_copy(tok, p, k < (int)sizeof tok ? k + 1 : (int)sizeof tok);
        p += k;
        Item *i = &it[n++];
        memset(i, 0, sizeof *i);
        if (strchr("fpF", *tok) && tok[1]) { i->kind = *tok == 'f' ? I_FIELD : *tok == 'p' ? I_PREV : I_FUNC; i->v = atoi(tok + 1); }
        else if (!strcmp(tok, "(")) i->kind = I_LP;
        else if (!strcmp(tok, ")")) i->kind = I_RP;
        else if (strchr("+-*/", *tok) && !tok[1]) { i->kind = I_OP; i->v = *tok; }
        else { i->kind = I_NUM; hb_copy(i->num, tok, sizeof i->num); }
    }
    return n;
}

static void itemtext(char *out, int size, DB *db, const Item *i, int display)
{
    const char *name = db && i->v >= 0 && i->v < HB_FIELDS ? db->s.field[i->v].name : "";
    switch (i->kind) {
    case I_NUM: snprintf(out, size, "%s", i->num); break;
    case I_OP: snprintf(out, size, "%c", i->v); break;
    case I_LP: snprintf(out, size, "("); break;
    case I_RP: snprintf(out, size, ")"); break;
    case I_FIELD: if (display) snprintf(out, size, "[%s]", name); else snprintf(out, size, "f%d", i->v); break;
    case I_PREV: if (display) snprintf(out, size, "Prev[%s]", name); else snprintf(out, size, "p%d", i->v); break;
    case I_FUNC: if (display) snprintf(out, size, "%s", i->v >= 0 && i->v <= 21 ? fnames[i->v] : "?"); else snprintf(out, size, "F%d", i->v); break;
    }
}

/* ---- evaluation: values are doubles, NAN = no value (division by zero, invalid math, unknown items) ---- */
static int depth;                 /* nesting of field evaluations (stops cycles such as A = B, B = A) */
static double *memo[HB_FIELDS];   /* derived values of stored records, kept during one outermost evaluation */
static unsigned char *memook[HB_FIELDS];
static DB *memodb;

static int derived(int t) { return t == FT_CALC || t == FT_COND || t == FT_LINKED || t == FT_RELATION; }
static int datelike(DB *db, int f) { Field *p = &db->s.field[f]; return p->type == FT_DATE || (p->type == FT_CALC && p->resultformat == 3); }
static int timelike(DB *db, int f) { Field *p = &db->s.field[f]; return p->type == FT_TIME || (p->type == FT_CALC && p->resultformat == 2); }

static double calcnum(DB *db, const Record *r, int recno, int f);

static double textnum(const char *s)
{
    char b[64], *c, *e;
    hb_copy(b, s, sizeof b);
    for (c = b; *c; c++) if (*c == ',') *c = '.';
    double d = strtod(b, &e);
    return e == b ? 0 : d;
}

/* numeric value of field f in record r: numbers, days of dates, seconds of times, 0/1 of check boxes, uid of unique */
static double fieldnum(DB *db, const Record *r, int recno, int f)
{
    if (f < 0 || f >= HB_FIELDS) return NAN;
    const char *v = hb_get(r, f);
    switch (db->s.field[f].type) {
    case FT_UNUSED: return NAN;
    case FT_CHECK: return !strcmp(v, "1");
    case FT_DATE: return atoi(v);
    case FT_TIME: return atoi(v) > 0 ? atoi(v) : 0;
    case FT_UNIQUE: { char *s = hb_text(db, r, recno, f); double d = atof(s); free(s); return d; }
    case FT_CALC: return calcnum(db, r, recno, f);
    case FT_COND: case FT_LINKED: case FT_RELATION: {
        char *s = hb_text(db, r, recno, f);
        double d = textnum(s);
        free(s);
        return d; }
    }
    return textnum(v);
}

/* field g of the record before record recno (recno -1 = a new record: the last one); 0 for the first record */
static double prevnum(DB *db, int recno, int g)
{
    int p = recno < 0 || recno > db->nrec ? db->nrec - 1 : recno - 1;
    if (p < 0 || g < 0 || g >= HB_FIELDS) return 0;
    if (!derived(db->s.field[g].type)) return fieldnum(db, &db->rec[p], p, g);
    if (memodb != db) return NAN;
    if (!memo[g]) { memo[g] = calloc(db->nrec, sizeof(double)); memook[g] = calloc(db->nrec, 1); }
    if (!memook[g][p]) {  /* fill forward from the first record not yet known, so chains don't nest */
        int q = p;
        while (q > 0 && !memook[g][q - 1]) q--;
        for (int i = q; i <= p; i++) { memo[g][i] = fieldnum(db, &db->rec[i], i, g); memook[g][i] = 1; }
    }
    return memo[g][p];
}

typedef struct { DB *db; const Record *r; int recno; const Item *it; int n, pos; char *err; int errsize; } Parser;

static double expr(Parser *p, int level);

static void perr(Parser *p, const char *fmt, const char *what)
{
    if (p->err && !*p->err) snprintf(p->err, p->errsize, fmt, what);
}

static const char *cur(Parser *p, char *b)
{
    if (p->pos >= p->n) return "";
    itemtext(b, 64, p->db, &p->it[p->pos], 1);
    return b;
}

static double unaryfn(int f, double x)
{
    switch (f) {
    case 0: return floor(x);
    case 1: return ceil(x);
    case 2: return sqrt(x);
    case 3: return sin(x);
    case 4: return cos(x);
    case 5: return log(x);
    case 6: return log10(x);
    }
    return x == 0;  /* NOT */
}

static double binary(int op, double a, double b)
{
    if (isnan(a) || isnan(b)) return NAN;
    switch (op) {
    case '+': return a + b;
    case '-': return a - b;
    case '*': return a * b;
    case '/': return b == 0 ? NAN : a / b;
    case 7: return pow(a, b);
    case 8: return a < b ? a : b;
    case 9: return a > b ? a : b;
    case 10: return (a + b) / 2;
    case 11: return b == 0 ? NAN : fmod(a, b);
    case 12: return a < b;
    case 13: return a > b;
    case 14: return a <= b;
    case 15: return a >= b;
    case 16: return a != b;
    case 17: return a == b;
    case 18: return a != 0 && b != 0;
    case 19: return a != 0 || b != 0;
    case 20: return (a != 0) != (b != 0);
    }
    return NAN;
}

static double primary(Parser *p)
{
    char b[64];
    if (p->pos >= p->n) { perr(p, "The formula ends where a number or field is expected.%s", ""); return NAN; }
    const Item *i = &p->it[p->pos];
    double x;
    if (i->kind == I_OP && i->v == '-') { p->pos++; return -primary(p); }
    if (i->kind == I_FUNC && UNARY(i->v)) {
        p->pos++;
        x = primary(p);
        return isnan(x) ? NAN : unaryfn(i->v, x);
    }
    p->pos++;
    switch (i->kind) {
    case I_NUM: {
        char *e;
        x = strtod(i->num, &e);
        if (e == i->num || *e) perr(p, "'%s' is not a number.", i->num);
        return x; }
    case I_FIELD: case I_PREV:
        if (i->v < 0 || i->v >= HB_FIELDS || p->db->s.field[i->v].type == FT_UNUSED) {
            snprintf(b, sizeof b, "%d", i->v + 1);
            perr(p, "Field %s is not in use.", b);
            return NAN;
        }
        if (!p->r) return 0;
        return i->kind == I_FIELD ? fieldnum(p->db, p->r, p->recno, i->v) : prevnum(p->db, p->recno, i->v);
    case I_LP:
        x = expr(p, 0);
        if (p->pos < p->n && p->it[p->pos].kind == I_RP) p->pos++;
        else perr(p, "A '(' has no matching ')'.%s", "");
        return x;
    }
    p->pos--;
    perr(p, "A number or field is missing before '%s'.", cur(p, b));
    p->pos = p->n;
    return NAN;
}

/* binary levels, lowest first: OR XOR | AND | comparisons | + - | * / Mod | Power Min Max Avg (right to left) */
static int oplevel(const Item *i)
{
    if (i->kind == I_OP) return i->v == '+' || i->v == '-' ? 3 : 4;
    if (i->kind != I_FUNC || UNARY(i->v)) return -1;
    int f = i->v;
    return f == 19 || f == 20 ? 0 : f == 18 ? 1 : f >= 12 ? 2 : f == 11 ? 4 : 5;
}

static double expr(Parser *p, int level)
{
    if (level > 5) return primary(p);
    double x = expr(p, level + 1);
    while (p->pos < p->n && oplevel(&p->it[p->pos]) == level) {
        const Item *i = &p->it[p->pos++];
        double y = expr(p, level == 5 ? 5 : level + 1);
        x = binary(i->v, x, y);
    }
    return x;
}

/* evaluates items; with r == NULL only checks them (err gets the message) */
static double evaluate(DB *db, const Record *r, int recno, const Item *it, int n, char *err, int errsize)
{
    Parser p = { db, r, recno, it, n, 0, err, errsize };
    char b[64];
    if (err) *err = 0;
    if (!n) { perr(&p, "The formula is empty.%s", ""); return NAN; }
    double x = expr(&p, 0);
    if (p.pos < n) {
        if (it[p.pos].kind == I_RP) perr(&p, "A ')' has no matching '('.%s", "");
        else perr(&p, "An operator is missing before '%s'.", cur(&p, b));
        return NAN;
    }
    return isfinite(x) ? x : NAN;
}

/* the items use a Relationship or Linked field */
static int usesrel(DB *db, const Item *it, int n)
{
    int t = 0;
    for (int i = 0; i < n; i++) if ((it[i].kind == I_FIELD || it[i].kind == I_PREV) && it[i].v >= 0 && it[i].v < HB_FIELDS)
        t |= db->s.field[it[i].v].type == FT_RELATION || db->s.field[it[i].v].type == FT_LINKED;
    return t;
}

/* with recalculation on relationships off, a formula that uses one gives the value kept with the record (hb_keep_calc) */
static double calcnum(DB *db, const Record *r, int recno, int f)
{
    if (depth > HB_FIELDS) return NAN;
    Item *it = malloc(MAXITEMS * sizeof(Item));
    depth++;
    int n = parseitems(db->s.field[f].formula, it);
    double x = !hb_recalcrel && r->v[f].s && usesrel(db, it, n) ? strtod(r->v[f].s, NULL) : evaluate(db, r, recno, it, n, NULL, 0);
    depth--;
    free(it);
    return x;
}

/* compares field f1 with field f2 (or the literal): numbers, dates and times by value, other text without case */
static int condcompare(DB *db, const Record *r, int recno, const Field *fd)
{
    int f1 = fd->condfield1, f2 = fd->condfield2, c;
    int hasf2 = f2 >= 0 && f2 < HB_FIELDS;
    char *a = hb_text(db, r, recno, f1), *b = hasf2 ? hb_text(db, r, recno, f2) : strdup(fd->condval2), *e1, *e2;
    double x, y;
    int num = datelike(db, f1) || timelike(db, f1);
    if (num) {
        x = fieldnum(db, r, recno, f1);
        y = hasf2 ? fieldnum(db, r, recno, f2) : datelike(db, f1) ? hb_parsedate(b) : hb_parsetime(b) > 0 ? hb_parsetime(b) : 0;
    } else {
        x = strtod(a, &e1); y = strtod(b, &e2);
        num = *a && *b && !*e1 && !*e2;
    }
    c = num ? (x > y) - (x < y) : strcasecmp(a, b);
    free(a); free(b);
    switch (fd->condcmp) {
    case 0: return c == 0;
    case 1: return c != 0;
    case 2: return c < 0;
    case 3: return c <= 0;
    case 4: return c > 0;
    }
    return c >= 0;
}

static void nozero(char *b) { if (*b == '-' && !b[1 + strspn(b + 1, "0.")]) memmove(b, b + 1, strlen(b)); }

static double lastcalc;            /* the number calctext formatted last */

static char *calctext(DB *db, const Record *r, int recno, int f)
{
    static const int decimals[] = { 4, 0, 0, 0, 3, 2, 1 };
    Field *fd = &db->s.field[f];
    int rf = fd->resultformat >= 0 && fd->resultformat <= 6 ? fd->resultformat : 0;
    char b[64] = "";
    double x = lastcalc = calcnum(db, r, recno, f);
    if (isnan(x)) return strdup("");
    if (rf == 2) hb_fmttime(b, (int)((llround(fmod(x, 86400)) + 86400) % 86400)); /* seconds, on the clock */
    else if (rf == 3) hb_fmtdate(b, x > 0 && x < 1e7 ? (int)llround(x) : 0); /* days since 1/1/1904 */
    else if (rf == 1) snprintf(b, sizeof b, "%lld", llround(x));
    else snprintf(b, sizeof b, "%.*f", decimals[rf], round(x * pow(10, decimals[rf])) / pow(10, decimals[rf])); /* halves up */
    nozero(b);
    return strdup(b);
}

static char *condtext(DB *db, const Record *r, int recno, const Field *fd)
{
    int which = fd->condfield1 >= 0 && fd->condfield1 < HB_FIELDS && condcompare(db, r, recno, fd);
    int of = which ? fd->condout1 : fd->condout2;
    return of >= 0 && of < HB_FIELDS ? hb_text(db, r, recno, of) : strdup(which ? fd->condstr1 : fd->condstr2);
}

/* display text of a calculated or conditional field (hook of hb_text) */
char *hb_calc_text(DB *db, const Record *r, int recno, int f)
{
    if (depth > HB_FIELDS) return strdup("");
    if (!depth) memodb = db;
    depth++;
    char *s = db->s.field[f].type == FT_COND ? condtext(db, r, recno, &db->s.field[f]) : calctext(db, r, recno, f);
    if (!--depth) {
        for (int g = 0; g < HB_FIELDS; g++) { free(memo[g]); free(memook[g]); memo[g] = NULL; memook[g] = NULL; }
        memodb = NULL;
    }
    return s;
}

/* the value of each calculated field that uses a Relationship or Linked field, worked out afresh, is kept with r */
void hb_keep_calc(DB *db, Record *r, int recno)
{
    Item *it = malloc(MAXITEMS * sizeof(Item));
    char b[32];
    for (int f = 0; f < HB_FIELDS; f++) if (db->s.field[f].type == FT_CALC) hb_set(r, f, NULL);
    for (int f = 0; f < HB_FIELDS; f++)
        if (db->s.field[f].type == FT_CALC && usesrel(db, it, parseitems(db->s.field[f].formula, it))) {
            free(hb_calc_text(db, r, recno, f));
            snprintf(b, sizeof b, "%.17g", lastcalc);
            hb_set(r, f, b);
        }
    free(it);
}

/* ---- the formula editor (EditFormulaView) ---- */
JNIFN(jint, prepareFormula)(JARGS, jint slot, jint f)
{
    LOCK;
    DB *db = hb_slot(slot);
    int ok = db && f >= 0 && f < HB_FIELDS;
    fn = ok ? parseitems(db->s.field[f].formula, fm) : 0;
    fcur = fn - 1; fslot = slot;
    UNLOCK;
    return ok;
}

/* the items separated by spaces; a '|' follows the current item unless it is the last one */
JNIFN(jstring, getFormula)(JARGS)
{
    LOCK;
    DB *db = fslot >= 0 && fslot < HB_SLOTS && hb_db[fslot].open ? &hb_db[fslot] : NULL;
    char out[4096] = "", b[64];
    int o = 0;
    if (fcur < 0 && fn) o += snprintf(out, sizeof out, "|");
    for (int i = 0; i < fn && o < (int)sizeof out - 80; i++) {
        itemtext(b, sizeof b, db, &fm[i], 1);
        o += snprintf(out + o, sizeof out - o, "%s%s%s", i ? " " : "", b, i == fcur && i < fn - 1 ? "|" : "");
    }
    jstring r = hb_str(env, out);
    UNLOCK;
    return r;
}

static int insert(int kind, int v, const char *num)
{
    if (fn >= MAXITEMS) return 0;
    int at = fcur + 1;
    memmove(&fm[at + 1], &fm[at], (fn - at) * sizeof(Item));
    memset(&fm[at], 0, sizeof(Item));
    fm[at].kind = kind; fm[at].v = v;
    if (num) hb_copy(fm[at].num, num, sizeof fm[at].num);
    fn++; fcur = at;
    return 1;
}

static Item *curnum(void) { return fcur >= 0 && fcur < fn && fm[fcur].kind == I_NUM ? &fm[fcur] : NULL; }

#define ADD(name, kind, v) JNIFN(jint, name)(JARGS) { LOCK; int r = insert(kind, v, NULL); UNLOCK; return r; }
ADD(FormulaAddAdd, I_OP, '+')
ADD(FormulaAddSubtract, I_OP, '-')
ADD(FormulaAddMultiply, I_OP, '*')
ADD(FormulaAddDivide, I_OP, '/')
ADD(InsertOpenParenthesisToFormula, I_LP, 0)
ADD(InsertCloseParenthesisToFormula, I_RP, 0)

JNIFN(jint, FormulaAddField)(JARGS, jint f) { LOCK; int r = f >= 0 && f < HB_FIELDS && insert(I_FIELD, f, NULL); UNLOCK; return r; }
JNIFN(jint, FormulaAddPrevField)(JARGS, jint f) { LOCK; int r = f >= 0 && f < HB_FIELDS && insert(I_PREV, f, NULL); UNLOCK; return r; }
JNIFN(jint, FormulaAddFunction)(JARGS, jint f) { LOCK; int r = f >= 0 && f <= 21 && insert(I_FUNC, f, NULL); UNLOCK; return r; }

/* digits extend the current number, else start a new one */
JNIFN(jint, FormulaAddDigit)(JARGS, jint d)
{
    LOCK;
    Item *i = curnum();
    char c[2] = { '0' + d, 0 };
    int r = d >= 0 && d <= 9;
    if (r && !i) r = insert(I_NUM, 0, c);
    else if (r) {
        int n = strlen(i->num);
        if (!strcmp(i->num, "0") || !strcmp(i->num, "-0")) i->num[n - 1] = c[0];
        else if (n < (int)sizeof i->num - 1) strcat(i->num, c);
    }
    UNLOCK;
    return r;
}

JNIFN(jint, FormulaAddDecimalPoint)(JARGS)
{
    LOCK;
    Item *i = curnum();
    int r = 1;
    if (!i) r = insert(I_NUM, 0, "0.");
    else if (!strchr(i->num, '.') && strlen(i->num) < sizeof i->num - 1) strcat(i->num, ".");
    UNLOCK;
    return r;
}

JNIFN(jint, ChangeSignInCurrentNumber)(JARGS)
{
    LOCK;
    Item *i = curnum();
    if (i && *i->num == '-') memmove(i->num, i->num + 1, strlen(i->num));
    else if (i && strlen(i->num) < sizeof i->num - 1) { memmove(i->num + 1, i->num, strlen(i->num) + 1); *i->num = '-'; }
    UNLOCK;
    return i != NULL;
}

JNIFN(jint, CurrentToTheLeft)(JARGS) { LOCK; int r = fcur >= 0; if (r) fcur--; UNLOCK; return r; }
JNIFN(jint, CurrentToTheRight)(JARGS) { LOCK; int r = fcur < fn - 1; if (r) fcur++; UNLOCK; return r; }

/* removes the current item (the first one when the cursor is before it); the item before becomes current */
JNIFN(jint, DeleteCurrentItemFromFormula)(JARGS)
{
    LOCK;
    int at = fcur >= 0 ? fcur : 0, r = fn > 0;
    if (r) { memmove(&fm[at], &fm[at + 1], (fn - at - 1) * sizeof(Item)); fn--; fcur = at - 1; }
    UNLOCK;
    return r;
}

JNIFN(jint, DeleteCurrentFormula)(JARGS) { LOCK; fn = 0; fcur = -1; UNLOCK; return 1; }

static int serialize(char *out, int size)
{
    char b[64];
    int o = 0;
    *out = 0;
    for (int i = 0; i < fn; i++) {
        itemtext(b, sizeof b, NULL, &fm[i], 0);
        o += snprintf(out + o, o < size ? size - o : 0, "%s%s", i ? " " : "", b);
    }
    return o < size;
}

/* "" when the formula can be saved, else the message to show */
JNIFN(jstring, prepareToSaveFormula)(JARGS, jint slot, jint f)
{
    LOCK;
    DB *db = hb_slot(slot);
    char err[200] = "", buf[sizeof db->s.field[0].formula];
    if (!db || f < 0 || f >= HB_FIELDS) strcpy(err, "The database is not open.");
    else {
        for (int i = 0; i < fn; i++)
            if (fm[i].kind == I_FIELD && fm[i].v == f)
                strcpy(err, "A formula can't use the value of its own field. Use the previous record's value (Prev Field) instead.");
        if (!*err) evaluate(db, NULL, -1, fm, fn, err, sizeof err);
        if (!*err && !serialize(buf, sizeof buf)) strcpy(err, "The formula is too long.");
    }
    jstring r = hb_str(env, err);
    UNLOCK;
    return r;
}

JNIFN(jint, saveFormula)(JARGS, jint slot, jint f)
{
    LOCK;
    DB *db = hb_slot(slot);
    int ok = db && f >= 0 && f < HB_FIELDS && serialize(db->s.field[f].formula, sizeof db->s.field[f].formula);
    UNLOCK;
    return ok;
}

/* ---- conditional field settings (EditFieldView) ---- */
GETI(getConditionalField1, condfield1, -1)
SETI(setConditionalField1, condfield1)
GETI(getConditionalComparison, condcmp, -1)
SETI(setConditionalComparison, condcmp)
GETI(getConditionalField2, condfield2, -1)
SETI(setConditionalField2, condfield2)
GETI(getConditionalOutputField1, condout1, -1)
SETI(setConditionalOutputField1, condout1)
GETI(getConditionalOutputField2, condout2, -1)
SETI(setConditionalOutputField2, condout2)
GETS(getConditionalValue2, condval2)
SETS(setConditionalValue2, condval2)
GETS(getConditionalOutputValue1, condstr1)
SETS(setConditionalOutputValue1, condstr1)
GETS(getConditionalOutputValue2, condstr2)
SETS(setConditionalOutputValue2, condstr2)

/* ---- set value to: which 1 = all records, else the records in the current range; stored NULL = no value ---- */
static int setvalues(int which, int f, const char *stored)
{
    DB *db = hb_curdb();
    if (!db || f < 0 || f >= HB_FIELDS) return 0;
    int n = which == 1 ? db->nrec : db->nrange;
    for (int k = 0; k < n; k++) {
        Record *r = &db->rec[which == 1 ? k : db->range[k]];
        if (!(r->flags & REC_ENCRYPTED) || !db->s.field[f].encrypted) hb_set(r, f, stored);
    }
    hb_recompute_range(db);
    return 1;
}

JNIFN(jint, setValueToCheckbox)(JARGS, jint which, jint f, jint checked)
{
    LOCK;
    int r = setvalues(which, f, checked ? "1" : "0");
    UNLOCK;
    return r;
}

JNIFN(jint, setValueToDate)(JARGS, jint which, jint f, jint m, jint d, jint y)
{
    char b[16];
    LOCK;
    int days = hb_days(m, d, y);
    snprintf(b, sizeof b, "%d", days);
    int r = setvalues(which, f, days > 0 ? b : NULL);
    UNLOCK;
    return r;
}

JNIFN(jint, setValueToTime)(JARGS, jint which, jint f, jint h, jint m, jint s)
{
    char b[16];
    LOCK;
    snprintf(b, sizeof b, "%d", hb_secs(h, m, s));
    int r = setvalues(which, f, h >= 0 ? b : NULL);
    UNLOCK;
    return r;
}

JNIFN(jint, setValueToPopup)(JARGS, jint which, jint f, jint i)
{
    LOCK;
    DB *db = hb_curdb();
    Field *p = db && f >= 0 && f < HB_FIELDS ? &db->s.field[f] : NULL;
    int r = p && setvalues(which, f, i >= 0 && i < p->npopups ? p->popup[i] : NULL);
    UNLOCK;
    return r;
}

/* text, note and DB popup as typed (text and DB popup cut to the maximum); numbers parsed, 0 if not a number */
JNIFN(jint, setValueToText)(JARGS, jint which, jint f, jstring text)
{
    LOCK;
    DB *db = hb_curdb();
    char *s = hb_jstr(env, text), b[64], *e, *c;
    int r = 0;
    if (db && f >= 0 && f < HB_FIELDS) {
        Field *p = &db->s.field[f];
        if (p->type == FT_INT || p->type == FT_FLOAT) {
            hb_copy(b, s, sizeof b);
            for (c = b; *c; c++) if (*c == ',') *c = '.';
            double d = strtod(b, &e);
            if (!*b) r = setvalues(which, f, NULL);
            else if (e != b && !*e) {
                if (p->type == FT_FLOAT) snprintf(b, sizeof b, "%.15g", d); else snprintf(b, sizeof b, "%ld", (long)d);
                r = setvalues(which, f, b);
            }
        } else {
            int n = p->maxchars;
            if ((p->type == FT_TEXT || p->type == FT_DBPOPUP) && n > 0 && (int)strlen(s) > n) {
                while (n > 0 && ((unsigned char)s[n] & 0xC0) == 0x80) n--;
                s[n] = 0;
            }
            r = setvalues(which, f, *s ? s : NULL);
        }
    }
    free(s);
    UNLOCK;
    return r;
}

/* ---- dates and times for the report ---- */
JNIFN(jintArray, getDateValuesFromString)(JARGS, jstring js)
{
    LOCK;
    char *s = hb_jstr(env, js);
    jintArray r = hb_datearr(env, hb_parsedate(s));
    free(s);
    UNLOCK;
    return r;
}

/* {hour, minute, second}; 0:00:00 for no time */
JNIFN(jintArray, getTimeValuesFromString)(JARGS, jstring js)
{
    LOCK;
    char *s = hb_jstr(env, js);
    int t = hb_parsetime(s);
    jintArray r = hb_timearr(env, t > 0 ? t : 0);
    free(s);
    UNLOCK;
    return r;
}

JNIFN(jint, ConvertDateToDays)(JARGS, jint m, jint d, jint y) { LOCK; jint r = hb_days(m, d, y); UNLOCK; return r; }

JNIFN(jintArray, ConvertDaysToDate)(JARGS, jint days) { LOCK; jintArray r = hb_datearr(env, days); UNLOCK; return r; }
JNIFN(jintArray, ConvertTimeToHMS)(JARGS, jint secs) { LOCK; jintArray r = hb_timearr(env, secs); UNLOCK; return r; }

/* hours:minutes:seconds, hours not cut at 24 */
JNIFN(jstring, ConvertTimeToDuration)(JARGS, jint secs)
{
    char b[32];
    LOCK;
    if (secs < 0) secs = 0;
    snprintf(b, sizeof b, "%d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60);
    jstring r = hb_str(env, b);
    UNLOCK;
    return r;
}
