/*
 * Answers ServiceInfo's native calls from three stub models. It picks live data, fault codes or
 * table data by comparing the handle with each model's HANDLE. For any other handle, the shared
 * jnihdr_ calls give -1 from open, read and write, and a null name except for the Engine's K5 test
 * handle. Close and cancel reach only the live data model. The jniLiveData_, jniDtc_ and table
 * calls ignore the handle and go to their model. Some of them return fixed values, such as item id
 * 100 plus the index or four items per preset, and the split arguments go unused.
 */
package com.melnovo;

import com.melnovo.livedata.LiveDataModel;
import com.melnovo.dtc.DtcServiceModel;
import com.melnovo.tabledata.TableServiceModel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native engine: answers ServiceInfo's natives from the service models in stubs/
 * (one per service kind, chosen by the handle).
 */
@Implements(ServiceInfo.class)
public class ShadowServiceInfo {
    static final long LIVE = LiveDataModel.HANDLE;
    static final long DTC = DtcServiceModel.HANDLE, TABLE = TableServiceModel.HANDLE;

    @Implementation
    protected String jnihdr_getName(long h) {
        if (h == LIVE) return "Live data";
        if (h == DTC) return DtcServiceModel.getName();
        if (h == TABLE) return TableServiceModel.getName();
        if (h == com.melnovo.stub.Engine.K5_TEST) return "K5 test";
        return null;
    }

    @Implementation
    protected int jnihdr_open(long h) {
        if (h == LIVE) return LiveDataModel.open();
        if (h == DTC) return DtcServiceModel.open();
        if (h == TABLE) return TableServiceModel.open();
        return -1;
    }

    @Implementation
    protected int jnihdr_read(long h) {
        if (h == LIVE) return LiveDataModel.read();
        if (h == DTC) return DtcServiceModel.read();
        if (h == TABLE) return TableServiceModel.read();
        return -1;
    }

    @Implementation
    protected int jnihdr_write(long h) {
        if (h == LIVE) return LiveDataModel.write();
        if (h == DTC) return DtcServiceModel.write();
        if (h == TABLE) return TableServiceModel.write();
        return -1;
    }

    @Implementation
    protected void jnihdr_close(long h) {
        if (h == LIVE) LiveDataModel.close();
    }

    @Implementation
    protected void jnihdr_setReadWriteCancel(long h, boolean cancel) {
        if (h == LIVE) LiveDataModel.cancel();
    }

    // Live data
    @Implementation protected int jniLiveData_getEcuId(long h) { return LiveDataModel.ECU_ID; }
    @Implementation protected int jniLiveData_GetItemCount(long h) { return LiveDataModel.count(); }
    @Implementation protected int jniLiveData_GetItem_Id(long h, int i) { return 100 + i; }
    @Implementation protected String jniLiveData_GetItem_NameLocalized(long h, int i) { return LiveDataModel.NAMES[i]; }
    @Implementation protected String jniLiveData_GetItem_UnitsLocalized(long h, int i) { return LiveDataModel.UNITS[i]; }
    @Implementation protected int jniLiveData_GetItem_Precision(long h, int i) { return LiveDataModel.PRECISION[i]; }
    @Implementation protected double jniLiveData_GetItem_Mul(long h, int i) { return LiveDataModel.MUL[i]; }
    @Implementation protected double jniLiveData_GetItem_Min(long h, int i) { return LiveDataModel.MIN[i]; }
    @Implementation protected double jniLiveData_GetItem_Max(long h, int i) { return LiveDataModel.MAX[i]; }
    @Implementation protected int jniLiveData_GetItem_Flags(long h, int i) { return LiveDataModel.FLAGS[i]; }
    @Implementation protected String jniLiveData_GetItem_ValueStringLocalized(long h, int i) { return LiveDataModel.valueText(i); }
    @Implementation protected double jniLiveData_GetItem_ValueFloat(long h, int i) { return LiveDataModel.getValue(i); }
    @Implementation protected double jniLiveData_SetItem_ValueFloat(long h, int i, double v) { LiveDataModel.setValue(i, v); return v; }
    @Implementation protected void jniLiveData_SetItem_ReadSelected(long h, int i, boolean b) { LiveDataModel.setReadSelected(i, b); }
    @Implementation protected void jniLiveData_Reset_All_Items_Read_Selection(long h) { LiveDataModel.resetReadSelection(); }
    @Implementation protected void jniLiveData_SetItem_WriteSelected(long h, int i, boolean b) { LiveDataModel.setWriteSelected(i, b); }
    @Implementation protected void jniLiveData_Reset_All_Items_Write_Selection(long h) { LiveDataModel.resetWriteSelection(); }
    @Implementation protected int jniLiveData_handleReturnControl(long h, int i) { LiveDataModel.returnControl = i; return 0; }
    @Implementation protected int jniLiveData_GetItem_ReadStatus(long h, int i) { return LiveDataModel.getStatus(i); }
    @Implementation protected int jniLiveData_GetItem_ReadTime(long h, int i) { return LiveDataModel.getReadTime(i); }
    @Implementation protected int jniLiveData_GetItem_WriteStatus(long h, int i) { return 0; }
    @Implementation protected String jniLiveData_QuantItemStringLookupLocalized(long h, int i, int v) { return LiveDataModel.label(i, v); }
    @Implementation protected int jniLiveData_ActuatorBarActivateCallBack(long h) { LiveDataModel.barCalls++; return 0; }
    @Implementation protected int jniLiveData_getRecomendedNumberOfItemsPerPreset(long h) { return 4; }
    @Implementation protected int jniLiveData_getBehaviourFlags(long h) { return 0; }
    @Implementation protected String jniLiveData_getPresetEditorTitleHint(long h) { return "ECU 7E0"; }


