/*
 * Makes sure a user device name is stored before a caller continues. userDeviceNameHelper calls
 * back at once when a name is already saved. Otherwise it takes the system Bluetooth name and
 * stores it when its UTF-8 form fits in 30 bytes. A longer name goes into a dialog whose text
 * field is held to 30 bytes by MagicTextLengthWatcher, and the callback runs only after OK.
 * Callers must therefore allow the callback to run either before or after the helper returns.
 */
package com.ralnoto.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import com.ralnoto.R;

import java.nio.charset.StandardCharsets;

public class DeviceUtils {

    /**
     * The limit counts UTF-8 bytes, not characters; for example ten 3-byte characters already
     * reach it.
     */
    static int MAX_USER_DEVICE_NAME = 30;

    public static void userDeviceNameHelper(Context context, MyCallBack myCallBack) {
        // With no callback the helper returns before storing anything.
        if (myCallBack == null)
            return;

        String userDeviceName = SharedPreferencesUtils.readUserDeviceNamePref(context);
        if (!TextUtils.isEmpty(userDeviceName)) {
            myCallBack.onCallback();
            return;
        }

        String btName = Settings.Secure.getString(context.getContentResolver(), "bluetooth_name")
                .trim();
        int nameByteSize = btName.getBytes(StandardCharsets.UTF_8).length;
        // Names longer than the limit must be shortened by the user
        if (nameByteSize > MAX_USER_DEVICE_NAME) {

            final EditText editText = new EditText(context);
            editText.addTextChangedListener(new MagicTextLengthWatcher(MAX_USER_DEVICE_NAME));
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            editText.setText(btName);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // Back-key and outside-tap dismissal are turned off, so the dialog closes through the
            // OK button, which stores the name and calls back.
            builder.setCancelable(false);
            builder.setView(editText);
            builder.setTitle("Your Device Name");

            // Set up the buttons
            builder.setPositiveButton(context.getString(R.string.dialog_ok_btn_str), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    String inputName = editText.getText().toString();
                    // The trimmed input is stored even when empty; an empty name counts as unset,
                    // so the next call starts from the Bluetooth name again.
                    SharedPreferencesUtils.restoreUserDeviceNamePref(context, inputName.trim());
                    myCallBack.onCallback();
                }
            });

            builder.create().show();
        } else {
            SharedPreferencesUtils.restoreUserDeviceNamePref(context, btName);
            myCallBack.onCallback();
        }
    }

    /**
     * Keeps the field's UTF-8 length within maxLength by deleting characters backwards from the
     * end of the latest edit, leaving earlier text in place.
     */
    static class MagicTextLengthWatcher implements TextWatcher {
        // 變更的最末端位置
        private int currentEnd = 0;
        // 最大長度
        private int maxLength;

        // 初始化
        public MagicTextLengthWatcher(int maxLength) {
            setMaxLength(maxLength);
        }

        // 設定可允許的最大長度
        public final void setMaxLength(int maxLength) {
            // A negative limit is clamped to 0, which leaves the field always empty.
            if (maxLength >= 0) {
                this.maxLength = maxLength;
            } else {
                this.maxLength = 0;
            }
        }

        /**
         * Records where the inserted text ends; for example pasting 5 characters at index 3 sets
         * currentEnd to 8.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // 輸入過程直接指定為最末端
            currentEnd = start + count;
        }

        /**
         * Each pass deletes the character just before currentEnd. For example, with 29 bytes
         * entered and a 2-byte character typed at the end, 31 bytes is over the limit of 30, so
         * that character is removed, bringing the total back to 29.
         */
        @Override
        public void afterTextChanged(Editable s) {
            // 輸入完成後多餘的字數需要刪除
            while (calculateLength(s.toString()) > maxLength) {
                currentEnd--;

                s.delete(currentEnd, currentEnd + 1);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // 計算字串的 UTF-8 位元組長度
        protected int calculateLength(String text) {
            // This is the measure the limit is checked against; a subclass can override it to
            // count something other than UTF-8 bytes.
            return text.getBytes(StandardCharsets.UTF_8).length;
        }
    }
}
