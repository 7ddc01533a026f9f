/*
 * Exposes a service object held in native code to Java through one long handle, with a private
 * native method and a public final wrapper for each operation. Each wrapper passes the stored
 * handle first, adds any index, flag or value it received, and returns the native result
 * unchanged, with no checking, caching or conversion on the Java side. The calls fall into general
 * service operations and action buttons, live data items, DTC items and tables, and table data
 * cells, and all of them go through the same handle. The class keeps no field besides the handle,
 * so any selection, open state or chosen table lives on the native side, and results depend on the
 * order in which callers make these calls.
 */
package com.melnovo;

/**
 * Does not implement AutoCloseable and has no finalizer, so close runs only when a caller invokes
 * it explicitly.
 */
public class ServiceInfo {
    /**
     * Public and not final, so any code can replace the handle after construction, and every later
     * call then targets the new value; nothing here checks it before it reaches native code.
     */
    public long _service_info_h;

    /**
     * Stores the handle exactly as given and makes no native call, so a bad value only shows up
     * when the first wrapper uses it.
     */
    public ServiceInfo(long service_handle){
        _service_info_h = service_handle;
    }

    public final long getServiceInfoHandle() {return _service_info_h;}

    /**
     * Renaming a private native method changes the JNI symbol it binds to, so only the public
     * wrapper names can change without matching native changes.
     */
    private native String jnihdr_getName(long service_handle);
    public final String getName() {return jnihdr_getName(_service_info_h);}

    private native int jnihdr_getServiceId(long service_handle);
    public final int getServiceId() {return jnihdr_getServiceId(_service_info_h);}

    private native int jnihdr_open(long service_handle);
    /**
     * The int results of open, read and write come back unchanged, and the Java side records no
     * open state, so ordering such as open before read is not enforced here.
     */
    public final int open() {return jnihdr_open(_service_info_h);}

    private native int jnihdr_read(long service_handle);
    public final int read() {return jnihdr_read(_service_info_h);}

    private native int jnihdr_write(long service_handle);
    public final int write() {return jnihdr_write(_service_info_h);}

    private native void jnihdr_close(long service_handle);
    /**
     * Returns nothing, so no outcome of the close is visible in Java; the handle field keeps its
     * value afterwards and later calls still pass it to native code.
     */
    public final void close() {jnihdr_close(_service_info_h);}

    private native int jnihdr_getActionButtonCount(long service_handle);
    public final int getActionButtonCount() {return jnihdr_getActionButtonCount(_service_info_h);}

    private native LcString jnihdr_getActionButtonCaption(long service_handle, int button_index);
    /**
     * button_index goes to native code without being compared with getActionButtonCount(), and the
     * same holds for every other per-button wrapper.
     */
    public final LcString getActionButtonCaption(int button_index) {
        return jnihdr_getActionButtonCaption(_service_info_h,button_index);
    }

    private native boolean jnihdr_getActionButtonUpdateTableDataAfterSuccessfulAction(long service_handle, int button_index);
    public final boolean getActionButtonUpdateTableDataAfterSuccessfulAction(int button_index) {
        return jnihdr_getActionButtonUpdateTableDataAfterSuccessfulAction(_service_info_h,button_index);
    }

    private native int jnihdr_getActionButtonId(long service_handle, int button_index);
    public final int getActionButtonId(int button_index) {
        return jnihdr_getActionButtonId(_service_info_h,button_index);
    }

    private native int jnihdr_callActionProc(long service_handle, int button_index);
    /**
     * Nothing here reloads table data after this call, whatever
     * getActionButtonUpdateTableDataAfterSuccessfulAction reports for the same index; a caller
     * wanting a reload must call the table methods itself.
     */
    public final int callActionProc(int button_index) {return jnihdr_callActionProc(_service_info_h,button_index);}