    // Fault codes
    @Implementation protected int jniDtc_GetReadInterval(long h) { return DtcServiceModel.getReadInterval(); }
    @Implementation protected int jniDtc_GetDtcFormatEntryCount(long h) { return DtcServiceModel.getFormatEntryCount(); }
    @Implementation protected int jniDtc_GetDtcFormatEntryColor(long h, int i) { return DtcServiceModel.getFormatEntryColor(i); }
    @Implementation protected LcString jniDtc_GetDtcFormatEntryName(long h, int i, int split) { return DtcServiceModel.getFormatEntryName(i); }
    @Implementation protected int jniDtc_GetDtcFormatEntryMask(long h, int i) { return DtcServiceModel.getFormatEntryMask(i); }
    @Implementation protected int jniDtc_GetItemCount(long h) { return DtcServiceModel.getItemCount(); }
    @Implementation protected int jniDtc_GetItem_CodeDword(long h, int i) { return DtcServiceModel.getItemCodeDword(i); }
    @Implementation protected String jniDtc_GetItem_CodeString(long h, int i) { return DtcServiceModel.getItemCodeString(i); }
    @Implementation protected LcString jniDtc_GetItem_Description(long h, int i, int split) { return DtcServiceModel.getItemDescription(i); }
    @Implementation protected int jniDtc_GetItem_Flags(long h, int i) { return DtcServiceModel.getItemFlags(i); }
    @Implementation protected long jniDtc_GetItem_UserParam(long h, int i) { return DtcServiceModel.getItemUserParam(i); }
    @Implementation protected boolean jniDtc_HasInfo(long h) { return DtcServiceModel.hasInfo(); }
    @Implementation protected int jniDtc_ShowInfo(long h, int i, int proc, long param) { return DtcServiceModel.showInfo(i, proc, param); }
    @Implementation protected boolean jniDtc_DoNotShowStandartDtcClearWarning(long h) { return DtcServiceModel.doNotShowClearWarning(); }
    @Implementation protected String jniDtc_GetDtcTableName(long h, int i) { return DtcServiceModel.getTableName(i); }
    @Implementation protected int jniDtc_GetDtcTableCount(long h) { return DtcServiceModel.getTableCount(); }
    @Implementation protected void jniDtc_SelectDtcTable(long h, int i) { DtcServiceModel.selectTable(i); }
    @Implementation protected int jniDtc_GetDtcTableSelected(long h) { return DtcServiceModel.getTableSelected(); }

    // Table data and its action buttons
    @Implementation protected int jnihdr_getActionButtonCount(long h) { return TableServiceModel.getActionButtonCount(); }
    @Implementation protected LcString jnihdr_getActionButtonCaption(long h, int i) { return TableServiceModel.getActionButtonCaption(i); }
    @Implementation protected boolean jnihdr_getActionButtonUpdateTableDataAfterSuccessfulAction(long h, int i) { return TableServiceModel.getActionButtonUpdateTable(i); }
    @Implementation protected int jnihdr_getActionButtonId(long h, int i) { return TableServiceModel.getActionButtonId(i); }
    @Implementation protected int jnihdr_callActionProc(long h, int i) { return TableServiceModel.callActionProc(i); }
    @Implementation protected int jniTableData_GetRowCount(long h) { return TableServiceModel.getRowCount(); }
    @Implementation protected int jniTableData_GetColCount(long h) { return TableServiceModel.getColCount(); }
    @Implementation protected int jniTableData_GetUpdateInterval(long h) { return TableServiceModel.getUpdateInterval(); }
    @Implementation protected LcString jniTableData_GetItem_Text(long h, int r, int c, int split) { return TableServiceModel.getItemText(r, c); }
    @Implementation protected boolean jniTableData_GetItem_IsHeader(long h, int r) { return TableServiceModel.isHeader(r); }
    @Implementation protected int jniTableData_GetItem_ReadStatus(long h, int r, int c) { return TableServiceModel.getItemReadStatus(r, c); }
    @Implementation protected boolean jniTableData_GetItem_IsWriteable(long h, int r, int c) { return TableServiceModel.isWriteable(r, c); }
    @Implementation protected int jniTableData_GetItem_TextColor(long h, int r, int c) { return TableServiceModel.getItemTextColor(r, c); }
    @Implementation protected int jniTableData_GetItem_BkColor(long h, int r, int c) { return TableServiceModel.getItemBkColor(r, c); }
    @Implementation protected int jniTableData_CallWantChangeItem(long h, int i) { return TableServiceModel.callWantChangeItem(i); }
    @Implementation protected boolean jniTableData_HasCommitChangesProc(long h) { return TableServiceModel.hasCommitChangesProc(); }
    @Implementation protected int jniTableData_CallCommitChanges(long h) { return TableServiceModel.callCommitChanges(); }
}
