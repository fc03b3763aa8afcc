/*
 * Lets a user pick a three-letter sales code from the subdirectories of /system/csc and applies it
 * in two ways: it sends an OEM raw request to the radio, and it saves the code to
 * /efs/imei/mps_code.dat. onCreate builds a single-choice list and preselects the code already
 * stored in that file. Both that preselection and list clicks fill userInput, which the install
 * button reads. Radio replies then drive mHandler through a second OEM request and an
 * ACTION_MASTER_CLEAR broadcast, so one install press chains all the way to that broadcast unless
 * the ro.monkey property is true.
 */
package com.android.Preconfig;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;

public class Preconfig extends ListActivity implements View.OnClickListener {

	String LOG_TAG = "Preconfig";
	/**
	 * Current selection. It is set only by onListItemClick or by the stored-code match in
	 * onCreate, and stays empty until then, so pressing install with nothing chosen shows the
	 * three-chars toast.
	 */
	String userInput = "";
	private Phone phone = null;
	protected EditText mInputCode;
    /**
     * Read once when the class loads. When true, the handler stops after the sales-code reply and
     * never sends the end-mode request or the broadcast.
     */
    private static final boolean isDebuggableMonkeyBuild
            = SystemProperties.getBoolean("ro.monkey", false);

	/**
	 * Backs the list adapter, so a list position is an index into this array; onCreate replaces it
	 * with directory names and PreconfigCanada narrows it.
	 */
	String[] list_fold = {""};
	String path_csc = "/system/csc";
	String path_mps = "/efs/imei/mps_code.dat";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		phone = PhoneFactory.getDefaultPhone();
		setContentView(R.layout.main);

		//EditText
		mInputCode = findViewById(R.id.input_code);
		
		//InstallButton
		View InstallButton = findViewById(R.id.install_button);
		InstallButton.setOnClickListener(this);
        
		//CancelButton
		View CancelButton = findViewById(R.id.cancel_button);
		CancelButton.setOnClickListener(this);
        
		//ListView
		TextView view = findViewById(R.id.empty);
        
		//CSC filelist
		File fp = new File(path_csc);
		// listFiles returns null when /system/csc is missing or unreadable; the null guard in the
		// loop then leaves Singlecheck at 0, so the activity closes below.
		File fs[] = fp.listFiles();
		// Counts subdirectories of any name length; zero of them ends the activity with a toast
		// before any list is built.
		int Singlecheck = 0;
		for(int i=0;fs!=null && i<fs.length;i++)
		{
			if(fs[i].isDirectory())
				Singlecheck++;
		}
		Log.d(LOG_TAG, "Singlecheck count : "+Singlecheck);

		if (Singlecheck == 0)
		{
			Toast.makeText(this, "PreconfigUI does not support SingleCSC.", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		if(fp.exists())
		{
			// Keeps only entries that are directories with exactly three-character names, e.g.
			// /system/csc/XAS is kept but a directory named common is dropped.
			list_fold = fp.list(
					new FilenameFilter(){
						public boolean accept(File dir, String list){
							String path = path_csc+ "/" +list;
							File f = new File(path);
							if(f.isDirectory() && list.length()==3)
							{
								return true;
							}
							else
								return false;
						}
					}
			);
			Log.d(LOG_TAG, "OK - CSC_File Path");
		}
		else
			Log.d(LOG_TAG, "Error - CSC_File Path");

		setListAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_list_item_single_choice,list_fold));

