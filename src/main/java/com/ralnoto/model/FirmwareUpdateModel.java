package com.ralnoto.model;

import android.content.Context;

/**
 * Local data around a firmware update; removing the account clears it as the settings do.
 */
public class FirmwareUpdateModel {

    private SettingModel settingModel;

    public FirmwareUpdateModel(Context context) {
        settingModel = new SettingModel(context);
    }

    /**
     * Same as SettingModel.clearData: every table emptied and the card preferences reset.
     */
    public void clearData() {
        settingModel.clearData();
    }
}
