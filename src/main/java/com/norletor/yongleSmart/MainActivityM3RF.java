/*
 * Shows live readings and switch states from a networked device and sends the user's changes back
 * to it, all as small JSON strings passed through the DeviceManager singleton. onCreate binds the
 * views, restores the saved address from SharedPreferences and registers a listener that parses
 * device replies into the views. It also wires clicks and switches to sendData. A Timer sends one
 * fixed read request every 3 seconds and writes the current hour and minute once a minute. Replies
 * and user edits share the same views, so the updatingFromDevice flag stops replies from being
 * echoed back. onDestroy saves the address fields and stops the timer and the device manager.
 */
package com.norletor.yongleSmart;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.stream.JsonReader;
import com.norletor.privacy.BaseActivity;
import com.norletor.privacy.PrivacyPolicyActivity;
import com.norletor.privacy.UserProtocolActivity;

import java.io.StringReader;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivityM3RF extends BaseActivity {

	/**
	 * Writes the phone's clock to the device; it is scheduled on timer in onCreate.
	 */
	TimerTask syncTimeTask;
	/**
	 * Sends cmdGetData and refreshes the online label; it is also cancelled by name in onDestroy.
	 */
	TimerTask getDataTask;
	Timer timer;
	/**
	 * Built once by createGetDataCmd before the timer starts, so getDataTask never sees it empty.
	 */
	String cmdGetData = "";

	private CheckBox switch1 ;
	private CheckBox switch2 ;
	private CheckBox switch3 ;
	private CheckBox switch4 ;
	private CheckBox switch5 ;
	private CheckBox switch6 ;
	private CheckBox switch7 ;
	private CheckBox switch8 ;
	private CheckBox switch9;

	private EditText etSendIP;
	private EditText etSendPort;
	private EditText etRecvPort;


	private TextView tvTemp;
	private TextView tvPH;
	private TextView tvORP;

	private TextView tvCl;
	private TextView tvSetTemp;
	private TextView tvSetPH;
	private TextView tvSetORP ;
	private TextView tvSetCl;

	private TextView tvStatus;
	private TextView tvConnected;
	private ImageView ivEng;


	/**
	 * Holds the send IP, send port and receive port between launches; they are read in onCreate
	 * and written in onDestroy.
	 */
	SharedPreferences sp;
	// Set while onReceiveData shows the device's values, so the switch listeners write nothing.
	boolean updatingFromDevice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_m3rf);

		etSendIP = findViewById(R.id.et_send_ip);
		etSendPort = findViewById(R.id.et_send_port);
		etRecvPort = findViewById(R.id.et_recv_port);


		switch1 = findViewById(R.id.switch1);
		switch2 = findViewById(R.id.switch2);
		switch3 = findViewById(R.id.switch3);
		switch4 = findViewById(R.id.switch4);
		switch5 = findViewById(R.id.switch5);
		switch6 = findViewById(R.id.switch6);
		switch7 = findViewById(R.id.switch7);
		switch8 = findViewById(R.id.switch8);
		switch9 = findViewById(R.id.switch9);

		tvTemp = findViewById(R.id.tv_temp);
		tvPH = findViewById(R.id.tv_ph);
		tvORP = findViewById(R.id.tv_orp);
		tvCl = findViewById(R.id.tv_cl);

		tvSetTemp = findViewById(R.id.tv_set_temp);
		tvSetPH = findViewById(R.id.tv_set_ph);
		tvSetORP = findViewById(R.id.tv_set_orp);
		tvSetCl = findViewById(R.id.tv_set_cl);


		tvStatus = findViewById(R.id.tv_shagang_status);
		tvConnected = findViewById(R.id.tv_connected);
		ivEng = findViewById(R.id.iv_eng);


		sp = getSharedPreferences("SP_SAVE", MODE_PRIVATE);

		etSendIP.setText(sp.getString("SEND_IP", "192.168.16.254"));
		etSendPort.setText(sp.getString("SEND_PORT", "12358"));
		etRecvPort.setText(sp.getString("RECEIVE_PORT", "12359"));

		// The device address is set before the listener and timer start, so the first poll after
		// 100 ms already has a target.
		DeviceManager.getInstance().setAddress(etSendIP.getText().toString(),
				Integer.parseInt(etSendPort.getText().toString()));


		DeviceManager.getInstance().setOnDeviceListener(new DeviceManager.OnDeviceListener() {
			@Override
			public void onReceiveData(String jsonStr) {
				Log.i("lyy", "onReceiveData: " + jsonStr);
				// The flag is cleared after the try/catch, so a reply that fails to parse still
				// leaves the switches free to send.
				updatingFromDevice = true;
				try {
					JsonReader reader = new JsonReader(new StringReader(jsonStr));
					reader.beginObject();
					while (reader.hasNext()) {
						String name = reader.nextName();
						if ("id".equals(name)) {
							reader.nextString();
						} else if (name.equals("read")) {
							reader.beginObject();
							while (reader.hasNext()) {
								while (reader.hasNext()) {
									int key = Integer.parseInt(reader.nextName());
									String value = "";
									if (key == R.id.tv_ph) {
										// Scaled readings arrive as integers. For example, "725"
										// becomes 725 / 100.0 and shows as "7.25".
										value = Double.toString(Integer.parseInt(reader.nextString())/100.0);
										tvPH.setText(value);
									}else if(key == R.id.tv_orp){
										value = reader.nextString();
										tvORP.setText(value);
									}else if(key == R.id.tv_temp){
										// The temperature reading uses a divisor of 10: "253"
										// shows as "25.3".
										value = Double.toString(Integer.parseInt(reader.nextString())/10.0);
										tvTemp.setText(value);
									}else if(key == R.id.tv_set_ph){
										value = Double.toString(Integer.parseInt(reader.nextString())/100.0);
										tvSetPH.setText(value);
									}else if(key == R.id.tv_cl){
										value = Double.toString(Integer.parseInt(reader.nextString())/100.0);
										tvCl.setText(value);
									}else if(key == R.id.tv_set_cl){
										value = Double.toString(Integer.parseInt(reader.nextString())/100.0);
										tvSetCl.setText(value);
									}else if(key == R.id.tv_set_orp){
										value = reader.nextString();
										tvSetORP.setText(value);
									}else if(key == R.id.tv_set_temp){
										// The set temperature is shown as received, unscaled. Its
										// dialog also sends with rate 1.
										value = reader.nextString();
										tvSetTemp.setText(value);
									}else if(key == R.id.tv_shagang_status){
										value = reader.nextString();
										// Zero selects the first status text and a teal colour.
										// Any other integer selects the second text and a red
										// colour.
										if(Integer.parseInt(value) ==0){
											tvStatus.setText("正常运行");
											tvStatus.setTextColor(0xff085e69);
										}else{
											tvStatus.setText("紧急停止");
											tvStatus.setTextColor(0xfff44336);
										}
									}else if(key == R.id.iv_eng){
										value = reader.nextString();
										// The selected state mirrors the device bit. The ivEng
										// click handler reads this state to decide what to send.
										if(Integer.parseInt(value) ==0){
											ivEng.setImageResource(R.drawable.eng_off);
											ivEng.setSelected(false);
										}else{
											ivEng.setImageResource(R.drawable.eng_on);
											ivEng.setSelected(true);
										}
									}else if(key == R.id.switch1){
										value = reader.nextString();
										// setChecked fires the switch's OnCheckedChangeListener
										// when the state changes; updatingFromDevice keeps it from
										// writing the polled state back to the device.
										switch1.setChecked(Integer.parseInt(value) > 0);
									}else if(key == R.id.switch2){
										value = reader.nextString();
										switch2.setChecked(Integer.parseInt(value) > 0);
									}else if(key == R.id.switch3){
										value = reader.nextString();
										switch3.setChecked(Integer.parseInt(value) > 0);
									}else if(key == R.id.switch4){
										value = reader.nextString();
										switch4.setChecked(Integer.parseInt(value) > 0);
									}else if(key == R.id.switch5){
										value = reader.nextString();
										switch5.setChecked(Integer.parseInt(value) > 0);
									}else if(key == R.id.switch6){
										value = reader.nextString();
										switch6.setChecked(Integer.parseInt(value) > 0);
									}else if(key == R.id.switch7){
										value = reader.nextString();
										switch7.setChecked(Integer.parseInt(value) > 0);
									}else if(key == R.id.switch8){
										value = reader.nextString();
										switch8.setChecked(Integer.parseInt(value) > 0);
									}else if(key == R.id.switch9){
										value = reader.nextString();
										switch9.setChecked(Integer.parseInt(value) > 0);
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

		// The receive port only updates its field here. The value is persisted in onDestroy.
		etRecvPort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInputDialog(etRecvPort,"接收端口");
			}
		});

		etSendIP.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInputDialog(etSendIP,"连接设备WIFI IP地址");
			}
		});
		etSendPort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInputDialog(etSendPort,"目标端口");
			}
		});

		// The current value is passed as the hint, and the factor given to the dialog is the
		// inverse of the scaling used when showing the reading.
		tvSetTemp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInputDialogAndSendData("U16@I:R15248",1,"设置温度",tvSetTemp.getText().toString());
			}
		});
		tvSetPH.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With rate 100, an input of "7.2" is sent as 7.2 * 100 = 720.0, so the value
				// string is "720.0".
				showInputDialogAndSendData("U16@I:R15252",100,"设置PH",tvSetPH.getText().toString());
			}
		});
		tvSetORP.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInputDialogAndSendData("U16@I:R15250",1,"设置ORP",tvSetORP.getText().toString());
			}
		});
		tvSetCl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInputDialogAndSendData("U16@I:R15254",100,"设置余氯",tvSetCl.getText().toString());
			}
		});


		// Each switch sends only its own command. The nine command strings differ by their last
		// digit, 0 to 7 for switch1 to switch8, while switch9 uses a different one.
		switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(updatingFromDevice){
					return;
				}
				// For a check, this gives the pair "B01@I:R0:b0" and "1", which sendData joins as
				// "B01@I:R0:b0_1".
				String cmd = "B01@I:R0:b"+0;
				String value = ""+(isChecked?1:0);
				sendData(cmd,value);

			}
		});

		switch2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(updatingFromDevice){
					return;
				}
				String cmd = "B01@I:R0:b"+1;
				String value = ""+(isChecked?1:0);
				sendData(cmd,value);
			}
		});

		switch3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(updatingFromDevice){
					return;
				}
				String cmd = "B01@I:R0:b"+2;
				String value = ""+(isChecked?1:0);
				sendData(cmd,value);
			}
		});

		switch4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(updatingFromDevice){
					return;
				}
				String cmd = "B01@I:R0:b"+3;
				String value = ""+(isChecked?1:0);
				sendData(cmd,value);
			}
		});

		switch5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(updatingFromDevice){
					return;
				}
				String cmd = "B01@I:R0:b"+4;
				String value = ""+(isChecked?1:0);
				sendData(cmd,value);
			}
		});

		switch6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(updatingFromDevice){
					return;
				}
				String cmd = "B01@I:R0:b"+5;
				String value = ""+(isChecked?1:0);
				sendData(cmd,value);
			}
		});

		switch7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(updatingFromDevice){
					return;
				}
				String cmd = "B01@I:R0:b"+6;
				String value = ""+(isChecked?1:0);
				sendData(cmd,value);
			}
		});

		switch8.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(updatingFromDevice){
					return;
				}
				String cmd = "B01@I:R0:b"+7;
				String value = ""+(isChecked?1:0);
				sendData(cmd,value);
			}
		});

		switch9.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(updatingFromDevice){
					return;
				}
				// switch9 writes to a different command prefix than switch1 to switch8, but it
				// reads from the same group in createGetDataCmd.
				String cmd = "B01@I:R1:b"+0;
				String value = ""+(isChecked?1:0);
				sendData(cmd,value);
			}
		});

		ivEng.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click asks for the opposite of the state last reported. A selected (on)
				// image sends 0, and an unselected one sends 1. The image itself only changes when
				// the next poll reply arrives.
				int value = ivEng.isSelected()?0:1;
				String cmd = "B01@I:R6:b"+6;
				sendData(cmd,""+value);
			}
		});

		// The read request never changes at runtime, so it is built once and reused on every poll.
		cmdGetData = createGetDataCmd();

		// TimerTask.run executes on the Timer's background thread, not the UI thread.
		timer = new Timer();
		getDataTask = new TimerTask() {
			@Override
			public void run() {
				Log.i("lyy", "get data");
				DeviceManager.getInstance().sendData(cmdGetData);
				// View updates must run on the UI thread, so the online label is posted there. The
				// value comes from DeviceManager.isConnected after the send.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						tvConnected.setText(DeviceManager.getInstance().isConnected()?"(在线)":"(断线)");
					}
				});

			}
		};
		// The times come from the local Calendar. At 14:05, this sends "14" and then "5" as two
		// separate writes.
		syncTimeTask = new TimerTask() {
			@Override
			public void run() {
				sendData("U16@I:R14848",""+Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
				sendData("U16@I:R14850",""+Calendar.getInstance().get(Calendar.MINUTE));
			}
		};
		// The first poll runs 100 ms after start and then every 3000 ms. The clock sync first runs
		// at 3000 ms and then every 60000 ms.
		timer.schedule(getDataTask,100,3000);
		timer.schedule(syncTimeTask,3000,60000);
	}

	/**
	 * The dialog's confirm button parses the input, multiplies it by rate and sends it under cmd.
	 * A value that does not parse is dropped without a message, but the dialog still closes.
	 */
	private void showInputDialogAndSendData(final String cmd, final int rate, String title, String hint){
		final InputDialog dialog = new InputDialog(MainActivityM3RF.this);
		dialog.show();
		dialog.tvTitle.setText(title);
		dialog.tvInput.setHint(hint);
		dialog.btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty input closes the dialog and sends nothing.
				if(TextUtils.isEmpty(dialog.input)){
					dialog.dismiss();
					return;
				}
				try {
					// The product is a double, so the value string always carries a decimal part,
					// for example "30.0" for an input of 30 at rate 1.
					double value = Double.parseDouble(dialog.input)*rate;
					sendData(cmd,""+value);
				}catch (Exception e){

				}
				dialog.dismiss();
			}
		});
	}

	/**
	 * Every write uses this one envelope with the single write key "0", so each call carries
	 * exactly one command/value pair.
	 */
	private void sendData(String cmd, String value){
		// The command and value are joined with an underscore. The value is inserted unescaped, so
		// it must contain no quote characters.
		String jsonStr = String.format("{\"id\":\"mgtphone\",\"write\":{\"0\":\"%s_%s\"},\"end\":\"ok\"}",cmd,value);
		DeviceManager.getInstance().sendData(jsonStr);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Saves the text as shown, including any receive port the user typed, before the device
		// manager is stopped.
		sp.edit().putString("SEND_IP", etSendIP.getText().toString()).commit();
		sp.edit().putString("SEND_PORT", etSendPort.getText().toString()).commit();
		sp.edit().putString("RECEIVE_PORT", etRecvPort.getText().toString()).commit();
		DeviceManager.getInstance().stop();

		// Timer.cancel also discards syncTimeTask, which is still scheduled on the same timer.
		try {
			getDataTask.cancel();
			timer.cancel();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	// Each read key is the id of the view that shows the register's value
	private String createGetDataCmd(){
		// Builds the JSON as a fixed concatenation. Each entry is written as "<view
		// id>":"<register string>" and followed by a comma, except the last.
		String cmdStr = "{\"id\":\"mgtphone\",\"read\":";
		cmdStr += "{\"";
		cmdStr += Integer.toString(R.id.tv_ph);
		cmdStr += "\":\"U16@I:R15052\",";
		cmdStr += "\"";
		cmdStr += Integer.toString(R.id.tv_orp);
		cmdStr += "\":\"U16@I:R15050\",";
		cmdStr += "\"";
		cmdStr += Integer.toString(R.id.tv_temp);
		cmdStr += "\":\"U16@I:R15048\",";
		cmdStr += "\"";
		cmdStr += Integer.toString(R.id.tv_cl);
		cmdStr += "\":\"U16@I:R15054\",";
		cmdStr += "\"";
		cmdStr += Integer.toString(R.id.tv_set_ph);
		cmdStr += "\":\"U16@I:R15252\",";
		cmdStr += "\"";
		cmdStr += Integer.toString(R.id.tv_set_orp);
		cmdStr += "\":\"U16@I:R15250\",";
		cmdStr += "\"";
		cmdStr += Integer.toString(R.id.tv_set_temp);
		cmdStr += "\":\"U16@I:R15248\",";
		cmdStr += "\"";
		cmdStr += Integer.toString(R.id.tv_set_cl);
		cmdStr += "\":\"U16@I:R15254\",";
		cmdStr += "\"";
		cmdStr += Integer.toString(R.id.switch1);
		cmdStr += "\":\"B01@I:R1064.b0\",";
		cmdStr += "\"";
		cmdStr += Integer.toString(R.id.switch2);
		cmdStr += "\":\"B01@I:R1064.b1\",";
		cmdStr += "\"";
		cmdStr += Integer.toString(R.id.switch3);
		cmdStr += "\":\"B01@I:R1064.b2\",";
		cmdStr += "\"";
		cmdStr += Integer.toString(R.id.switch4);
		cmdStr += "\":\"B01@I:R1064.b3\",";
		cmdStr += "\"";
		cmdStr += Integer.toString(R.id.switch5);
		cmdStr += "\":\"B01@I:R1064.b4\",";
		cmdStr += "\"";
		cmdStr += Integer.toString(R.id.switch6);
		cmdStr += "\":\"B01@I:R1064.b5\",";
		cmdStr += "\"";
		cmdStr += Integer.toString(R.id.switch7);
		cmdStr += "\":\"B01@I:R1064.b6\",";
		cmdStr += "\"";
		cmdStr += Integer.toString(R.id.switch8);
		cmdStr += "\":\"B01@I:R1064.b7\",";
		cmdStr += "\"";
		cmdStr += Integer.toString(R.id.switch9);
		cmdStr += "\":\"B01@I:R1065.b0\",";
		cmdStr += "\"";
		cmdStr += Integer.toString(R.id.iv_eng);
		// The last entry has no trailing comma, so the object can be closed directly.
		cmdStr += "\":\"B01@I:R6.b7\"";
		cmdStr += "},\"end\":\"ok\"}";
		return cmdStr;
	}

	/**
	 * Lets the user edit one of the three address fields in an InputDialog that is prefilled with
	 * the field's text.
	 */
	private void showInputDialog(final TextView textView, String title){
		final InputDialog dialog = new InputDialog(MainActivityM3RF.this);
		dialog.show();
		dialog.tvTitle.setText(title);
		// The old text is kept so that an unparsable port can be restored after the field has
		// already been overwritten.
		dialog.input = textView.getText().toString();
		final String oldText = dialog.input;
		dialog.tvInput.setText(dialog.input);
		dialog.btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				textView.setText(dialog.input);
				dialog.dismiss();
				// Only the IP and send port change the device address at once. A port text that
				// does not parse as an int is ignored and the field gets its old text back.
				if(textView == etSendIP||textView == etSendPort){
					try {
						DeviceManager.getInstance().setAddress(etSendIP.getText().toString(),
								Integer.parseInt(etSendPort.getText().toString()));
					}catch (NumberFormatException e){
						textView.setText(oldText);
					}
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		// The two menu items each open their own activity and report the click as handled. Any
		// other id goes to the superclass.
		switch (id){
			case R.id.action_privacy_policy:
				Intent intent = new Intent(this, PrivacyPolicyActivity.class);
				startActivity(intent);
				return true;
			case R.id.action_user_protocol:
				startActivity(new Intent(this, UserProtocolActivity.class));
				return true;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}
}