    private native void jnihdr_setReadWriteCancel(long service_handle, boolean cancel);
    /**
     * Always sends true, and no wrapper in this class passes false, so it offers no way to clear
     * the request.
     */
    public final void cancelReadWrite() {jnihdr_setReadWriteCancel(_service_info_h,true);}

    //liveData functions
    private native int jniLiveData_getEcuId(long service_handle);
    public final int getEcuId() {return jniLiveData_getEcuId(_service_info_h);}

    private native int jniLiveData_GetItem_Id(long service_handle, int item_index);
    /**
     * Live data indexes are passed through unchecked against getLiveItemCount(), so range limits
     * are left to the native side.
     */
    public final int getItemId(int item_index) {return jniLiveData_GetItem_Id(_service_info_h,item_index);}

    private native String jniLiveData_GetItem_NameLocalized(long service_handle, int item_index);
    public final String getItemNameLocalized(int item_index) {return jniLiveData_GetItem_NameLocalized(_service_info_h,item_index);}

    private native String jniLiveData_GetItem_UnitsLocalized(long service_handle, int item_index);
    public final String getItemUnitsLocalized(int item_index) {return jniLiveData_GetItem_UnitsLocalized(_service_info_h,item_index);}

    private native int jniLiveData_GetItem_Precision(long service_handle, int item_index);
    public final int getItemPrecision(int item_index) {return jniLiveData_GetItem_Precision(_service_info_h,item_index);}

    private native double jniLiveData_GetItem_Mul(long service_handle, int item_index);
    /**
     * Mul, Min and Max come back as plain doubles; this class never applies them to any item value
     * itself.
     */
    public final double getItemMul(int item_index) {return jniLiveData_GetItem_Mul(_service_info_h,item_index);}

    private native double jniLiveData_GetItem_Min(long service_handle, int item_index);
    public final double getItemMin(int item_index) {return jniLiveData_GetItem_Min(_service_info_h,item_index);}

    private native double jniLiveData_GetItem_Max(long service_handle, int item_index);
    public final double getItemMax(int item_index) {return jniLiveData_GetItem_Max(_service_info_h,item_index);}

    private native int jniLiveData_GetItem_Flags(long service_handle, int item_index);
    public final int getItemFlags(int item_index) {return jniLiveData_GetItem_Flags(_service_info_h,item_index);}

    private native String jniLiveData_GetItem_ValueStringLocalized(long service_handle, int item_index);
    public final String getItemValueStringLocalized(int item_index) {return jniLiveData_GetItem_ValueStringLocalized(_service_info_h,item_index);}

    private native double jniLiveData_GetItem_ValueFloat(long service_handle, int item_index);
    /**
     * The value is read from native code on each call; no earlier result is kept in Java.
     */
    public final double getItemValueFloat(int item_index) {return jniLiveData_GetItem_ValueFloat(_service_info_h,item_index);}

    private native double jniLiveData_SetItem_ValueFloat(long service_handle, int item_index, double newValue);
    /**
     * Returns the double produced by native code, and the Java side keeps no copy of newValue.
     */
    public final double setItemValueFloat(int item_index, double newValue) {return jniLiveData_SetItem_ValueFloat(_service_info_h,item_index,newValue);}

    private native void jniLiveData_SetItem_ReadSelected(long service_handle, int item_index, boolean readSelected);
    /**
     * The read selection flag is kept only on the native side; there is no Java getter to read it
     * back.
     */
    public final void setItemReadSelected(int item_index, boolean readSelected) {jniLiveData_SetItem_ReadSelected(_service_info_h,item_index,readSelected);}

    private native void jniLiveData_Reset_All_Items_Read_Selection(long service_handle);
    /**
     * Makes a single native call with only the handle instead of looping over items in Java.
     */
    public final void resetAllItemsReadSelection() {jniLiveData_Reset_All_Items_Read_Selection(_service_info_h);}

