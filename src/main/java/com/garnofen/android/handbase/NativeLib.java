/*
 * Declares the Java half of a JNI bridge: a static initializer loads one native library, and every
 * method is a public native instance method whose body lives in that library. The class has no
 * fields and no Java logic, so a call hands its arguments to the matching native function and
 * returns whatever int, String, array or nothing that function produces. Callers must hold a
 * NativeLib instance, and constructing the first one forces the library load. No call order,
 * argument range or result is checked here, and no state between calls is stored in this class.
 */
package com.garnofen.android.handbase;

/**
 * hooks into the native lib.
 */

public class NativeLib {

    /**
     * Runs once, during class initialization, which happens before the first NativeLib object is
     * constructed, so the library is in place before any native method can be called on an
     * instance. If the load throws UnsatisfiedLinkError, that error escapes the initializer
     * unchanged and the class is marked erroneous. Every later attempt to use NativeLib then fails
     * with NoClassDefFoundError instead of retrying the load.
     */
    static
    {
        // System.mapLibraryName turns the bare name into libndkdemo.so on Android, and that file
        // is searched for in the app's native library directories, so no lib prefix or .so suffix
        // belongs here. Repeating the load from the same class loader has no further effect.
        // Individual native methods are not resolved at this point: a declaration with no matching
        // function throws UnsatisfiedLinkError only when it is first called, while the others keep
        // working.
        System.loadLibrary("ndkdemo");
    }

