package com.melnovo;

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
    static final long DTC = DtcServiceModel.HANDLE, TABLE = TableServiceModel.HANDLE;

    @Implementation
    protected String jnihdr_getName(long h) {
        if (h == DTC) return DtcServiceModel.getName();
        if (h == TABLE) return TableServiceModel.getName();
        return null;
    }

    @Implementation
    protected int jnihdr_open(long h) {
        if (h == DTC) return DtcServiceModel.open();
        if (h == TABLE) return TableServiceModel.open();
        return -1;
    }

    @Implementation
    protected int jnihdr_read(long h) {
        if (h == DTC) return DtcServiceModel.read();
        if (h == TABLE) return TableServiceModel.read();
        return -1;
    }

    @Implementation
    protected int jnihdr_write(long h) {
        if (h == DTC) return DtcServiceModel.write();
        if (h == TABLE) return TableServiceModel.write();
        return -1;
    }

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
