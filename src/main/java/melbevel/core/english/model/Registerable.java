/*
 * Declares only JSON tag-name constants and no methods, so implementing classes such as Photo and
 * Tour gain these keys and nothing else.
 */
package melbevel.core.english.model;

/**
 * 登録日を持つ要素に適用するインタフェースです。
 * 
 */
public interface Registerable {
	/** JSONレスポンスタグ　登録日 */
	public static final String REGIST_DATE = "regist_date";
	
	/** 写真JSONタグ：デバイスID */
    public static final String DID = "did";
    
	/** 写真JSONタグ：更新日 */
	public static final String UPDATE_DATE = "update_date";
	
	public static final String VAL01 = "val01";
}
