package com.melnovo;

import com.melnovo.livedata.LiveDataModel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native engine: answers ServiceInfo's natives from the service models in stubs/
 * (one per service kind, chosen by the handle).
 */
@Implements(ServiceInfo.class)
public class ShadowServiceInfo {
    static final long LIVE = LiveDataModel.HANDLE;

    @Implementation
    protected String jnihdr_getName(long h) {
        if (h == LIVE) return "Live data";
        if (h == com.melnovo.stub.Engine.K5_TEST) return "K5 test";
        return null;
    }

    @Implementation
    protected int jnihdr_open(long h) {
        if (h == LIVE) return LiveDataModel.open();
        return -1;
    }

    @Implementation
    protected int jnihdr_read(long h) {
        if (h == LIVE) return LiveDataModel.read();
        return -1;
    }

    @Implementation
    protected int jnihdr_write(long h) {
        if (h == LIVE) return LiveDataModel.write();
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
}