		ListView listView = getListView();
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
		//Comfirm SALES CODE
		try{
			File fe = new File(path_mps);
			// If the file is missing, no row is checked and userInput stays empty until the user
			// clicks a row.
			if(fe.exists())
			{
				FileReader fr = new FileReader(path_mps);
				BufferedReader br = new BufferedReader(fr);
				// Only the first line is used; for an empty file readLine gives null, which equals
				// no entry, so no row gets checked.
				String str = br.readLine();
				Log.d(LOG_TAG, "Comfirm_SALES:" + str);
				mInputCode.setText(str);
				// Compare with list_fold[]
				for(int i=0;i<list_fold.length;i++)
				{
					// Exact, case-sensitive match; on a match the stored code also becomes
					// userInput, so install works without a click.
					if(list_fold[i].equals(str))
					{
						listView.setItemChecked(i,true);
						userInput = str;
					}
				}
				br.close();
				fr.close();
			}
		}catch(IOException e)
		{
			Log.e(LOG_TAG, "File error on " + path_mps);
		}
        
	}
    
	@Override 
	protected void onListItemClick(ListView l, View v, int position, long id)
	{

		// Relies on list_fold holding the same entries, in the same order, as the adapter.
		userInput = list_fold[position];
		Log.d(LOG_TAG, "onListItemClick = " + position);
		super.onListItemClick(l,v,position,id);
	}
    
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.install_button:
			// Only the length is checked; longer values are cut to their first three chars later,
			// and the value is upper-cased first, e.g. "xas" becomes "XAS".
			if (userInput.length() < 3) {
				Log.i(LOG_TAG, "to short input!!");
				Toast.makeText(this, "Must be THREE chars.",
						Toast.LENGTH_SHORT).show();
			} else {
				// setSalesCode only queues the radio request, so this file write happens right
				// away, before the radio replies.
				setSalesCode(userInput.toUpperCase());
				setMpsCode(userInput.toUpperCase());
			}
			break;
		case R.id.cancel_button:
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{         
		boolean returnValue = false;     
		Log.d("HDW_DEBUG", "Preconfig onKeyDown:");

		switch (keyCode) 
		{
		// The menu key broadcasts CSC_COMPARE with MODE=PRECONFIG and consumes the event; other
		// keys get default handling.
		case KeyEvent.KEYCODE_MENU: 
			Log.d("HDW_DEBUG", "Preconfig onKeyDown KEYCODE_CALL!!:");
			Intent intent = new Intent("android.intent.action.CSC_COMPARE");
			intent.putExtra("MODE", "PRECONFIG");
			sendBroadcast(intent);
			returnValue = true;   
			break;
		default:
			returnValue = super.onKeyDown(keyCode, event);
			break;
		}
		return returnValue;
	}

    
	// SET_RIL_CODE
	final int SET_RIL_CODE = 1998;
	final int QUERT_SERVM_DONE = 1008;
	final static byte OEM_CFG_EXEC_DEFAULT = 1;
	/**
	 * SET_RIL_CODE arrives as the reply to the sales-code request and QUERT_SERVM_DONE as the
	 * reply to the end-mode request, giving the order sales code, then end mode, then
	 * ACTION_MASTER_CLEAR.
	 */
	public Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{

			case SET_RIL_CODE:
                if (!isDebuggableMonkeyBuild) {
                    byte [] data = setEndModeData();
                    phone.invokeOemRilRequestRaw(data,
                            mHandler.obtainMessage(QUERT_SERVM_DONE));
                }
				break;

			case QUERT_SERVM_DONE:
				runAndroidFactoryReset();
				break;
			}

		}
	};

	/**
	 * Packet layout: function id 6, feature id, a big-endian short size, two zero bytes, then the
	 * code bytes. For "XAS", size is 5+3 = 8 and the short holds 9, while the packet is
	 * 1+1+2+1+1+3 = 9 bytes long.
	 */
	private void setSalesCode(String str) {

		byte[] data = null;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		// Throws on fewer than three chars; onClick rejects those before calling.
		str = str.substring(0,3);
		Log.d(LOG_TAG, "set user input code : " + str);

		try {
			int size = 5+str.getBytes().length;

			dos.writeByte(6); //FunctionID
			dos.writeByte(OEM_CFG_EXEC_DEFAULT); //FeatureID
			dos.writeShort(size+1); //PayloadSize
			dos.writeByte(0); //MsgNumber
			dos.writeByte(0); //dummy value
			dos.write(str.getBytes(),0,str.getBytes().length);
			data = baos.toByteArray();

			// The reply comes back to mHandler as SET_RIL_CODE, which starts the next step of the
			// chain.
			phone.invokeOemRilRequestRaw(data, mHandler.obtainMessage(SET_RIL_CODE));
		} catch (IOException e) {
		}
		finally {
			try {
				dos.close();
			} catch (IOException e) {
			}
		}

	}
    
	/**
	 * Creates /efs/imei if absent and makes it readable and searchable by everyone. It then
	 * overwrites mps_code.dat with the three-letter code and no newline, which is the file
	 * onCreate reads back next time.
	 */
	private void setMpsCode(String str) {
		final String imei = "/efs/imei";
		BufferedWriter out = null;
		String Sales_str = str.substring(0,3);
		/**
        * Step 1. check /efs/imei dir
        */
		File verifyDir = new File(imei);
		try{
			if (!verifyDir.isDirectory()) {
				Log.e(LOG_TAG, "No directoy, make imei directoy");
				verifyDir.mkdirs();
			}
			if (verifyDir.setReadable(true, false)) {
				Log.e(LOG_TAG, "success setreadable:"+verifyDir.toString());
			}
			if (verifyDir.setExecutable(true, false)) {
				Log.e(LOG_TAG, "success setexecutable:"+verifyDir.toString());
			}
			// FileWriter truncates any earlier content, so the file holds only this code.
			out = new BufferedWriter(new FileWriter(path_mps));
			out.write(Sales_str);

			File SetPermission = new File(path_mps);
			if (SetPermission.setReadable(true, false)) {
				Log.e(LOG_TAG, "success setreadable:"+SetPermission.toString());
			}
			if (SetPermission.setExecutable(true, false)) {
				Log.e(LOG_TAG, "success setexecutable:"+SetPermission.toString());
			}
			// The one-argument form changes write permission for the owner only.
			if (SetPermission.setWritable(true)) {
				Log.e(LOG_TAG, "success setWritable:"+SetPermission.toString());
			}

		} catch (IOException e){
			Log.e(LOG_TAG, "File error on " + path_mps);
		} finally{

			if(out != null) {

				try {
					out.close();
				} catch (IOException e) {}

			}

		}
	}

	/**
	 * Five-byte packet: function id 12, feature id, short size 5, message number 2, which gives
	 * 1+1+2+1 = 5 and matches the declared size. The result is null only if a write throws.
	 */
	byte[] setEndModeData(){

		byte[] EndModeData = null;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try {
			dos.writeByte(12); //FactoryFunctionID
			dos.writeByte(OEM_CFG_EXEC_DEFAULT); //FeatureID
			dos.writeShort(5); //PayloadSize
			dos.writeByte(2); //MsgNumber

			EndModeData = baos.toByteArray();

		} catch (IOException e) {
			Log.d(LOG_TAG, "IOException in getServMQueryData!!!");
		}finally {
			try {
				dos.close();
			} catch (IOException e) {
			}
		}

		return EndModeData;
	}

	/**
	 * Runs only after the radio has answered the end-mode request.
	 */
	private void runAndroidFactoryReset() {


		Intent intent = new Intent(Intent.ACTION_MASTER_CLEAR);
		sendBroadcast(intent);

	}

}