    /**
     * Each declaration links to an exported C function whose name is built from the package, class
     * and method name; this one resolves to Java_com_garnofen_android_handbase_NativeLib_hello.
     * Renaming a method, renaming the class or moving its package therefore breaks the link unless
     * the native function is renamed to match. The native function receives a JNIEnv pointer and
     * then this object before any declared arguments. Because the method is not static, it gets
     * the instance rather than the class.
     */
    public native String hello();
    /**
     * Java int maps to jint, a signed 32-bit value on both sides, so arguments and results cross
     * the boundary with no widening or truncation. For add(2, 3) the native function is called
     * with the environment, this object, 2 and 3, in that order. The JVM does not compare the
     * native parameter list against this declaration, so reordering parameters here without
     * changing the native code silently swaps the values it reads.
     */
    public native int add(int x,int y);
    /**
     * A void native method returns nothing to the caller, so failure can reach Java only as an
     * exception thrown by the native code; there is no status to inspect.
     */
    public native void setLeftMostColumn(int x,int y);
    /**
     * A String result arrives from native code as a jstring reference, and if the native function
     * returns NULL the caller gets a Java null. Callers of the String-returning methods may
     * therefore need a null check.
     */
    public native String getOpenDatabaseName(int x);
    public native String getOpenDatabasePassword(int x);
    public native String getOpenDatabaseCategory(int x);
    /**
     * A String argument is passed as a jstring reference, and a null argument reaches native code
     * as NULL. Native code that reads it with GetStringUTFChars sees modified UTF-8, which encodes
     * U+0000 as two bytes and supplementary characters as surrogate pairs. Text containing such
     * characters therefore has bytes that differ from standard UTF-8.
     */
    public native String getDatabaseName(String path);
    public native String getFormula();
    public native String getAuthor(int x);
    public native String getComments(int x);
    public native String getDatabasePassword(String path);
    public native String getDatabaseCategory(String path);
    public native int getFirstRecord(int x);
    public native int prepareFormula(int x,int y);
    public native int recalcAndResort(int x);
    /**
     * The symbol keeps the method's exact case, so this one needs
     * Java_com_garnofen_android_handbase_NativeLib_NestDatabase, and changing it to nestDatabase
     * in Java alone breaks the link. An underscore added to any method name would be encoded as _1
     * in the symbol, so a method called get_x would look for a symbol ending in _get_1x.
     */
    public native int NestDatabase(String path);
    public native int getNextRecord(int x,int y);
    public native int numberOfRecords(int x);
    public native int setTopMostRecord(int x,int y);
    /**
     * Mixed parameter types still pass by position: after the environment and object, the native
     * function receives a jint, a jstring and three jints in exactly this order. Nothing verifies
     * that the native side declares the same types.
     */
    public native int setSearchParams(int x,String fieldNum,int a, int b, int c);
    public native int getTopMostRecord(int x);
    public native int getLeftMostColumn(int x);
    public native int inEdit(int x);
    public native int getLastRecord(int x);
    public native int getPrevRecord(int x,int y);
    public native int getSearchField(int x);
    public native int getSearchFieldStartsWith(int x);
    public native int getSearchIsCaseSensitive(int x);
    public native int getShowValueFromField(int x,int y);
    public native int numberOfRecordsInRange(int x);
    /**
     * A method with no declared parameters still passes the environment pointer and this object,
     * so its native function takes exactly two arguments.
     */
    public native int freeFormsFilesInCache();
    public native int FollowLink(int x);
    public native int LoadRecordForEditing(int x, int y);
    public native int SaveRecord(int x);
    public native int ClearValue(int x,int y);
    public native String prepareToFollowLink(int x,int y);
    public native int DoesFormExistInDB(String db,int x);
    public native int formShowNewButton(int x,int y);
    public native int formShowDeleteButton(int x,int y);
    public native int isFormsFile(String path);
    public native int getSortField(int a,int b);
    /**
     * The brackets after the parameter list make the return type String[]. This older array form
     * compiles to the same method descriptor as writing String[] before the name, so either
     * spelling links to the same native function.
     */
    public native String getFormNames(int x)[];
    /**
     * Same bracket form as above, here with an int[] result that comes back as a jintArray.
     */
    public native int getFormIDs(int x)[];
    public native String getFormDatabaseName(String a, int b);
    public native String getOtherFormTitle(int a,int b);
    public native String ConvertTimeToDuration(int x);
    public native int PerformRelationalSearch(int x);
    public native void setDateFormat(String x);
    public native void setTimeFormat(String x);
    public native String getXValueForDateFilter(int x);
    public native int getLeftParensValue(int x);
    public native int getRightParensValue(int x);
    /**
     * When a long JNI name is needed, this method's argument descriptor is
     * (Ljava/lang/String;Ljava/lang/String;). In the symbol, / becomes _ and ; becomes _2, giving
     * Java_com_garnofen_android_handbase_NativeLib_getUniqueFileAndDBName__Ljava_lang_String_2Ljava_lang_String_2.
     */
    public native String[] getUniqueFileAndDBName(String pathName,String proposedName);
    public native int getNumberOfRecords(String path);
    /**
     * A byte[] result maps to jbyteArray. Its length is whatever the native function produced, so
     * callers read the length from the array itself, and a NULL return arrives as null.
     */
    public native byte[] getImageValueOfFieldBeingEdited(int a, int b);
	public native String getStringValueOfFilter(int formID,int filterID,int ignoreWhenBuildingFormula);
	public native int getFilterField(int a);
	public native int formShowCancelButton(int a,int b);
	public native int loadLabelsWithText(int a,int b);
	public native int saveValuesToMasterRecord(int a);
	public native int canSwitchToFieldType(int a,int b,int c);
	public native int AdjustFieldValue(int a,int b,int c,int d);
	public native int LiveUpdate(int a,int b);
	public native int AnyLinks(int a);
	public native String GetFilterDescription(int x);
	public native int setRelatedFieldThisDatabase(int formID,int fieldNum,int value);
	public native int FollowRelationship(int formID);
	public native int FollowDBPopup(int formID);
	public native String prepareToFollowRelationship(int formID,int fieldNum);
	public native String prepareToFollowDBPopup(int formID,int fieldNum);
	public native String getWindowsMobileScaleFactor(int x,int y);
	public native String getPalmScaleFactor(int x,int y);
	public native String getDesktopScaleFactor(int x,int y);
	public native String getiPhoneScaleFactor(int x,int y);
	public native int setWindowsMobileScaleFactor(int x,int y,String z);
	public native int setPalmScaleFactor(int x,int y,String z);
	public native int setDesktopScaleFactor(int x,int y,String z);
	public native int setiPhoneScaleFactor(int x,int y,String z);
	/**
	 * An int[] result has a length set entirely by native code; nothing in this class fixes how
	 * many elements come back or what each position means.
	 */
	public native int[] getFormResource(int x,int y,int z);
	public native int[] getFormResourceActions(int x,int y,int z);
	public native String getFormResourceCaption(int x,int y,int z);
	public native String currentActiveViewName(int x);
	public native int getNumberOfFormResources(int x,int y);
	 public native int[] getTimeValuesFromString(String theStringValue);
	 public native int ChangeSignInCurrentNumber();
	

