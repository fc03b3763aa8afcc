/*
 * Narrows Preconfig's list to the operator group of the stored sales code. super.onCreate builds
 * the full list and puts the code from mps_code.dat into mInputCode; this class reads that text
 * back, finds the comma-joined group in sCanadaOperatorLists containing it, and keeps only the
 * list entries in that group. If no group matches or no entry remains, the activity finishes.
 */
package com.android.Preconfig;

import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PreconfigCanada extends Preconfig {
	static String[] sCanadaOperatorLists = new String[]{"RCS,RWC,FMC,CHR", "TLS,CLN,KDO",
	"BMC,BWA,MTS,VMC,SOL,PCM,PMB", "VTR,GLW,MTA"};

	/**
	 * Substring test against each comma-joined group, e.g. "TLS" is found in "TLS,CLN,KDO"; null
	 * or empty input gives false.
	 */
	public static boolean isCanadaOperator(String operator){
		if(operator == null || operator.length() <= 0){
			return false;
		}
		for(String list : sCanadaOperatorLists){
			if(list.contains(operator)){
				return true;
			}
		}

		return false;
	}
	public void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);

		String SALES_CODE = mInputCode.getText().toString();

		boolean bCanadaOperator = updateOperatorListForCanada(SALES_CODE);

		if(bCanadaOperator == false){

			Log.e(LOG_TAG,"[bCanadaOperator="+bCanadaOperator+"]SALES_CODE:"+SALES_CODE);
			finish();

		}

	}

	private boolean updateOperatorListForCanada(String salesCode){
		boolean result = false;
		String operator_list = null;
		if(salesCode != null && salesCode.length() > 0){
			for(String list: sCanadaOperatorLists){
				if(list.contains(salesCode)){
					operator_list = list;
					break;
				}
			}
		}

		if(operator_list != null){
			// Removals go to a copy so the loop can still walk list_fold. Example: with entries
			// XAS, TLS and KDO and the group "TLS,CLN,KDO", only XAS is removed.
			List<String> targetList = new ArrayList<String>(Arrays.asList(list_fold));
			for(String operator: list_fold){
				if(!operator_list.contains(operator)){
					targetList.remove(operator);
				}
			}
			if(targetList.size() > 0){
				// list_fold is replaced too, because onListItemClick indexes it and must stay
				// aligned with the new adapter.
				list_fold = targetList.toArray(new String[targetList.size()]);
				ListView listView = getListView();
				listView.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_list_item_single_choice,list_fold));
				// Position of the stored code within the narrowed list, used to check its row.
				int currentPosbyCode = targetList.indexOf(salesCode);
				listView.setItemChecked(currentPosbyCode,true);
				result = true;
            }
		}

		return result;
	}


}
