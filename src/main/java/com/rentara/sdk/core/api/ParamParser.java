/*
 * Splits a string on '-' into its non-empty pieces and returns them by position. For example,
 * "0--15-320" gives "0", "15" and "320", and any index past the end gives "".
 */
package com.rentara.sdk.core.api;

import java.util.ArrayList;

public class ParamParser {
	private ArrayList<String> mListParamItem = null;
	public ParamParser(String strParam)
	{
		mListParamItem= new ArrayList<String>();
		int nStartIndex = 0;
		int nEndIndex = 0;
		nEndIndex = strParam.indexOf("-", 0);
		while(nEndIndex != -1)
		{
			String strMsgItem = strParam.substring(nStartIndex, nEndIndex);
			if(!strMsgItem.equals(""))
			{
				mListParamItem.add(strMsgItem);
			}
			nStartIndex = nEndIndex+1;
			nEndIndex = strParam.indexOf("-", nStartIndex);
		}
		
		// Picks up the text after the last '-', or the whole string if it has no '-'.
		if(nStartIndex!=strParam.length())
		{
			String strMsgItem = strParam.substring(nStartIndex);
			if(!strMsgItem.equals(""))
			{
				mListParamItem.add(strMsgItem);	
			}
		}
	}
	public String getParamItem(int nIndex)
	{
		if(mListParamItem.size()>nIndex){
			return mListParamItem.get(nIndex);
		}
		return "";
	}
				
}