	 public native String[] getFieldNames(int formnum,int viewNum,int active);
	 public native int[] ConvertDaysToDate(int days);
	 public native int ConvertDateToDays(int year,int month, int day);

	 public native String[] getViewNames(int formNum,int active);
	 	
	 public native int[] getFieldTypes(int formNum); 
	 public native int[] getFieldNums(int formNum); 
	 public native int isHanDBaseDatabase(String formPath);
	 public native int	getGroupNumber(int formNum,int fieldNum);
	 public native String[] getFieldNamesPhysicalOrder(int formNum,int viewNum,int active);
	 public native int getFormTitleSetting(int formNum,int x);
	 public native int viewFieldPixelsShown(int formNum,int viewNum,int fieldNum);
	 public native int[] getViewFieldNums(int formNum,int viewNum);
	 public native String[] getViewFieldsList(int formNum,int viewNum);
	 public native int getNumberOfDecimalPlaces(int formNum,int fieldNum);
	 public native int createNewView(int formNum);
	 public native int getEncryptionMode(int formNum);
	 public native int getFormTitleMode(int formNum,int x);
	 public native int getDateRangeOfFilter(int formNum);
	 public native int getFieldWidth(int formNum,int fieldNum);
	 /**
	  * Parameter names are not part of the JNI symbol or descriptor, so the y, z, x order here
	  * matters only by position. The first int is passed first whatever it is called, and renaming
	  * parameters cannot break the link.
	  */
	 public native int DeleteRecord(int y,int z,int x);
	 public native int currentActiveView(int formNum);
	 public native int CurrentToTheRight();
	 public native int CanMoveCopyTo(String path);
	 public native int setValueToCheckbox(int x,int y,int z);
	 public native int[] getDateValueOfFieldBeingEdited(int x,int y);
	 public native int[] getTimeValueOfFieldBeingEdited(int x,int y);
	 public native int cloneFormInOtherDatabase(int originalformnum,int newformnum,String CloneDBPath,String formname);
	 public native int getRecordNumberForFilteredRecord(int x,int y);
	 public native int getNumPopupsForField(int formNum,int fieldNum);
	 public native int[] getPopupLevelsForField(int formNum,int fieldNum);
	 public native int getPopupIndexOfFieldBeingEdited(int x,int y);
	 public native int setPopupValueOfFieldBeingEdited(int formnum,int field,int index);
	 public native int setDateValueOfFieldBeingEdited(int formNum,int fieldNum,int year,int month, int day);
	 public native int setTimeValueOfFieldBeingEdited(int formNum,int fieldNum,int hour,int minute,int second);
	 public native int saveValuesToView(int x,int y);
	 public native int setValueToText(int x,int y,String z);
	 public native int setStringValueOfFieldBeingEdited(int x,int y,String z);
	 public native int getValue();
	 public native int setValuesFromView(int x,int y);
	 public native int getStartupOption(int x);
	 public native int[] getFormColors(int x,int zerorForForm);
	
	public native int getFieldType(int x,int y);
	public native String getFieldTypeString(int x,int y);
	public native int getStartupView(int x);
	/**
	 * No method in this class is synchronized, so the Java side adds no locking. Whether
	 * concurrent calls from several threads are allowed depends wholly on the native code.
	 */
	public native int performSearch(int x,int y);
	public native int numberOfVisibleFields(int x);
	public native int[] getFieldsVisible(int x);
	public native String getFieldName(int x,int y);
	public native int[] getFieldWidths(int x);
	
	public native int isFieldVisible(int x,int y);

 public native int getAndOrValue(int x);
 public native int getCheckBoxValueOfFilter(int x);
 public native int AddPopup(int x,int y,int z,String PopText);
 	