    private native void jniLiveData_SetItem_WriteSelected(long service_handle, int item_index, boolean writeSelected);
    /**
     * Mirrors setItemReadSelected but for the write flag, with its own reset in
     * resetAllItemsWriteSelection.
     */
    public final void setItemWriteSelected(int item_index, boolean writeSelected) {
        jniLiveData_SetItem_WriteSelected(_service_info_h,item_index,writeSelected);
    }

    private native int jniLiveData_handleReturnControl(long service_handle, int clickedItem);
    /**
     * clickedItem is passed as a plain int just like item_index in the other wrappers.
     */
    public final int handleReturnControl(int clickedItem) {
        return jniLiveData_handleReturnControl(_service_info_h,clickedItem);
    }

    private native void jniLiveData_Reset_All_Items_Write_Selection(long service_handle);
    public final void resetAllItemsWriteSelection() {jniLiveData_Reset_All_Items_Write_Selection(_service_info_h);}

    private native int jniLiveData_GetItem_ReadStatus(long service_handle, int item_index);
    public final int getItemReadStatus(int item_index) {return jniLiveData_GetItem_ReadStatus(_service_info_h,item_index);}

    private native int jniLiveData_GetItem_ReadTime(long service_handle, int item_index);
    /**
     * The read time comes back as an int, so any unit or scale is set by native code.
     */
    public final int getItemReadTime(int item_index) {return jniLiveData_GetItem_ReadTime(_service_info_h,item_index);}

    private native int jniLiveData_GetItem_WriteStatus(long service_handle, int item_index);
    public final int getItemWriteStatus(int item_index) {return jniLiveData_GetItem_WriteStatus(_service_info_h,item_index);}

    private native int jniLiveData_GetItemCount(long service_handle);
    /**
     * Named with Live so it is not confused with getDtcItemCount or getTableRowCount, though the
     * native method is just GetItemCount.
     */
    public final int getLiveItemCount() {return jniLiveData_GetItemCount(_service_info_h);}

    private native String jniLiveData_QuantItemStringLookupLocalized(long service_handle, int item_index, int lookup);
    /**
     * Takes both the item index and a lookup int and passes both through unchanged.
     */
    public final String quantItemStringLookupLocalized(int item_index, int lookup) {
        return jniLiveData_QuantItemStringLookupLocalized(_service_info_h,item_index,lookup);
    }

    private native int jniLiveData_ActuatorBarActivateCallBack(long service_handle);
    public final int actuatorBarActivateCallBack() {return jniLiveData_ActuatorBarActivateCallBack(_service_info_h);}

    private native int jniLiveData_getRecomendedNumberOfItemsPerPreset(long service_handle);
    public final int getRecomendedNumberOfItemsPerPreset() {return jniLiveData_getRecomendedNumberOfItemsPerPreset(_service_info_h);}

    private native int jniLiveData_getBehaviourFlags(long service_handle);
    public final int getBehaviourFlags() {return jniLiveData_getBehaviourFlags(_service_info_h);}

    private native String jniLiveData_getPresetEditorTitleHint(long service_handle);
    public final String getPresetEditorTitleHint() {return jniLiveData_getPresetEditorTitleHint(_service_info_h);}

    //DTC_interface functions
    private native int jniDtc_GetReadInterval(long service_handle);
    /**
     * The interval is a raw int from native code, and this class starts no timer with it.
     */
    public final int getDtcReadInterval() {return jniDtc_GetReadInterval(_service_info_h);}

    private native int jniDtc_GetDtcFormatEntryCount(long service_handle);
    public final int getDtcFormatEntryCount() {return jniDtc_GetDtcFormatEntryCount(_service_info_h);}

    private native int jniDtc_GetDtcFormatEntryColor(long service_handle, int format_id);
    /**
     * Format entries are addressed by format_id, a separate int from the item_index used by the
     * DTC item getters.
     */
    public final int getDtcFormatEntryColor(int format_id) {return jniDtc_GetDtcFormatEntryColor(_service_info_h,format_id);}

