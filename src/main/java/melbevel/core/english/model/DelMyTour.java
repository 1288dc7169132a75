/*
 * Holds the result of a delete-tour request. It stores the status, the value and check strings for
 * the collection ID, device ID and output arguments, and the device IDs as a list. The constants
 * are the JSON keys read from that result. String fields default to "" and the device ID list to
 * null.
 */
package melbevel.core.english.model;

import java.util.ArrayList;
import java.util.List;

/**
 * マイツアー削除データ返却値
 */
public class DelMyTour {
	/**
	 * These are the keys for the argument groups. Both ARGS_DID and DID are the same key, "did".
	 */
	public final static String ARGS = "args";
	/** 複数コレクションID Value、Check JSONタグ */
	public final static String ARGS_SID = "sid";
	/** デバイスID Value、Check JSONタグ */
	public final static String ARGS_DID = "did";
	/**
	 * This is the key for the output argument, whose value and check strings are held in
	 * mOutputValue and mOutputCheck.
	 */
	public final static String ARGS_OUTPUT = "output";
	/** コレクションID ステータス JSONタグ */
	public final static String STATUS = "status";
	/** コレクションID Value JSONタグ */
	public final static String VALUE = "value";
	/** コレクションID チェック JSONタグ */
	public final static String CHECK = "check";
	/** デバイスID */
	public final static String DID = "did";

	/** コレクションID ステータス */
	private String mStatus =  "";
	/** コレクションID Value */
	private String mSidValue = "";
	/** コレクションID チェック */
	private String mSidCheck = "";
	/** デバイスID Value */
	private List<String> mDidValue;
	/** デバイスID チェック */
	private String mDidCheck = "";

	/**
	 * These are the value and check strings of the output argument.
	 */
	private String mOutputValue = "";

	private String mOutputCheck = "";

	public String getStatus() {
		return mStatus;
	}

	public void setStatus(String mStatus) {
		this.mStatus = mStatus;
	}

	public String getSidValue() {
		return mSidValue;
	}

	public void setSidValue(String mSidValue) {
		this.mSidValue = mSidValue;
	}

	public String getSidCheck() {
		return mSidCheck;
	}

	public void setSidCheck(String mSidCheck) {
		this.mSidCheck = mSidCheck;
	}

	public List<String> getDidValue() {
		return mDidValue;
	}

	/**
	 * Copies the given list, so later changes to the caller's list do not reach this object. A
	 * null argument throws a NullPointerException. The getter returns the internal copy itself, so
	 * changes made through the getter's result do reach this object.
	 */
	public void setDidValue(List<String> mDidValue) {
		this.mDidValue = new ArrayList<String>(mDidValue);
	}

	public String getDidCheck() {
		return mDidCheck;
	}

	public void setDidCheck(String mDidCheck) {
		this.mDidCheck = mDidCheck;
	}

	public String getOutputValue() {
		return mOutputValue;
	}

	public void setOutputValue(String mOutputValue) {
		this.mOutputValue = mOutputValue;
	}

	public String getOutputCheck() {
		return mOutputCheck;
	}

	public void setOutputCheck(String mOutputCheck) {
		this.mOutputCheck = mOutputCheck;
	}
}
