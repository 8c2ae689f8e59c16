/* Forms area: the forms of a database and their controls ("resources").
   A database's forms live in one forms file in <database folder>/Forms: a PDB file of type HB_FORMS_TYPE whose
   PDB name is the database name (new files are named "<database file name>_HDF.pdb"), one record per form.
   Natives take (slot, form index) unless they say "form ID"; indexes are list positions (getFormNames), IDs are
   stable (getFormIDs) and are what actions, getStartFormID and getFormIndexForID use.
   For FormView/EditFormView (no other caller yet):
   - getStartFormID(slot, 1 new record / 0 edit record, screenW, screenH): form ID or -1. Each platform (iPhone,
     Desktop, Palm, Windows Mobile) has at most one start form per mode (setting the flag on a form clears it on the
     others); platforms are tried in the order of how near their usual screen is to the given size.
   - getScaleFactor(slot, form, screenW, screenH): the scale text of the first such platform the form is a start
     form for (else of the nearest platform), "1" when blank.
   - getFormDimensions(slot, form, screenW, screenH): a size of 0 (blank form) stands for the screen size.
   - getFormTitle(slot, form): by title mode 0 form name, 1 database name, 2 "database - form", 3 "", 4 other title.
   - shouldShowControl(slot, form, control): 1 if shown for the record being edited (VISIBLE 0, or 2 and the
     CONDITIONAL_BASED_ON_FIELD value is neither empty nor "0").
   - loadLabelsWithText(slot, form): controls with a data source and CAPTIONSOURCE 0/1 get the field name / the
     value of the record being edited as caption; returns how many.
   - createFormItem(slot, form, type) / cloneFormItem(slot, form, control): index of the new control, -1 when the
     form holds FM_MAXRES; deleteFormItem(slot, form, control); setFormControlLayout(slot, form, control, x, y, w|x2,
     h|y2); getIndexFromResourceID(slot, form, resource ID) -> index or -1; IsFormObjectCompatibleWithFieldType(
     resource type, field type) -> 1/0 (the allow-lists of ControlPropertiesView); getFormIndexForID(slot, ID) ->
     index or -1. */
#ifndef FORMS_H
#define FORMS_H
#include "handbase.h"

#define FM_RES 25          /* resource slots, as ControlPropertiesView numbers them */
#define FM_ACT 6           /* action 1 code, form ID, which record; action 2 the same */
#define FM_MAXRES 100      /* MAX_RESOURCES */
enum { RSC_BUTTON = 1, RSC_POPUP, RSC_CHECK, RSC_FIELD, RSC_LABEL, RSC_LIST, RSC_GADJET, RSC_SHAPE, RSC_TAB,
       RSC_IMAGE, RSC_PICTURE };
enum { R_TYPE, R_ID, R_X, R_Y, R_W, R_H, R_TEXT, R_FONT = 9, R_DATA, R_CAPSRC, R_EDIT, R_VISIBLE, R_BG,
       R_JUST = 17, R_BORDER, R_AUTOCAP, R_KEYB, R_SCALING, R_TABACTIVE, R_TABDIR, R_CONDFIELD };
enum { PF_IPHONE, PF_DESKTOP, PF_PALM, PF_WINMOBILE };

typedef struct { int r[FM_RES], act[FM_ACT]; char caption[256]; } Control;
typedef struct {
    int id;
    char name[32];
    int titlemode;
    char othertitle[128];
    int w, h, rgb[3], buttonstyle, show[4];   /* show: OK, New, Delete, Cancel */
    int start[4][2];                          /* [platform][0 new record, 1 edit record] */
    char scale[4][8];
    int n;                                    /* controls c[0..n-1], in tab order */
    Control c[FM_MAXRES];
} Form;
#endif