    private native LcString jniDtc_GetDtcFormatEntryName(long service_handle, int format_id, int split_descr_parm);
    /**
     * Always passes 0 as split_descr_parm, so Java callers cannot choose another value;
     * getDtcItemDescription, getDtcItemDescriptionByCode and getTableItemText fix it at 0 the same
     * way.
     */
    public final LcString getDtcFormatEntryName(int format_id) {
        return jniDtc_GetDtcFormatEntryName(_service_info_h,format_id,0);
    }

    private native int jniDtc_GetDtcFormatEntryMask(long service_handle, int format_id);
    public final int getDtcFormatEntryMask(int format_id) {return jniDtc_GetDtcFormatEntryMask(_service_info_h,format_id);}

    private native int jniDtc_GetItemCount(long service_handle);
    public final int getDtcItemCount() {return jniDtc_GetItemCount(_service_info_h);}

    private native int jniDtc_GetItem_CodeDword(long service_handle, int item_index);
    /**
     * Returned as a signed 32-bit int, so a code with the top bit set reads as negative:
     * 0x80000000 arrives as -2147483648, and Integer.toUnsignedLong turns it back into 2147483648.
     */
    public final int getDtcItemCodeDword(int item_index) {return jniDtc_GetItem_CodeDword(_service_info_h,item_index);}

    private native String jniDtc_GetItem_CodeString(long service_handle, int item_index);
    public final String getDtcItemCodeString(int item_index) {return jniDtc_GetItem_CodeString(_service_info_h,item_index);}

    private native String jniDtc_GetItem_CodeStringByCode(long service_handle, int item_index, int code);
    /**
     * Takes both an item index and a code, so the string may be built from a code other than the
     * one stored for that item.
     */
    public final String getDtcItemCodeStringByCode(int item_index, int code) {
        return jniDtc_GetItem_CodeStringByCode(_service_info_h,item_index,code);
    }

    private native LcString jniDtc_GetItem_Description(long service_handle, int item_index, int split_description_param);
    public final LcString getDtcItemDescription(int item_index) {
        return jniDtc_GetItem_Description(_service_info_h,item_index,0);
    }

    private native LcString jniDtc_GetItem_DescriptionByCode(long service_handle, int item_index, int code, int split_description_param);
    public final LcString getDtcItemDescriptionByCode(int item_index, int code) {
        return jniDtc_GetItem_DescriptionByCode(_service_info_h,item_index,code,0);
    }

    private native int jniDtc_GetItem_Flags(long service_handle, int item_index);
    public final int getDtcItemFlags(int item_index) {return jniDtc_GetItem_Flags(_service_info_h,item_index);}

    private native long jniDtc_GetItem_UserParam(long service_handle, int item_index);
    /**
     * Returns a 64-bit long, unlike the int results of the other DTC item getters.
     */
    public final long getDtcItemUserParam(int item_index) {return jniDtc_GetItem_UserParam(_service_info_h,item_index);}

    private native boolean jniDtc_HasInfo(long service_handle);
    public final boolean hasDtcInfo() {return jniDtc_HasInfo(_service_info_h);}

    private native int jniDtc_ShowInfo(long service_handle, int item_index, int lnghProcIndex, long lnghUserParam);
    public final int showDtcInfo(int item_index, int lnghProcIndex, long lnghUserParam) {
        // item_index, lnghProcIndex and lnghUserParam all reach native code as given, with no
        // Java-side validation.
        return jniDtc_ShowInfo(_service_info_h,item_index,lnghProcIndex,lnghUserParam);
    }

    private native boolean jniDtc_DoNotShowStandartDtcClearWarning(long service_handle);
    /**
     * The Java name spells Standard while the native method spells Standart, and the native
     * spelling must stay because it forms the JNI symbol.
     */
    public final boolean doNotShowStandardDtcClearWarning() {
        return jniDtc_DoNotShowStandartDtcClearWarning(_service_info_h);
    }

