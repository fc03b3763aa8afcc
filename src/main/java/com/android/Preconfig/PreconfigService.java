/*
 * Applies a sales code without UI when started with a CODE extra. onStartCommand maps one of four
 * six-digit codes to a three-letter code and requires /efs/imei/mps_code.dat to exist. It then
 * calls setSalesCode and setMpsCode, which build the same OEM request and file write as Preconfig.
 * mHandler runs the same reply chain: the sales-code reply triggers the end-mode request, whose
 * reply broadcasts ACTION_MASTER_CLEAR, and the ro.monkey property stops the chain after the first
 * request. Unknown codes, a missing file and read errors end in stopSelf.
 */
package com.android.Preconfig;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;

import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class PreconfigService extends Service {
    private final String LOG_TAG = "PreconfigService";

    private final int SET_RIL_CODE = 1998;
    private final int QUERT_SERVM_DONE = 1008;
    private final byte OEM_FUNCTION_ID_FACTORY = 18;
    private final byte OEM_CFG_EXEC_DEFAULT = 1;
    private final boolean isDebuggableMonkeyBuild
            = SystemProperties.getBoolean("ro.monkey", false);
    private final String path_mps = "/efs/imei/mps_code.dat";
    private final String SPRINT_CODE = "310120";
    private final String BOOST_CODE = "311870";
    private final String WHOLESALE_CODE = "000000";
    private final String VIRGIN_CODE = "311490";
    private Phone mPhone = null;

    /**
     * Accepts only SPR, BST, XAS or VMU, case-sensitive; any other value, null included, becomes
     * "" and gives false. onStartCommand only produces these four.
     */
    private boolean verifyInputCode(String str) {
        boolean result = false;
        str = ("SPR".equals(str)) ? str :
            ("BST".equals(str)) ? str :
            ("XAS".equals(str)) ? str :
            ("VMU".equals(str)) ? str : "";
        if (str == null || "".equals(str)) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound; a bind request gets null.
        return null;
    }

    @Override
    public void onCreate() {
        // Fetched once; setSalesCode and mHandler both send through this phone.
        mPhone = PhoneFactory.getDefaultPhone();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG_TAG, "Start");
        if(intent != null && intent.hasExtra("CODE")) {
            String input = intent.getStringExtra("CODE");
            // Maps six-digit input to a three-letter code, e.g. "000000" gives XAS; unmapped input
            // gives null and stops the service.
            String code = (SPRINT_CODE.equals(input)) ? "SPR" :
                (BOOST_CODE.equals(input)) ? "BST" :
                (WHOLESALE_CODE.equals(input)) ? "XAS" :
                (VIRGIN_CODE.equals(input)) ? "VMU" : null;
            if (code != null) {
                Log.d(LOG_TAG, "CODE: " + code);
                FileReader fr = null;
                BufferedReader br = null;
                try {
                    File fe = new File(path_mps);
                    if (fe.exists()) {
                        fr = new FileReader(path_mps);
                        br = new BufferedReader(fr);
                        // The current code is only logged; the file must exist, but its content
                        // does not affect what gets written.
                        String current_code = br.readLine();
                        Log.d(LOG_TAG, "Comfirm_SALES:" + current_code);
                        br.close();
                        fr.close();
                        if (verifyInputCode(code)) {
                            setSalesCode(code.toUpperCase());
                            setMpsCode(code.toUpperCase());
                        } else {
                            Log.e(LOG_TAG, "Code error");
                            stopSelf();
                        }
                    } else {
                        Log.e(LOG_TAG, "A device has no /efs/imei/mps_code.dat");
                        stopSelf();
                    }
                } catch (IOException e) {
                    Log.e(LOG_TAG, "File error on /efs/imei/mps_code.dat");
                    try {
                        br.close();
                        fr.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    stopSelf();
                }
            } else {
                Log.e(LOG_TAG, "Wrong code: " + input);
                stopSelf();
            }
        }

        // The system will not restart the service after it is killed, so no redelivered intent
        // replays the sequence.
        return START_NOT_STICKY;
    }

    /**
     * Same packet as in Preconfig: for "SPR", the short holds 5+3+1 = 9 and the packet is 9 bytes,
     * with the reply arriving as SET_RIL_CODE.
     */
    private void setSalesCode(String str) {
        byte[] data = null;
        int size;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        str = str.substring(0,3);
        Log.d(LOG_TAG, "set CSC code : " + str);

        try {
            size = 5 + str.getBytes().length;

            dos.writeByte(6); //FunctionID
            dos.writeByte(OEM_CFG_EXEC_DEFAULT); //FeatureID
            dos.writeShort(1 + size); //PayloadSize
            dos.writeByte(0); //MsgNumber
            dos.writeByte(0); //dummy value
            dos.write(str.getBytes(), 0, str.getBytes().length);
            data = baos.toByteArray();

            mPhone.invokeOemRilRequestRaw(data, mHandler.obtainMessage(SET_RIL_CODE));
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
     * Overwrites mps_code.dat with the three-letter code after opening /efs/imei to read and
     * search for everyone.
     */
    private void setMpsCode(String str) {
        BufferedWriter out = null;
        String Sales_str = str.substring(0,3);
        /**
        * Step 1. check /efs/imei dir
        */
        File verifyDir = new File("/efs/imei");
        try {
            if (!verifyDir.isDirectory()) {
                Log.i(LOG_TAG, "No directoy, make imei directoy");
                verifyDir.mkdirs();
            }
            if (verifyDir.setReadable(true, false)) {
                Log.d(LOG_TAG, "success setreadable:" + verifyDir.toString());
            }
            if (verifyDir.setExecutable(true, false)) {
                Log.d(LOG_TAG, "success setexecutable:" + verifyDir.toString());
            }
            out = new BufferedWriter(new FileWriter(path_mps));
            out.write(Sales_str);

            File SetPermission = new File(path_mps);
            if (SetPermission.setReadable(true, false)) {
                Log.d(LOG_TAG, "success setreadable:" + SetPermission.toString());
            }
            if (SetPermission.setExecutable(true, false)) {
                Log.d(LOG_TAG, "success setexecutable:" + SetPermission.toString());
            }
            if (SetPermission.setWritable(true)) {
                Log.d(LOG_TAG, "success setWritable:" + SetPermission.toString());
            }

        } catch (IOException e) {
            Log.e(LOG_TAG, "File error on " + path_mps);
        } finally {
            if(out != null) {
                try {
                    out.close();
                } catch (IOException e) {}
            }
        }

    }

    /**
     * A reply to the sales-code request sends the end-mode request; a reply to that request
     * broadcasts ACTION_MASTER_CLEAR.
     */
    public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case SET_RIL_CODE:
                if (!isDebuggableMonkeyBuild) {
                    byte [] data = setEndModeData();
                    mPhone.invokeOemRilRequestRaw(data,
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
     * Differs from Preconfig only in function id 18 and message number 4; the packet is still
     * 1+1+2+1 = 5 bytes, matching size 5.
     */
    private byte[] setEndModeData() {
        byte[] EndModeData = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            dos.writeByte(OEM_FUNCTION_ID_FACTORY); //FactoryFunctionID
            dos.writeByte(OEM_CFG_EXEC_DEFAULT); //FeatureID
            dos.writeShort(5); //PayloadSize
            dos.writeByte(4); //MsgNumber

            EndModeData = baos.toByteArray();
        } catch (IOException e) {
            Log.e(LOG_TAG, "IOException in setEndModeData");
        } finally {
            try {
                dos.close();
            } catch (IOException e) {
            }
        }
        return EndModeData;
    }

    /**
     * Last step of the chain, run only after the radio has answered the end-mode request.
     */
    private void runAndroidFactoryReset() {
        Log.d(LOG_TAG, "FactoryReset");
        Intent intent = new Intent(Intent.ACTION_MASTER_CLEAR);
        sendBroadcast(intent);
    }
}
