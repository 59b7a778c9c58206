/*
 * Lets the user pick one of two device models, confirms the pick in a dialog, then saves the
 * chosen index through LocalDataUtils and opens the matching main screen. The index 0 or 1 from
 * each button is used as the saved type and as the position in both the name array and the
 * activity array, so those arrays must stay in the same order.
 */
package com.norletor.yongleSmart;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.norletor.privacy.BaseActivity;

public class SettingActivity extends BaseActivity {
    Button btn1, btn2;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_setting);

        btn1 = findViewById(R.id.btn1);
        btn2 = findViewById(R.id.btn2);

        // Button one passes index 0, the first name and first activity.
        btn1.setOnClickListener(new View.OnClickListener() {//0
            @Override
            public void onClick(View view) {
                selectDevice(0);
            }
        });
        btn2.setOnClickListener(new View.OnClickListener() {//1
            @Override
            public void onClick(View view) {
                selectDevice(1);
            }
        });
    }

    private void selectDevice(int index) {
        String[] deviceNames = {"泳池智能管家", "一体化泳池智能管家"};
        new AlertDialog.Builder(SettingActivity.this).setTitle("提示").setMessage("\n是否选择设备型号 " + deviceNames[index] + "\n\n选择后无法更改\n")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Saving before the switch lets StartLogoActivity later skip this screen
                        // and open classes[index] directly.
                        LocalDataUtils.setDeviceType(index);
                        Class[] classes = {MainActivityDM.class, MainActivityM3RF.class};
                        startActivity(new Intent(SettingActivity.this, classes[index]));
                        // Finishing drops this screen from the back stack, so Back from the main
                        // screen does not return here.
                        finish();
                    }
                }).setNegativeButton("取消", null).create().show();
    }
}