    private native String jniDtc_GetDtcTableName(long service_handle, int item_index);
    public final String getDtcTableName(int item_index) {
        return jniDtc_GetDtcTableName(_service_info_h,item_index);
    }

    private native int jniDtc_GetDtcTableCount(long service_handle);
    public final int getDtcTableCount() {return jniDtc_GetDtcTableCount(_service_info_h);}

    private native void jniDtc_SelectDtcTable(long service_handle, int item_index);
    /**
     * No selection is stored in Java; getDtcTableSelected reads it back from native code, so the
     * two agree only through native state.
     */
    public final void selectDtcTable(int item_index) {jniDtc_SelectDtcTable(_service_info_h,item_index);}

    private native int jniDtc_GetDtcTableSelected(long service_handle);
    public final int getDtcTableSelected() {return jniDtc_GetDtcTableSelected(_service_info_h);}

    //tableData_interface functions
    private native int jniTableData_GetRowCount(long service_handle);
    /**
     * Row and column counts are read afresh on every call; callers that loop over cells should
     * read them once if they must not change during the loop.
     */
    public final int getTableRowCount() {return jniTableData_GetRowCount(_service_info_h);}

    private native int jniTableData_GetColCount(long service_handle);
    public final int getTableColCount() {return jniTableData_GetColCount(_service_info_h);}

    private native int jniTableData_GetUpdateInterval(long service_handle);
    public final int getTableUpdateInterval() {return jniTableData_GetUpdateInterval(_service_info_h);}

    private native LcString jniTableData_GetItem_Text(long service_handle, int row_index, int col_index, int split_descr_parm);
    public final LcString getTableItemText(int row_index, int col_index) {
        // Cells are addressed by row and column, and neither index is checked against
        // getTableRowCount() or getTableColCount().
        return jniTableData_GetItem_Text(_service_info_h,row_index,col_index,0);
    }

    private native boolean jniTableData_GetItem_IsHeader(long service_handle, int row_index);
    /**
     * Takes only a row index, so header status is per row rather than per cell.
     */
    public final boolean isTableItemHeader(int row_index) {
        return jniTableData_GetItem_IsHeader(_service_info_h,row_index);
    }

    private native int jniTableData_GetItem_ReadStatus(long service_handle, int row_index, int col_index);
    public final int getTableItemReadStatus(int row_index, int col_index) {
        return jniTableData_GetItem_ReadStatus(_service_info_h,row_index,col_index);
    }

    private native boolean jniTableData_GetItem_IsWriteable(long service_handle, int row_index, int col_index);
    public final boolean isTableItemWriteable(int row_index, int col_index) {
        return jniTableData_GetItem_IsWriteable(_service_info_h,row_index,col_index);
    }

    private native int jniTableData_GetItem_TextColor(long service_handle, int row_index, int col_index);
    public final int getTableItemTextColor(int row_index, int col_index) {
        return jniTableData_GetItem_TextColor(_service_info_h,row_index,col_index);
    }

    private native int jniTableData_GetItem_BkColor(long service_handle, int row_index, int col_index);
    public final int getTableItemBkColor(int row_index, int col_index) {
        return jniTableData_GetItem_BkColor(_service_info_h,row_index,col_index);
    }

    private native int jniTableData_CallWantChangeItem(long service_handle, int item_index);
    /**
     * Takes a single item_index rather than the row and column pair used by the cell getters.
     */
    public final int callWantChangeItem(int item_index) {return jniTableData_CallWantChangeItem(_service_info_h,item_index);}

    private native boolean jniTableData_HasCommitChangesProc(long service_handle);
    public final boolean hasCommitChangesProc() {return jniTableData_HasCommitChangesProc(_service_info_h);}

    private native int jniTableData_CallCommitChanges(long service_handle);
    /**
     * Does not consult hasCommitChangesProc itself, so a caller that wants to skip this when no
     * commit procedure exists must check first.
     */
    public final int callCommitChanges() {return jniTableData_CallCommitChanges(_service_info_h);}
}
