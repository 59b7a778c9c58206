/*
 * Drives a control screen for a networked device through the DeviceManager singleton. Every 3 s a
 * timer sends one read request that pairs view resource ids with device addresses, and the
 * listener routes each value in the JSON reply back to the view whose id is its key. Checkbox
 * toggles and numeric dialog edits each send one write command built by sendData, while the
 * updatingFromDevice flag keeps polled values from being sent back as writes. The same timer
 * pushes the phone's hour and minute to the device at start and once a minute. The target IP and
 * ports are kept in SharedPreferences, read in onCreate and saved in onDestroy.
 */
package com.norletor.yongleSmart;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.stream.JsonReader;
import com.norletor.privacy.BaseActivity;
import com.norletor.privacy.PrivacyPolicyActivity;
import com.norletor.privacy.UserProtocolActivity;

import java.io.StringReader;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivityDM extends BaseActivity {

    /**
     * These address and port fields are not edited in place; a click opens an InputDialog through
     * showInputDialog, and their text is saved to preferences in onDestroy.
     */
    private EditText etSendIP;
    private EditText etSendPort;
    private EditText etRecvPort;
    private CheckBox swTimingAm;
    private CheckBox swTimingPm;
    private CheckBox switch1, switch2, switch3, switch4;
    /**
     * Each time view is tied to one device address by bindViewAddress, so a click writes a new
     * value there, and the poll reply refreshes its text.
     */
    private TextView tvStartAmH;
    private TextView tvStartAmM;
    private TextView tvStopAmH;
    private TextView tvStopAmM;
    private TextView tvStartPmH;
    private TextView tvStartPmM;
    private TextView tvStopPmH;
    private TextView tvStopPmM;
    private TextView tvStatus;

    private TextView tvConnected;

    /**
     * Built once in onCreate by createGetDataCmd and sent unchanged on every poll.
     */
    String cmdGetData = "";
    SharedPreferences sp;
    /**
     * All scheduled tasks share this one Timer, whose single thread runs them one after another,
     * so the 2 s pause inside a scheduled syncTime also holds back the next poll.
     */
    TimerTask getDataTask;
    TimerTask syncTimeTask;
    Timer timer;

    /**
     * Keys for the device clock in a read reply; onReceiveData matches them alongside the view
     * resource ids.
     */
    private static final int KEY_CURRENT_HOUR = 2000001;
    private static final int KEY_CURRENT_MINUTE = 2000002;

    // Set while onReceiveData shows the device's values, so the checkbox listeners write nothing.
    boolean updatingFromDevice;

    /**
     * Last known device clock, set by onReceiveData from a reply and by the poll after it starts a
     * sync; both start at 0.
     */
    int hourFromDevice;
    int minuteFromDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_dm);
        etSendIP = this.findViewById(R.id.et_send_ip);
        etSendPort = this.findViewById(R.id.et_send_port);
        etRecvPort = this.findViewById(R.id.et_recv_port);

        swTimingAm = this.findViewById(R.id.sw_timing_am);
        swTimingPm = this.findViewById(R.id.sw_timing_pm);
        switch1 = this.findViewById(R.id.switch1);
        switch2 = this.findViewById(R.id.switch2);
        switch3 = this.findViewById(R.id.switch3);
        switch4 = this.findViewById(R.id.switch4);

        tvStartAmH = this.findViewById(R.id.tv_start_am_h);
        tvStartAmM = this.findViewById(R.id.tv_start_am_m);
        tvStopAmH = this.findViewById(R.id.tv_stop_am_h);
        tvStopAmM = this.findViewById(R.id.tv_stop_am_m);
        tvStartPmH = this.findViewById(R.id.tv_start_pm_h);
        tvStartPmM = this.findViewById(R.id.tv_start_pm_m);
        tvStopPmH = this.findViewById(R.id.tv_stop_pm_h);
        tvStopPmM = this.findViewById(R.id.tv_stop_pm_m);
        tvStatus = this.findViewById(R.id.tv_shagang_status);
        tvConnected = this.findViewById(R.id.tv_connected);

        // Saved values are restored, with fixed defaults on first run, and the send address goes
        // to DeviceManager before the first poll; the receive port is only shown and saved.
        sp = this.getSharedPreferences("SP_SAVE", MODE_PRIVATE);
        etSendIP.setText(sp.getString("SEND_IP", "192.168.16.254"));
        etSendPort.setText(sp.getString("SEND_PORT", "12358"));
        etRecvPort.setText(sp.getString("RECEIVE_PORT", "12359"));
        DeviceManager.getInstance().setAddress(etSendIP.getText().toString(),
                Integer.parseInt(etSendPort.getText().toString()));
        DeviceManager.getInstance().setOnDeviceListener(new DeviceManager.OnDeviceListener() {
            @Override
            public void onReceiveData(String data) {
                Log.i("lyy", "onReceiveData: " + data);
                updatingFromDevice = true;
                try {
                    JsonReader reader = new JsonReader(new StringReader(data));
                    reader.beginObject();
                    String name;
                    while (reader.hasNext()) {
                        name = reader.nextName();
                        if ("id".equals(name)) {
                            reader.nextString();
                        } else if (name.equals("read")) {
                            reader.beginObject();
                            while (reader.hasNext()) {
                                while (reader.hasNext()) {
                                    int id = Integer.parseInt(reader.nextName());
                                    if (id == R.id.switch1) {
                                        int value = Integer.parseInt(reader.nextString());
                                        // setChecked fires the listener registered below when the
                                        // state changes; updatingFromDevice keeps it from writing
                                        // the polled state back to the device.
                                        switch1.setChecked(value > 0);
                                    } else if (id == R.id.switch2) {
                                        int value = Integer.parseInt(reader.nextString());
                                        switch2.setChecked(value > 0);
                                    } else if (id == R.id.switch3) {
                                        int value = Integer.parseInt(reader.nextString());
                                        switch3.setChecked(value > 0);
                                    } else if (id == R.id.switch4) {
                                        int value = Integer.parseInt(reader.nextString());
                                        switch4.setChecked(value > 0);
                                    } else if (id == R.id.sw_timing_am) {
                                        int value = Integer.parseInt(reader.nextString());
                                        swTimingAm.setChecked(value > 0);
                                    } else if (id == R.id.sw_timing_pm) {
                                        int value = Integer.parseInt(reader.nextString());
                                        swTimingPm.setChecked(value > 0);
                                    } else if (id == R.id.tv_shagang_status) {
                                        int value = Integer.parseInt(reader.nextString());
                                        // A status of 0 shows the normal message in black, and any
                                        // other value shows the backwash message in red.
                                        if (value == 0) {
                                            tvStatus.setText("沙缸过滤正常");
                                            tvStatus.setTextColor(Color.BLACK);
                                        } else {
                                            tvStatus.setText("沙缸需反冲洗");
                                            tvStatus.setTextColor(Color.RED);
                                        }
                                    } else if (id == R.id.tv_start_am_h) {
                                        String value = reader.nextString();
                                        tvStartAmH.setText(value);
                                    } else if (id == R.id.tv_start_am_m) {
                                        String value = reader.nextString();
                                        tvStartAmM.setText(value);
                                    } else if (id == R.id.tv_stop_am_h) {
                                        String value = reader.nextString();
                                        tvStopAmH.setText(value);
                                    } else if (id == R.id.tv_stop_am_m) {
                                        String value = reader.nextString();
                                        tvStopAmM.setText(value);
                                    } else if (id == R.id.tv_start_pm_h) {
                                        String value = reader.nextString();
                                        tvStartPmH.setText(value);
                                    } else if (id == R.id.tv_start_pm_m) {
                                        String value = reader.nextString();
                                        tvStartPmM.setText(value);
                                    } else if (id == R.id.tv_stop_pm_h) {
                                        String value = reader.nextString();
                                        tvStopPmH.setText(value);
                                    } else if (id == R.id.tv_stop_pm_m) {
                                        String value = reader.nextString();
                                        tvStopPmM.setText(value);
                                    } else if (id == KEY_CURRENT_HOUR) {
                                        String value = reader.nextString();
                                        hourFromDevice = Integer.parseInt(value);
                                    } else if (id == KEY_CURRENT_MINUTE) {
                                        String value = reader.nextString();
                                        minuteFromDevice = Integer.parseInt(value);
                                    }
                                }
                            }
                            reader.endObject();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                updatingFromDevice = false;
            }
        });

        swTimingAm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (updatingFromDevice) {
                    return;
                }
                // Sends 1 for checked and 0 for unchecked to the timing bit for this checkbox; the
                // poll reads the same address back.
                String value = (isChecked ? 1 : 0) + "";
                sendData("B01@X:S1:P2:1.b7", value);
            }
        });
        swTimingPm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (updatingFromDevice) {
                    return;
                }
                String value = (isChecked ? 1 : 0) + "";
                sendData("B01@X:S1:P2:4.b3", value);
            }
        });
        switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (updatingFromDevice) {
                    return;
                }
                String value = (isChecked ? 1 : 0) + "";
                // The four switches write to bits 0 to 3 of P2:0, while the poll reads their state
                // from bits 0 to 3 of P2:314.
                sendData("B01@X:S1:P2:0.b0", value);
            }
        });
        switch2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (updatingFromDevice) {
                    return;
                }
                String value = (isChecked ? 1 : 0) + "";
                sendData("B01@X:S1:P2:0.b1", value);
            }
        });
        switch3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (updatingFromDevice) {
                    return;
                }
                String value = (isChecked ? 1 : 0) + "";
                sendData("B01@X:S1:P2:0.b2", value);
            }
        });
        switch4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (updatingFromDevice) {
                    return;
                }
                String value = (isChecked ? 1 : 0) + "";
                sendData("B01@X:S1:P2:0.b3", value);
            }
        });


        // The request depends only on fixed resource ids, so it is built once here and not rebuilt
        // per poll.
        cmdGetData = createGetDataCmd();
        timer = new Timer();
        // Runs on the Timer thread: it sends the read request there, then moves to the UI thread
        // to update the connection label and check whether the clocks differ.
        getDataTask = new TimerTask() {
            @Override
            public void run() {
                Log.i("lyy", "get data");
                DeviceManager.getInstance().sendData(cmdGetData);
                MainActivityDM.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the connected text or the disconnected text from
                        // DeviceManager.isConnected at the moment of the poll.
                        tvConnected.setText(DeviceManager.getInstance().isConnected() ? "连接" : "断线");
                        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                        int minute = Calendar.getInstance().get(Calendar.MINUTE);
                        if (DeviceManager.getInstance().isConnected()
                                && ((hour != hourFromDevice) || (minute != minuteFromDevice))) {
                            // syncTime pauses 2 s, so it runs on its own thread and the UI thread
                            // stays free. It fires only while connected and when the phone's
                            // hour or minute differs from the last known device time. Both start
                            // at 0, so the first connected poll syncs unless the phone reads
                            // 00:00.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    syncTime();
                                }
                            }).start();
                            // Storing the phone time as the device time means the poll syncs again
                            // only after the phone minute moves on or a reply reports a different
                            // time.
                            hourFromDevice = hour;
                            minuteFromDevice = minute;
                        }
                    }
                });
            }
        };
        // Pushes the time on the Timer thread; onDestroy cancels it by name.
        syncTimeTask = new TimerTask() {

            @Override
            public void run() {
                syncTime();
            }
        };

        // The first poll goes out after 100 ms, then one every 3000 ms; the one-shot task at 3000
        // ms pushes the time once soon after start.
        timer.schedule(getDataTask, 100, 3000);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                syncTime();
            }
        }, 3000);
        // Aims the first minute sync at 0.1 s past the next full minute: at second 45 the delay is
        // 60100 - 45000 = 15100 ms, and at second 0 it is 60100 ms; after that it repeats every 60
        // s.
        Calendar calendar = Calendar.getInstance();
        int second = calendar.get(Calendar.SECOND);
        // 1分钟的时间间隔
        timer.schedule(syncTimeTask, 60100 - second * 1000, 60 * 1000);

        // These addresses match the ones in createGetDataCmd, so a value written through a dialog
        // is the same one the next poll reads back into the view.
        bindViewAddress(tvStartAmH, "U16@X:S1:P2:6996", "偱环泵定时启动时间(时)");
        bindViewAddress(tvStartAmM, "U16@X:S1:P2:6998", "循环泵定时启动时间(分)");
        bindViewAddress(tvStopAmH, "U16@X:S1:P2:7000", "循环泵定时停止时间(时)");
        bindViewAddress(tvStopAmM, "U16@X:S1:P2:7002", "循环泵定时停止时间(分)");

        bindViewAddress(tvStartPmH, "U16@X:S1:P2:7012", "池壁灯定时启动时间(时)");
        bindViewAddress(tvStartPmM, "U16@X:S1:P2:7014", "池壁灯定时启动时间(分)");
        bindViewAddress(tvStopPmH, "U16@X:S1:P2:7016", "池壁灯定时停止时间(时)");
        bindViewAddress(tvStopPmM, "U16@X:S1:P2:7018", "池壁灯定时停止时间(分)");


        // Only the send IP and send port clicks change the DeviceManager target; the receive port
        // dialog only updates the field.
        etRecvPort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInputDialog(etRecvPort, "接收端口");
            }
        });
        etSendIP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInputDialog(etSendIP, "连接设备WIFI IP地址");
            }
        });
        etSendPort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInputDialog(etSendPort, "目标端口");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // commit writes each preference before returning, so the three values are stored by the
        // time the activity is gone.
        sp.edit().putString("SEND_IP", etSendIP.getText().toString()).commit();
        sp.edit().putString("SEND_PORT", etSendPort.getText().toString()).commit();
        sp.edit().putString("RECEIVE_PORT", etRecvPort.getText().toString()).commit();
        DeviceManager.getInstance().stop();
        try {
            // The one-shot sync task has no reference, so only timer.cancel() stops it if it has
            // not yet run.
            getDataTask.cancel();
            syncTimeTask.cancel();
            timer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each entry maps a view resource id, written as a decimal string, to a device address, so
     * onReceiveData can route every value in the reply back by parsing its key as an id. The
     * string is passed to DeviceManager.sendData as built here.
     */
    private String createGetDataCmd() {
        String cmd = "\"mctphone\",\"read\":{";
        cmd += "\"" + Integer.toString(R.id.tv_start_am_h) + "\":\"U16@X:S1:P2:6996\",";
        cmd += "\"" + Integer.toString(R.id.tv_start_am_m) + "\":\"U16@X:S1:P2:6998\",";
        cmd += "\"" + Integer.toString(R.id.tv_stop_am_h) + "\":\"U16@X:S1:P2:7000\",";
        cmd += "\"" + Integer.toString(R.id.tv_stop_am_m) + "\":\"U16@X:S1:P2:7002\",";
        cmd += "\"" + Integer.toString(R.id.tv_start_pm_h) + "\":\"U16@X:S1:P2:7012\",";
        cmd += "\"" + Integer.toString(R.id.tv_start_pm_m) + "\":\"U16@X:S1:P2:7014\",";
        cmd += "\"" + Integer.toString(R.id.tv_stop_pm_h) + "\":\"U16@X:S1:P2:7016\",";
        cmd += "\"" + Integer.toString(R.id.tv_stop_pm_m) + "\":\"U16@X:S1:P2:7018\",";
        cmd += "\"" + Integer.toString(R.id.tv_shagang_status) + "\":\"B01@X:S1:P2:60.b5\",";

        cmd += "\"" + Integer.toString(R.id.switch1) + "\":\"B01@X:S1:P2:314.b0\",";
        cmd += "\"" + Integer.toString(R.id.switch2) + "\":\"B01@X:S1:P2:314.b1\",";
        cmd += "\"" + Integer.toString(R.id.switch3) + "\":\"B01@X:S1:P2:314.b2\",";
        cmd += "\"" + Integer.toString(R.id.switch4) + "\":\"B01@X:S1:P2:314.b3\",";
        cmd += "\"" + Integer.toString(R.id.sw_timing_am) + "\":\"B01@X:S1:P2:1.b7\",";
        cmd += "\"" + Integer.toString(R.id.sw_timing_pm) + "\":\"B01@X:S1:P2:4.b3\",";
        cmd += "}";
        return cmd;
    }
    private void sendData(String adr, String value) {
        // Example: sendData("B01@X:S1:P2:0.b0", "1") sends
        // "mctphone","write":[{"adr":"B01@X:S1:P2:0.b0","val":1}]. The value is inserted without
        // quotes, so callers pass the text of a number.
        String cmdTemplate = "\"mctphone\",\"write\":[{\"adr\":\"%s\",\"val\":%s}]";
        String cmdString = String.format(cmdTemplate, adr, value);
        DeviceManager.getInstance().sendData(cmdString);
    }
    /**
     * The current text is shown only as a hint, so confirming with the input empty closes the
     * dialog and sends nothing.
     */
    private void showInputDialogAndSendData(final TextView textView, final String adr, String title, String hint) {
        final InputDialog dialog = new InputDialog(this);
        dialog.show();
        dialog.tvTitle.setText(title);
        dialog.tvInput.setHint(hint);
        dialog.btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(dialog.input)) {
                    dialog.dismiss();
                    return;
                }
                // Input that does not parse as an int, such as "7a", is dropped without a message;
                // an input of "7" sends "7" and shows 7 in the view.
                try {
                    int value = Integer.parseInt(dialog.input);
                    sendData(adr, "" + value);
                    textView.setText("" + value);
                } catch (Exception e) {
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Edits a local setting only and sends nothing to the device; the dialog starts with the
     * field's current text.
     */
    private void showInputDialog(final TextView textView, String title) {
        final InputDialog dialog = new InputDialog(this);
        dialog.show();
        dialog.tvTitle.setText(title);
        dialog.input = textView.getText().toString();
        // The starting text is kept so a send port that fails to parse can be put back in the
        // field.
        final String oldText = dialog.input;
        dialog.tvInput.setText(dialog.input);
        dialog.btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textView.setText(dialog.input);
                dialog.dismiss();
                // Only IP or send-port edits are applied to DeviceManager. A send port that is not
                // numeric is ignored and the field gets its old text back.
                if ((textView == etSendIP) || (textView == etSendPort)) {
                    try {
                        DeviceManager.getInstance().setAddress(etSendIP.getText().toString(),
                                Integer.parseInt(etSendPort.getText().toString()));
                    } catch (NumberFormatException e) {
                        textView.setText(oldText);
                    }
                }
            }
        });

    }

    /**
     * A click opens the numeric dialog with the view's current text as its hint and the given
     * label as its title; confirming writes to adr.
     */
    private void bindViewAddress(final TextView textView, final String adr, final String title) {
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInputDialogAndSendData(textView, adr, title, textView.getText().toString());
            }
        });
    }

    /**
     * Writes the phone's hour and then, after a 2 s pause, its minute as two separate write
     * commands. It blocks the calling thread for that pause, which is why callers run it on the
     * Timer thread or on a new thread.
     */
    private void syncTime() {
        sendData("U16@X:S1:P2:6496", Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + "");
        Log.e("lyy", "run: 同步小时");
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.e("lyy", "run: 同步分钟");
        sendData("U16@X:S1:P2:6498", Calendar.getInstance().get(Calendar.MINUTE) + "");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The two menu items each start their own document screen; any other item goes to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.action_user_protocol:
                Intent intent = new Intent(this, UserProtocolActivity.class);
                this.startActivity(intent);
                return true;
            case R.id.action_privacy_policy:
                intent = new Intent(this, PrivacyPolicyActivity.class);
                this.startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
