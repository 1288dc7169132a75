/*
 * Holds version-check values: an app name, a terminal, the newest version and two URLs, each
 * stored and returned as a plain string. Each JSON key constant sits beside the field of matching
 * name. The class only stores values and does no parsing or version comparison.
 */
package melbevel.core.english.model;

public class VersionUp {

	//Jsonが保持するタグ名をVersionUpクラスで定数化
	
	
	public static final String APP_NAME = "app_name";
	/**
	 * All five fields stay null until their setters run, so reading an unfilled instance gives
	 * null, not "".
	 */
	private String mAppName;
	
	public static final String TERMINAL = "terminal";
	private String mTerminal;
	
	public static final String NEWEST_VERSION = "newest_version";
	private String mNewestVersion;
	
	public static final String INST_URL = "inst_url";
	private String mInstUrl;
	
	public static final String VERUP_URL = "verup_url";
	private String mVerupUrl;
	
	
	
	public String getAppName(){
		return mAppName;
	}
	public void setAppName(String name) {
		mAppName = name  ;
	}
	
	public String getTerminal(){
		return mTerminal;
	}
	public void setTerminal(String terminal) {
		mTerminal = terminal ;
	}
	
	public String getNewestVersion(){
		return mNewestVersion;
	}
	public void setNewestVersion(String version) {
		mNewestVersion = version  ;
	}
	
	public String getInstUrl(){
		return mInstUrl;
	}
	public void setInstUrl(String url) {
		mInstUrl = url  ;
	}
	
	public String getVerupUrl(){
		return mVerupUrl;
	}
	public void setVerupUrl(String url) {
		mVerupUrl = url  ;
	}
	
}