 public native int getResultFormat(int formNum,int fieldNum);

public native int getIndexFromResourceID(int formnum,int something,int resourceID);
public native int setPopupValueOfFilter(int formnum,int filter1,int langParens, int opValue,int rightParens);
public native int CurrentToTheLeft(); 
public native int tryingToConvertEncryptedField(int x, int y, int z);
public native int showValueFromWhichRecord(int x, int y);
public native int MovePopupUp(int x, int y,int z);
public native int MovePopupDown(int x, int y,int z);
public native int BackspaceValue(int i, int currentNumber);
public native int toggleCheckBox(int x, int lastRecord,int b);

/**
 * The space before the brackets is insignificant; this declares an int[] return exactly like the
 * other array methods.
 */
public native int []getDateValueOfFilter(int x, int y);
public native int []getTimeValueOfFilter(int x, int y);
public native int setFilterCheckBoxValue(int x, int y);
public native int setPopupsAppend(int x, int y, int z);

public native int isFieldExportable(int x, int y);
public native int AddRecordRequiresPassword(int x);
public native int isSortable(int x, int y);
public native int getAccessPermission(int x, int y);
public native int setAndOrValue(int x, int y);

public native int getViewAction(int x, int y);

public native int isWithinLinked(int x);
public native int FollowLinked(int x);

public native String prepareToFollowLinked(int x, int y);

public native int openRequiresPassword(String path);
public native int ExportRecords(int x, String y);
public native int DeleteRecords(int x, int a, int b);

public native int ExportRecord(int x, int y, String z);


public native int OpenDatabaseRequiresPassword(int x);
public native int getSortDirection(int x, int y);
public native int deleteForm(int x, int y);

public native int IsDatabaseEncrypted(int x);


public native String getStringValueOfField(int a, int b, int c);
public native int exportDataToCSV(String a, int b, int c, String d, int e, int f);
/**
 * A declaration may span lines; only the parameter types and their order matter to linking, here a
 * String, two ints, a String and two ints.
 */
public native int importDataFromCSV(String path, int formNum,
		int viewNum, String encoding, int stripWhiteSpace, int multipleSeparators);

public native int copyMoveRecords(String pathNameOfFromFile,String pathNameOfToFile,int formNum,int copyOrMove);
public native int deleteFormItem(int a,int b,int c);
public native int cloneForm(int formNum, int newFormNum);
public native int convertField(int a, int b, int c,int d);
public native int EditRecordRequiresPassword(int a);
public native int CloneView(int z, int a);
public native int DeleteView(int z, int a);

public native int MoveControlUp(int z, int a,int origPos);
public native int MoveControlDown(int z, int a,int origPos);
public native int createFormItem(int a, int b,int c);
public native int getRelatedFieldThisDatabase(int formID,int fieldNum);
public native int getOtherDatabaseShowField(int formID,int fieldNum);
public native int getOtherDatabaseField(int formID,int fieldNum);
public native int setOtherDatabaseShowField(int a, int b,int c);
public native int setOtherDatabaseField(int a, int b,int c);
public native int copyRecordToNew(int a);
public native int copyTemplate(String path);
public native int isPrevRecord(int x, int y);
public native int isNextRecord(int x, int y);
public native int IsRecordEncrypted(int formnum, int fieldnum);
public native int DeleteRecordRequiresPassword(int fnum);
public native int getFieldMaxChars(int fnum,int fieldnum);

public native int isFieldEncrypted(int filenum, int fnumNames);
public native int[] ConvertTimeToHMS(int valueOfFieldAsTime);
public native int getDefaultPopupValue(int formnum,int fieldnum);
public native String getDefaultPopupString(int formnum,int fieldnum);
public native int DeletePopup(int a, int fieldNum, int popIndex);
public native int EditPopupsRequiresPassword(int a);
public native int startFormPalmNewRecord(int a, int b);
public native int setStartFormPalmNewRecord(int a, int b, int c);
public native int startFormPalmEditRecord(int a, int b);
public native int setStartFormPalmEditRecord(int a, int b, int c);
public native int startFormWindowsMobileNewRecord(int a, int b);
public native int setStartFormWindowsMobileNewRecord(int a, int b, int c);
public native int startFormWindowsMobileEditRecord(int a, int b);
public native int setStartFormWindowsMobileEditRecord(int a, int b, int c);
public native int startFormDesktopNewRecord(int a, int b);
public native int setStartFormDesktopNewRecord(int a, int b, int c);
public native int startFormDesktopEditRecord(int a, int b);
public native int setStartFormDesktopEditRecord(int a, int b, int c);
public native int DatabasePropertiesRequiresPassword(String a);



public native int DeleteCurrentFormula();
public native int InsertOpenParenthesisToFormula();
public native int InsertCloseParenthesisToFormula();
public native int DeleteCurrentItemFromFormula();
public native int isFilterEnabled(int a);
public native int setFilterEnabled(int a,int b);
public native String[] getDateRangeOptions();
public native String getViewJumpToDatabase(int a,int view);

