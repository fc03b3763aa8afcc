/*
 * Routes two broadcasts. SECRET_CODE opens an activity as a new task: PreconfigCanada for one
 * specific data host, and Preconfig for any other host. CHAMELEON_PRECONFIG forwards its CODE
 * extra to PreconfigService. The Canada screen opens only when the ro.csc.sales_code property
 * passes PreconfigCanada.isCanadaOperator; otherwise nothing starts.
 */
package com.android.Preconfig;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.util.Log;

public class PreconfigBroadcastReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent){
		Log.i("PreconfigBroadcastReceiver", "onReceive Key");
		if(intent.getAction().equals("android.provider.Telephony.SECRET_CODE")){
			Intent i=new Intent(Intent.ACTION_MAIN);

			if("22623277326634424320".equals(intent.getData().getHost())){
				String opr = SystemProperties.get("ro.csc.sales_code");
				if(!PreconfigCanada.isCanadaOperator(opr)){
					Log.d("PreconfigBroadcastReceiver", "could not start PreconfigCanada : " + opr);
					return;
				}
				i.setClass(context, PreconfigCanada.class);
			} else {
				i.setClass(context, Preconfig.class);
			}

			// A receiver context has no task of its own, so starting an activity from it requires
			// this flag.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} else if (intent.getAction().equals("android.intent.action.CHAMELEON_PRECONFIG")) {
			Log.d("PreconfigBroadcastReceiver", "CHAMELEON_PRECONFIG_ACTION");
			Intent i=new Intent(context, PreconfigService.class);

			// Without a CODE extra the service is not started at all.
			if(intent.hasExtra("CODE")) {
				Log.d("PreconfigBroadcastReceiver", "CODE: " + intent.getStringExtra("CODE"));
				i.putExtra("CODE", intent.getStringExtra("CODE"));
				context.startService(i);
			}
		}
	}
}
