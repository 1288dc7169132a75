package com.bratetor.android.billing;

public class BillingConstants {
	public static final int BILLING_RESULT_OK				= 0;
	public static final int BILLING_RESULT_USER_CANCELED	= 1; 
	public static final int BILLING_RESULT_BILLING_UNAVAILABLE = 3; 
    public static final int BILLING_RESULT_ITEM_UNAVAILABLE	= 4; // Requested product is not available for purchase 
    public static final int BILLING_RESULT_DEVELOPER_ERROR	= 5; // Invalid arguments provided to the API
    public static final int BILLING_RESULT_ERROR				= 6; // Fatal error during the API action 
    public static final int BILLING_RESULT_ITEM_ALREADY_OWNED	= 7; //Failure to purchase since item is already owned
    public static final int BILLING_RESULT_ITEM_NOT_OWNED		= 8; //Failure to consume since item is not owned 
    
    public static final int BILLING_RESULT_BIND_ERROR = -1;
    public static final int BILLING_RESULT_EXECUTE_TYPE_ERROR = -2;
    public static final int BILLING_RESULT_PARAM_ERROR = -3;
    public static final int BILLING_RESULT_OTHER_ERROR = -9;
    
	public static final String BILLING_RESPONSE_KEY = "RESPONSE_CODE";
	public static final String RESPONSE_PURCHASE_DATA_KEY = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_SIGNATURE_KEY = "INAPP_DATA_SIGNATURE";
	
	
	public static final String RESPONSE_PURCHASE_DATA_LIST_KEY = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_SIGNATURE_LIST_KEY = "INAPP_DATA_SIGNATURE_LIST";
}