	public native int createNewForm(int a);
public native int createNewDatabase(String dbname);
/**
 * This is another bracket-after-parameters declaration returning int[]. Its descriptor is
 * (Ljava/lang/String;)[I, the same as if it were written int[] getFormIDsForFormsFile(String
 * filename).
 */
public native int getFormIDsForFormsFile(String filename)[];
public native int getFormIndexForID(int a, int formnum);
public native String[] getFormNamesForFormsFile(String filename);
public native int saveFormsFileForDatabase(String a, String b, String c);


public native String importCSVToNewDatabase(String writeToPath,
		String pathName, int rowIdx, int numCols, String csvDataDelimiter);
public native int openOrCreateForms(int formIndex, String pathName);

public native int ActionSupportsFollowup(int a);
public native int AddRecordRequiresPasswordInFile(String path);
public native int CloseDatabase(int a);
public native int DBPropertiesRequiresPassword(int a);
public native int DecryptCurrentRecord(int a, String b);
public native int DecryptDatabase(int a, String b);
public native int DeleteDatabaseRequiresPassword(String path);
public native int DemotePopupValue(int a, int b, int c);
public native int EncryptCurrentRecord(int a, String b);
public native int EncryptDatabase(int a, String b);
public native String FindDatabase(String a, String b);
public native String FindFormsForDatabase(String a, String b);
public native int FormulaAddAdd();
public native int FormulaAddDecimalPoint();
public native int FormulaAddDigit(int a);
public native int FormulaAddDivide();
public native int FormulaAddField(int a);
public native int FormulaAddFunction(int a);
public native int FormulaAddMultiply();
public native int FormulaAddPrevField(int a);
public native int FormulaAddSubtract();
public native String GetFieldTypeDescriptionString(int a);
public native int IsDatabaseFileEncrypted(String path);
public native int IsFormObjectCompatibleWithFieldType(int a, int b);
public native int MoveFieldDown(int a, int b);
public native int MoveFieldUp(int a, int b);
public native int MoveViewDown(int a, int b);
public native int MoveViewField(int a, int b, int c, int d);
public native int MoveViewUp(int a, int b);
public native int PromotePopupValue(int a, int b, int c);
public native int SetOrAppendValue(int a, int b, int c, String d);
public native int ShareDatabaseFileRequiresPassword(String path);
public native int ShareDatabaseRequiresPassword(int a);
public native int ShouldEncryptDatabase(int a);
public native int ShouldEncryptRecord(int a);
public native int SortPopups(int a, int b);
public native int SyncDatabaseFiles(String a, String b);
public native int UpdateMasterHeader(int a);
public native int UpdatePopup(int a, int b, int c, String d);
public native String anyOtherFileWithSameDatabaseName(String a, String b);
public native int cloneFormItem(int a, int b, int c);
public native int defaultValueChecked(int a, int b);
public native int defaultValueDate(int a, int b);
public native int defaultValueField(int a, int b);
public native String defaultValueString(int a, int b);
public native int defaultValueTime(int a, int b);
public native int formShowOKButton(int a, int b);
public native int formWizardCreateForm(int a, String b, int c, int d, int e, int f, int g, int h, int i);
public native int getButtonStyle(int a, int b);
public native int getConditionalComparison(int a, int b);
public native int getConditionalField1(int a, int b);
public native int getConditionalField2(int a, int b);
public native int getConditionalOutputField1(int a, int b);
public native int getConditionalOutputField2(int a, int b);
public native String getConditionalOutputValue1(int a, int b);
public native String getConditionalOutputValue2(int a, int b);
public native String getConditionalValue2(int a, int b);
public native String getControlDescription(int a, int b, int c, int d);
public native int[] getDateValuesFromString(String theStringValue);
public native int getFieldMaxCharsAsText(int a, int b);
public native String[] getFieldNamesInOtherDBPhysicalOrder(int a, String b, int c, int d);
public native int getFieldTypeTreatCalculatedAs(int a, int b);
public native int[] getFieldsTextMaxSize(int a, int b);
public native int getFilterNot(int a);
public native int getFilteredRecordForRecordNumber(int a, int b);
public native int[] getFormDimensions(int a, int b, int c, int d);
public native String getFormName(int a, int b);
public native String getFormTitle(int a, int b);
public native String getOtherDatabaseName(int a, int b);
public native String[] getPopupValuesForField(int formNum, int fieldNum);
public native int getQuickSearchField(int a);
public native String getScaleFactor(int a, int b, int c, int d);
public native String getSearchFieldText(int a);
public native int getStartFormID(int a, int b, int c, int d);
public native String getStringValueOfFieldBeingEdited(int a, int b);
public native String getStringValueOfFieldInFilteredRecord(int a, int b, int c);
public native String getViewJumpToDatabaseFileName(int a, int b);
public native String getViewName(int a, int b);
public native int getViewSortDirection(int a, int b, int c);
public native int getViewSortField(int a, int b, int c);
/**
 * Both this and the next method take no declared arguments and return void, so their native
 * functions receive only the environment and this object, and Java sees no result from either.
 */
public native void increment();
public native void initGlobals();
public native int isJPGFile(String path);
public native int isPNGFile(String path);
public native int isWithinDBPopup(int a);
public native int isWithinLink(int a);
public native int isWithinRelationship(int a);
public native int leftParensToggle(int a);
public native int numForms(int a);
public native int numViews(int a);
public native int openHanDBaseDatabase(String path);
public native int popupsAppend(int a, int b);
public native String prepareToSaveFormula(int a, int b);
public native int reassignLinkedRecord(int a, int b);
public native String removePercentEscapes(String a);
public native int restoreCopyOfFilter();
public native int rightParensToggle(int a);
public native int saveAllDatabases(int a);
public native int saveAndCloseDatabases();
public native int saveCopyOfFilter(int a);
public native int saveDBPopupValues(int a, int b);
public native int saveDatabaseFile(int a);
public native int saveForms(int a);
public native int saveFormula(int a, int b);
public native int setAccessPermission(int a, int b, int c);
public native int setActiveView(int a, int b);
public native int setAuthor(int a, String b);
public native int setButtonStyle(int a, int b, int c);
public native int setComments(int a, String b);
public native int setConditionalComparison(int a, int b, int c);
public native int setConditionalField1(int a, int b, int c);
public native int setConditionalField2(int a, int b, int c);
public native int setConditionalOutputField1(int a, int b, int c);
public native int setConditionalOutputField2(int a, int b, int c);
public native int setConditionalOutputValue1(int a, int b, String c);
public native int setConditionalOutputValue2(int a, int b, String c);
public native int setConditionalValue2(int a, int b, String c);
public native int setDatabaseCategory(int a, String b);
public native int setDatabaseName(int a, String b);
public native int setDateFilterValue(int a, int b, int c, int d, int e);
public native void setDebugLogging(int a);
public native int setDefaultPopupValue(int a, int b, int c);
public native int setDefaultValueChecked(int a, int b, int c);
public native int setDefaultValueDate(int a, int b, int c);
public native int setDefaultValueField(int a, int b, int c);
public native int setDefaultValueString(int a, int b, String c);
public native int setDefaultValueTime(int a, int b, int c);
public native int setEncryptionMode(int a, int b);
public native int setFieldEncrypted(int a, int b, int c);
public native int setFieldExportable(int a, int b, int c);
public native int setFieldMaxChars(int a, int b, int c);
public native int setFieldName(int a, int b, String c);
public native int setFieldType(int a, int b, int c);
public native int setFieldVisible(int a, int b, int c);
/**
 * This one is declared void while the setters around it return int, so a caller gets no value back
 * from it to check.
 */
public native void setFieldWidth(int a, int b, int c);
public native int setFilterDateRange(int a, int b);
public native int setFilterDateXValue(int a, String b);
public native int setFilterField(int a, int b);
public native int setFilterNot(int a, int b);
public native int setFilterValue(int a, int b, int c, String d);
public native int setFormColor(int a, int b, int c, int d, int e);
public native int setFormControlLayout(int a, int b, int c, int d, int e, int f, int g);
public native int setFormDimensions(int a, int b, int c, int d);
public native int setFormName(int a, int b, String c);
/**
 * An int[] argument crosses as a jintArray reference to the caller's array object, and a null
 * argument reaches native code as NULL.
 */
public native int setFormResource(int a, int b, int c, int[] d);
public native int setFormResourceActions(int a, int b, int c, int[] d);
public native int setFormResourceCaption(int a, int b, int c, String d);
public native int setFormShowCancelButton(int a, int b, int c);
public native int setFormShowDeleteButton(int a, int b, int c);
public native int setFormShowNewButton(int a, int b, int c);
public native int setFormShowOKButton(int a, int b, int c);
public native int setFormTitleMode(int a, int b, int c);
public native int setGroupNumber(int a, int b, int c);
public native int setImagePixelOfFieldBeingEdited(int a, int b, int c, int d, int e);
/**
 * The byte[] argument likewise crosses as a jbyteArray reference; no separate length parameter is
 * declared, so the length comes from the array itself.
 */
public native int setImageValueOfFieldBeingEdited(int a, int b, byte[] c);
public native int setLiveUpdate(int a, int b, int c);
public native int setNewDatabaseFileName(int a, String b);
public native int setNumberOfDecimalPlaces(int a, int b, int c);
public native int setOtherDatabaseName(int a, int b, String c);
public native int setOtherFormTitle(int a, int b, String c);
public native int setPassword(int a, String b);
public native void setPortraitResolution(int a);
public native int setQuickSearchField(int a, int b);
public native int setQuickSearchText(int a, String b);
public native void setRecalcOnRelationships(int a);
public native int setResultFormat(int a, int b, int c);
public native int setShowValueFromField(int a, int b, int c);
public native int setShowValueFromWhichRecord(int a, int b, int c);
/**
 * Seven int parameters give the descriptor (IIIIIII)I. Since every argument is an int, swapping
 * any two in a call compiles without complaint and passes the wrong values.
 */
public native int setSorting(int a, int b, int c, int d, int e, int f, int g);
public native int setStartFormiPhoneEditRecord(int a, int b, int c);
public native int setStartFormiPhoneNewRecord(int a, int b, int c);
public native int setStartupParams(int a, int b, int c);
public native int setTimeFilterValue(int a, int b, int c, int d, int e);
public native int setValueToDate(int a, int b, int c, int d, int e);
public native int setValueToPopup(int a, int b, int c);
public native int setValueToTime(int a, int b, int c, int d, int e);
public native int setValuesFromMasterRecord(int a);
public native int setViewAction(int a, int b, int c);
public native int setViewFieldExport(int a, int b, int c, int d);
public native int setViewFieldPixelsShown(int a, int b, int c, int d);
public native int setViewFieldVisible(int a, int b, int c, int d);
public native int setViewJumpToDatabase(int a, int b, String c);
public native int setViewName(int a, int b, String c);
/**
 * Eight int parameters give the descriptor (IIIIIIII)I; as with setSorting, every argument is an
 * int, so only position tells them apart.
 */
public native int setViewSorting(int a, int b, int c, int d, int e, int f, int g, int h);
public native int shouldShowControl(int formnum, int fieldNum, int idx);
public native int startFormiPhoneEditRecord(int a, int b);
public native int startFormiPhoneNewRecord(int a, int b);
public native int viewFieldExport(int a, int b, int c);
/**
 * No method name in this class is declared twice, so every method can link through its short
 * symbol. The JVM tries the short name before the long one. Adding an overload of an existing name
 * would therefore bind both overloads to one short-named function unless the native side exports
 * only the long, descriptor-suffixed names.
 */
public native int viewFieldVisible(int a, int b, int c);

}
